/*
 * Feeds counts into a StatsRanking backed by a temporary SafeLevelDB and reads the rankings back
 * per unit and period. A background worker writes the rankings, so the test polls the month
 * ranking until it shows the expected content before checking the others; the timeout ends a poll
 * that never matches.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import com.quadeno.csm.thrift.TRankingItem;
import com.quadeno.csm.thrift.TStatsUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.iq80.leveldb.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsRankingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders each item as key:count:rank, space-separated, so a whole ranking compares as one
     * string.
     */
    private static String items(List<TRankingItem> list) {
        List<String> rs = new ArrayList<>();
        for (TRankingItem i : list) {
            rs.add(i.getKey() + ":" + i.getCount() + ":" + i.getRank());
        }
        return String.join(" ", rs);
    }

    @Test(timeout = 30000)
    public void ranksSummedCounts() throws Exception {
        SafeLevelDB db = new SafeLevelDB(new File(tmp.getRoot(), "db").getPath(),
                new Options().createIfMissing(true));
        StatsRanking ranking = StatsRanking.createRanking("r", db, new byte[] {7}, 50, 1000, 100000);
        // ts lies 123456 ms past a fixed instant, and hour is the start of its hour, the period
        // the hour queries ask for.
        long ts = 1767330000000L + 123456;
        long hour = CSMDate.startOfHour(ts);
        ranking.addCount("a", ts, 5);
        ranking.addCount("b", ts, 7);
        // The worker writes the month ranking last.
        while (ranking.getRanking(TStatsUnit.MONTH, 0, "", 10, 3).size() < 2) {
            Thread.sleep(20);
        }
        // A second pass adds to the stored counts and replaces their reverse entries.
        ranking.addCount("a", ts, 3);
        // A call without a count adds 1, so a totals 5 + 3 + 1 = 9; c gets 1 + 1 + 5 = 7, d 1 + 4
        // = 5, e 1 + 2 = 3 and f 1.
        ranking.addCount("a", ts);
        for (String key : new String[] {"c", "c", "d", "e", "f"}) {
            ranking.addCount(key, ts + 1000);
        }
        ranking.addCount("c", ts, 5);
        ranking.addCount("d", ts, 4);
        ranking.addCount("e", ts, 2);
        // Added only to the week, z stays out of the hour, day and month rankings checked below.
        ranking.addCountOfWeek("z", ts, 50);
        // Equal counts share a rank and the next rank skips past them: c and b both have 7 and
        // rank 2, so d is 4.
        String top = "a:9:1 c:7:2 b:7:2 d:5:4 e:3:5 f:1:6";
        while (!items(ranking.getRanking(TStatsUnit.MONTH, 0, "", 10, 3)).equals(top)) {
            Thread.sleep(20);
        }
        assertEquals(top, items(ranking.getRanking(TStatsUnit.HOUR, hour, "", 10, 3)));
        assertEquals(top, items(ranking.getRanking(TStatsUnit.DAY, CSMDate.startOfDay(ts), "", 10, 3)));
        // A limit of 2 cuts the list after two items.
        assertEquals("a:9:1 c:7:2", items(ranking.getRanking(TStatsUnit.HOUR, hour, "", 2, 3)));
        // A start key begins the list at that key, inclusive.
        assertEquals("c:7:2 b:7:2", items(ranking.getRanking(TStatsUnit.HOUR, hour, "c", 2, 3)));
        // With the last argument 2 instead of 3, the same items come back with rank 0.
        assertEquals("e:3:0 f:1:0", items(ranking.getRanking(TStatsUnit.HOUR, hour, "e", 2, 2)));
        // A start key not in the ranking yields nothing, as does the next hour, which received no
        // counts.
        assertEquals("", items(ranking.getRanking(TStatsUnit.HOUR, hour, "none", 2, 2)));
        assertEquals("", items(ranking.getRanking(TStatsUnit.HOUR, hour + CSMDate.MILLISECONDS_PER_HOUR, "", 10, 3)));
        // The worker is stopped before the store it writes to is closed.
        ranking.stop();
        db.close();
    }
}
