/*
 * Checks CSMDate's alignment, formats and list parsing against the fixed instant TS and its local
 * midnight JAN_2. The default zone is switched to one far from +7 for each test and restored
 * afterwards, so the expected values hold only if CSMDate works in its own +7 zone rather than the
 * JVM default.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import com.quadeno.csm.thrift.TStatsUnit;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CSMDateTest {

    // 2026-01-02 05:00 UTC, Friday 12:00 at +7.
    private static final long TS = 1767330000000L;
    private static final long DAY = CSMDate.MILLISECONDS_PER_DAY;
    // 2026-01-02 00:00 at +7.
    private static final long JAN_2 = 1767286800000L;
    private TimeZone saved;

    /**
     * Any use of the default zone would shift results by many hours and fail the equality checks.
     */
    @Before
    public void otherZone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void alignsAndFormatsInPlus7Zone() throws Exception {
        // TS falls on the hour, so adding 1234567 ms, about 20.6 minutes, aligns back down to TS.
        assertEquals(TS, CSMDate.alignTimestamp(TStatsUnit.HOUR, TS + 1234567));
        assertEquals(JAN_2, CSMDate.alignTimestamp(TStatsUnit.DAY, TS));
        // MONTH aligns to local midnight of the month's first day, one day before JAN_2.
        assertEquals(JAN_2 - DAY, CSMDate.alignTimestamp(TStatsUnit.MONTH, TS));
        // Days before 2026's first full week (from Monday 5 January) align to Monday 29 December.
        assertEquals(JAN_2 - 4 * DAY, CSMDate.alignTimestamp(TStatsUnit.WEEK, TS));
        // One week later aligns to the Monday three days after JAN_2.
        assertEquals(JAN_2 + 3 * DAY, CSMDate.alignTimestamp(TStatsUnit.WEEK, TS + 7 * DAY));

        assertEquals("2026-01", CSMDate.getMonthString(TS));
        assertEquals("2026-01-02", CSMDate.getYYYYMMDDDateFormat().format(TS));
        assertEquals("2026-01-02 12:00", CSMDate.getYYYYMMDDHHMMDateFormat().format(TS));
        assertEquals("2026-01-02 12:00:00", CSMDate.getYYYYMMDDHHMMSSDateFormat().format(TS));
        assertEquals(TS, CSMDate.getYYYYMMDDHHMMSSDateFormat().parse("2026-01-02 12:00:00").getTime());
        assertEquals(JAN_2, CSMDate.getYYYYMMDDDateFormat().parse("2026-01-02").getTime());
        // The week format prints year and two-digit week, with 00 for days before the year's first
        // full week; parsing 00 gives the Monday four days before JAN_2, and 01 the Monday three
        // days after.
        assertEquals("2026-00", CSMDate.getWeekFormat().format(TS));
        assertEquals("2026-01", CSMDate.getWeekFormat().format(TS + 7 * DAY));
        assertEquals(JAN_2 - 4 * DAY, CSMDate.getWeekFormat().parse("2026-00").getTime());
        assertEquals(JAN_2 + 3 * DAY, CSMDate.getWeekFormat().parse("2026-01").getTime());
    }

    @Test
    public void parsesListsAndRanges() throws Exception {
        CSMDate.CSMDateFormat days = CSMDate.getYYYYMMDDDateFormat();
        // Items are comma-separated and a slash forms an inclusive range stepped by the given
        // interval: the three-day range gives JAN_2 - DAY through JAN_2 + DAY, and the single date
        // adds JAN_2 + 4 * DAY, all in input order.
        assertEquals(Arrays.asList(JAN_2 - DAY, JAN_2, JAN_2 + DAY, JAN_2 + 4 * DAY),
                CSMDate.parseTimestamps("2026-01-01/2026-01-03,2026-01-06", days, DAY));
        assertEquals(Arrays.asList(JAN_2, JAN_2 + 2 * DAY),
                CSMDate.parseTimestamps("2026-01-02,2026-01-04", days, DAY));
        // An underscore also forms an inclusive range; with week steps, weeks 00 to 02 give three
        // Mondays seven days apart.
        assertEquals(Arrays.asList(JAN_2 - 4 * DAY, JAN_2 + 3 * DAY, JAN_2 + 10 * DAY),
                CSMDate.parseTimestamps("2026-00_2026-02", CSMDate.getWeekFormat(), CSMDate.MILLISECONDS_PER_WEEK));
        // One unparseable item makes the whole call throw ParseException instead of returning the
        // valid part.
        try {
            CSMDate.parseTimestamps("2026-01-02,bad", days, DAY);
            fail("bad date parsed");
        } catch (java.text.ParseException expected) {
        }
    }
}
