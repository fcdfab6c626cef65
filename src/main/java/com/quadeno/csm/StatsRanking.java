/*
 * Keeps per-key counts of a stats stream in leveldb under a byte prefix, bucketed by hour, day and
 * a single month bucket, together with a reverse index whose keys embed the count so entries sort
 * by count. Callers only enqueue jobs through addCount; the Worker thread drains the shared queue
 * every interval, sums the counts per bucket and passes each bucket to rearrange, which swaps old
 * reverse entries for new ones in write batches under the write lock. getRanking walks the reverse
 * index backwards under the read lock, from the highest count down. An LRU cache of current counts
 * spares db reads during rearrange, and createRanking must be used so the worker starts and a
 * shutdown hook can interrupt it.
 */
package com.quadeno.csm;

import com.quadeno.csm.cache.LRUCache;
import com.quadeno.csm.thrift.TRankingItem;
import com.quadeno.csm.thrift.TStatsUnit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;

/**
 * Hold ranking information of a stats key, backed by leveldb
 *
 */
public class StatsRanking {

    /**
     * The type byte keeps count entries and reverse entries apart under the same prefix, so one
     * prefix holds both tables.
     */
    private static final byte KEY_TYPE_COUNT = 1; //keytype | unit | timestamp | key -> BIG(count)
    /**
     * Because the count is written big-endian inside the key, leveldb's byte order sorts the
     * entries of one unit and timestamp by ascending count when counts are non-negative, and then
     * by key name for equal counts.
     */
    private static final byte KEY_TYPE_REVERSE_COUNT = 2; //keytype | unit | timestamp | BIG(count) | key

    /**
     * Upper bound on records per WriteBatch; the put loop adds two records per key and tests with
     * >=, so a batch can end at 1000 or 1001 records.
     */
    private static final int BATCH_SIZE = 1000;

    private static final Logger logger = Logger.getLogger(StatsRanking.class);

    private final String name;
    private final byte[] prefix;
    private final long interval;
    private final Worker worker;
    private final ReadWriteLock lock;
    private final Queue<Job> queue;
    private final LRUCache<String, Integer> cacheCount;
    private final DB db;
    /**
     * Number of drained jobs after which the worker compacts this prefix's key range.
     */
    private final int recordsPerCompact;

    /**
     * Use static method for create a new instance. It will register some thread
     * and task to perform ranking process
     *
     * @param name to identify this ranking, for logging
     */
    public static StatsRanking createRanking(String name, DB db, byte[] prefix, long interval, int maxCache, int recordsPerCompact) {
        // The worker is started only after the constructor has written the end marker and set
        // every field it reads.
        StatsRanking sr = new StatsRanking(name, db, prefix, interval, maxCache, recordsPerCompact);
        sr.worker.start();
        // The hook interrupts the worker at JVM shutdown so it runs one more drain of the queue.
        Runtime.getRuntime().addShutdownHook(sr.finalizer);
        return sr;
    }

    protected StatsRanking(String name, DB db, byte[] prefix, long interval, int maxCache, int recordsPerCompact) {
        this.db = db;
        this.name = name;
        this.prefix = prefix;
        this.interval = interval;
        this.lock = new ReentrantReadWriteLock();
        this.queue = new LinkedList<>();
        this.cacheCount = new LRUCache<>("Cache-Count-" + name, maxCache);
        this.recordsPerCompact = recordsPerCompact;

        //write last record
        byte[] lastKey = ByteBuffer.allocate(prefix.length + 4).order(ByteOrder.BIG_ENDIAN).put(prefix).putInt(-1).array();
        // The marker is the prefix followed by four 0xFF bytes, so it sorts after every count and
        // reverse entry under this prefix, whose type bytes are 1 or 2.
        logger.info("Write ending of DB: " + Arrays.toString(lastKey));
        db.put(lastKey, CSMUtils.EMPTY_BYTES);

        worker = new Worker();
    }

    /**
     * Removing the hook first keeps it from firing later on a stopped ranking; the interrupt makes
     * the worker process what is still queued once more and then leave its loop.
     */
    public void stop() {
        Runtime.getRuntime().removeShutdownHook(finalizer);
        worker.interrupt();
    }

    /**
     * Null keys are reported with a stack trace and dropped; the queue is locked because the
     * worker empties it from its own thread.
     */
    public void addCount(String key, long timestamp, int count) {
        if (key == null) {
            System.out.println("Null key ranking !!!");
            for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
                System.out.println(st.toString());
            }
            return;
        }
        synchronized (queue) {
            queue.add(new Job(key, timestamp, count));
        }
    }

    public void addCount(String key, long timestamp) {
        if (key == null) {
            System.out.println("Null key ranking !!!");
            for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
                System.out.println(st.toString());
            }
            return;
        }
        synchronized (queue) {
            queue.add(new Job(key, timestamp, 1));
        }
    }

    /**
     * Jobs added here carry calcWeekOnly, which the worker's aggregation loop skips, so they only
     * add to the compaction counter.
     */
    public void addCountOfWeek(String key, long timestamp, int count) {
        synchronized (queue) {
            queue.add(new Job(key, timestamp, count, true));
        }
    }

    public void addCountOfWeek(String key, long timestamp) {
        synchronized (queue) {
            queue.add(new Job(key, timestamp, 1, true));
        }
    }

    /**
     * Entry for add to queue. If calcWeekOnly is true, the worker skips it
     * for the hour, day and month ranking
     */
    private class Job {

        public String key;
        public long timestamp;
        public int count;
        public boolean calcWeekOnly;

        public Job(String key, long timestamp, int count, boolean calcWeekOnly) {
            this.key = key;
            this.timestamp = timestamp;
            this.count = count;
            this.calcWeekOnly = calcWeekOnly;
        }

        public Job(String key, long timestamp, int count) {
            this(key, timestamp, count, false);
        }
    }

    private String generateCountCacheKey(TStatsUnit unit, long timestamp, String key) {
        return key + "\\" + unit.getValue() + "\\" + timestamp;
    }

    /**
     * 13 bytes are the type byte, the 4-byte unit value and the 8-byte timestamp; with a 3-byte
     * prefix and key "ab" the key is 18 bytes.
     */
    private byte[] generateCountKey(TStatsUnit unit, long timestamp, byte[] key) {
        return ByteBuffer.allocate(prefix.length + 13 + key.length).order(ByteOrder.BIG_ENDIAN)
                .put(prefix).put(KEY_TYPE_COUNT).putInt(unit.getValue())
                .putLong(timestamp).put(key).array();
    }

    /**
     * 17 bytes add the 4-byte count before the key name, so the name starts 4 bytes later than in
     * a count key.
     */
    private byte[] generateReverseCountKey(TStatsUnit unit, long timestamp, int count, byte[] key) {
        return ByteBuffer.allocate(prefix.length + 17 + key.length).order(ByteOrder.BIG_ENDIAN)
                .put(prefix).put(KEY_TYPE_REVERSE_COUNT).putInt(unit.getValue())
                .putLong(timestamp).putInt(count).put(key).array();
    }

    /**
     * Looks in the cache first and falls back to the 4-byte big-endian value in the db; a missing
     * or wrongly sized value yields 0 and is not cached.
     */
    private int getCount(TStatsUnit unit, long timestamp, String key) {
        String cacheKey = generateCountCacheKey(unit, timestamp, key);
        Integer cached = this.cacheCount.get(cacheKey);
        if (cached != null) {
            return cached;
        } else {
            byte[] raw = db.get(generateCountKey(unit, timestamp, key.getBytes(StandardCharsets.UTF_8)));
            if (raw != null && raw.length == 4) {
                int count = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN).getInt();
                this.cacheCount.put(cacheKey, count);
                return count;
            } else {
                return 0;
            }
        }
    }

    /**
     * Applies summed deltas to one bucket: for key "x" with stored count 5 and delta 3 it deletes
     * reverse(5,"x") and then puts count 8 and reverse(8,"x"). Both loops read the old count,
     * which stays in the cache until the second loop overwrites it for that key.
     */
    private void rearrange(TStatsUnit unit, long timestamp, Map<String, Integer> counts) {
        WriteBatch wb;
        List<WriteBatch> batches = new ArrayList<>();
        wb = db.createWriteBatch();
        batches.add(wb);

        byte[] rawKey, key;
        int count;
        int records = 0;

        //delete old reversecount
        for (String k : counts.keySet()) {
            count = getCount(unit, timestamp, k);
            // A count of 0 means the key has no entries yet, so there is no reverse entry to
            // delete.
            if (count != 0) {
                key = generateReverseCountKey(unit, timestamp, count, k.getBytes(StandardCharsets.UTF_8));
                wb.delete(key);
                records++;
                if (records == BATCH_SIZE) {
                    wb = db.createWriteBatch();
                    batches.add(wb);
                    records = 0;
                }
            }
        }

        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String k = e.getKey();
            rawKey = k.getBytes(StandardCharsets.UTF_8);
            count = getCount(unit, timestamp, k) + e.getValue();

            //count
            key = generateCountKey(unit, timestamp, rawKey);
            wb.put(key, bb.putInt(0, count).array());

            //reverse count
            key = generateReverseCountKey(unit, timestamp, count, rawKey);
            wb.put(key, CSMUtils.EMPTY_BYTES);

            // The cache is refreshed in the same step so the next drain reads the new count
            // without touching the db.
            cacheCount.put(generateCountCacheKey(unit, timestamp, k), count, 43200000L);
            records += 2;

            if (records >= BATCH_SIZE) {
                wb = db.createWriteBatch();
                batches.add(wb);
                records = 0;
            }
        }

        // Batches are built outside the lock and all written inside it, so readers never see a
        // bucket between its delete batch and its put batch.
        lock.writeLock().lock();
        try {
            // A 4 MB native memory pool is pushed around the writes and popped after the last
            // batch.
            JniDBFactory.pushMemoryPool(1024 * 1024 * 4);
            for (WriteBatch w : batches) {

                try {
                    // A failing batch is logged and the remaining batches are still written and
                    // closed.
                    db.write(w);
                } catch (DBException ex) {
                    logger.error("Error write ranking.", ex);
                }

                try {
                    w.close();
                } catch (IOException ex) {
                }
            }

            JniDBFactory.popMemoryPool();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get ranking info of top
     *
     * @param unit (hour/day/month)
     * @return list of ranking items
     */
    public List<TRankingItem> getRanking(TStatsUnit unit, long timestamp, String from, int max, int top) {
        // The probe has the highest possible count and an empty name, so it sorts after every
        // reverse entry of this unit and timestamp; walking back with prev from it yields the
        // bucket from the highest count down.
        byte[] last = generateReverseCountKey(unit, timestamp, Integer.MAX_VALUE, CSMUtils.EMPTY_BYTES);
        DBIterator it = null;

        List<TRankingItem> rs = new ArrayList<>();
        byte[] key;
        String v;
        boolean duplicated;
        lock.readLock().lock();
        try {
            // Taken under the read lock, so the iterator's snapshot never falls between the
            // batches of one write.
            it = db.iterator();
            boolean matched;
            boolean found = false;
            int before = 0;
            int count;
            int lastCount = 0;
            int realRank = 0;

            it.seek(last);
            boolean outOfTop = false;
            List<byte[]> corrupted = new ArrayList<>();

            while (it.hasPrev()) {
                Map.Entry<byte[], byte[]> e = it.prev();
                key = e.getKey();
                // Shorter keys cannot be reverse entries of this bucket, and longer ones are
                // checked below.
                if (key.length < last.length) {
                    break;
                }

                matched = true;
                // Compares prefix, type byte, unit and timestamp, everything but the count; the
                // first mismatch means the walk has left the bucket.
                for (int i = 0; i < last.length - 4; i++) {
                    if (key[i] != last[i]) {
                        matched = false;
                        break;
                    }
                }

                if (!matched) {
                    break;
                }

                v = new String(Arrays.copyOfRange(key, last.length, key.length), StandardCharsets.UTF_8);
                duplicated = false;

                // A name seen again has an entry with an equal or lower count than its first one;
                // it is skipped and queued for deletion after the walk.
                for (TRankingItem r : rs) {
                    if (r.getKey().equals(v)) {
                        corrupted.add(key);
                        duplicated = true;
                        break;
                    }
                }

                if (duplicated) {
                    continue;
                }

                // An empty from starts the result at the top entry; otherwise entries before from
                // are only counted for ranks.
                if (!found && (v.equals(from) || from.isEmpty())) {
                    found = true;
                }

                // The count sits in the 4 bytes right before the key name.
                count = ByteBuffer.wrap(key).order(ByteOrder.BIG_ENDIAN).getInt(last.length - 4);
                before++;

                // Equal counts share the rank of the first of them: counts 10, 7, 7, 4 give ranks
                // 1, 2, 2, 4.
                if (lastCount != count) {
                    realRank = before;
                }
                lastCount = count;

                if (found) {
                    // After the jump below the ranks of skipped entries are unknown, so those
                    // items report rank 0.
                    rs.add(new TRankingItem(v, count, outOfTop ? 0 : realRank, ""));
                    if (rs.size() >= max) {
                        break;
                    }
                }

                // the request rank is out of top, found by get count from key-value and seek
                if (!found && realRank > top) {
                    outOfTop = true;
                    byte[] rawKey = from.getBytes(StandardCharsets.UTF_8);
                    byte[] rawCount = this.db.get(generateCountKey(unit, timestamp, rawKey));
                    if (rawCount != null && rawCount.length == 4) {
                        // Seeks just past from's own entry, so the next prev() reads it.
                        it.seek(generateReverseCountKey(unit, timestamp, ByteBuffer.wrap(rawCount).order(ByteOrder.BIG_ENDIAN).getInt(), Arrays.copyOf(rawKey, rawKey.length + 1)));
                    } else {
                        // A from with no stored count cannot be located, so the result stays
                        // empty.
                        break;
                    }
                }

            }

            // Deletion of duplicates happens while the read lock is still held, after the iterator
            // has finished.
            for (byte[] c : corrupted) {
                db.delete(c);
            }

        } finally {
            try {
                // The iterator is closed before the read lock is released, even when the walk
                // throws.
                if (it != null) {
                    it.close();
                }
            } catch (IOException ex) {
                logger.error("Error close iterator.", ex);
            }
            lock.readLock().unlock();
        }

        return rs;
    }

    /**
     * Worker that aggregates queued jobs by hour, day and month and writes
     * them into leveldb
     */
    private class Worker extends Thread {

        public Worker() {
            super("Ranking-Worker-" + StatsRanking.this.name);
        }

        @Override
        public void run() {
            List<Job> jobs = new ArrayList<>();
            Map<Long, Map<String, Integer>> countHours;
            Map<Long, Map<String, Integer>> countDays;
            Map<String, Integer> countMonth;

            Map<String, Integer> ch, cd;
            long hour, day;
            Integer c;
            boolean stopped = false;
            long lastSleep = System.currentTimeMillis();
            long lastClean = System.currentTimeMillis();
            int countForCompact = 0;
            // The bounds are the prefix followed by 0x00 and by 0xFF, a range that spans both the
            // count and the reverse entries.
            byte[] compactMin = new byte[StatsRanking.this.prefix.length + 1];
            byte[] compactMax = new byte[StatsRanking.this.prefix.length + 1];
            ByteBuffer.wrap(compactMin).put(StatsRanking.this.prefix).put((byte) 0);
            ByteBuffer.wrap(compactMax).put(StatsRanking.this.prefix).put((byte) 255);

            while (!stopped) {
                // An interrupt that came while writing ends the loop after one more drain.
                stopped = isInterrupted();
                // Sleeps out the rest of the interval since the last drain began, e.g. an interval
                // of 5000 ms with the last drain 1200 ms ago sleeps 3800 ms.
                long sTime = lastSleep + interval - System.currentTimeMillis();
                if (sTime > 0) {
                    try {
                        Thread.sleep(sTime);
                    } catch (InterruptedException ex) {
                        stopped = true;
                    }
                }

                // Every 30 minutes the cache's gc is run.
                if (lastClean + 30 * 60 * 1000l < System.currentTimeMillis()) {
                    StatsRanking.this.cacheCount.gc();
                    lastClean = System.currentTimeMillis();
                }
                boolean empty;
                synchronized (StatsRanking.this.queue) {
                    empty = StatsRanking.this.queue.isEmpty();
                }
                // With nothing queued the worker naps 100 ms and re-enters the loop, where the
                // interval has already passed so no long sleep follows.
                if (empty) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ex) {
                        stopped = true;
                        continue;
                    }
                }

                jobs.clear();

                // The queue is copied and cleared in one locked step so producers are only blocked
                // for the copy.
                synchronized (StatsRanking.this.queue) {
                    jobs.addAll(queue);
                    queue.clear();
                }

                countForCompact += jobs.size();
                countHours = new HashMap<>();
                countDays = new HashMap<>();
                // Every job lands in one month bucket with timestamp 0, whatever its own
                // timestamp.
                countMonth = new HashMap<>(); //timestamp always 0
                lastSleep = System.currentTimeMillis();

                for (Job job : jobs) {
                    if (job.calcWeekOnly) {
                        continue;
                    }

                    //hour
                    hour = CSMDate.startOfHour(job.timestamp);
                    ch = countHours.get(hour);
                    if (ch == null) {
                        ch = new HashMap<>();
                        countHours.put(hour, ch);
                    }

                    c = ch.get(job.key);
                    if (c == null) {
                        ch.put(job.key, job.count);
                    } else {
                        ch.put(job.key, c + job.count);
                    }

                    //day
                    day = CSMDate.startOfDay(job.timestamp);
                    cd = countDays.get(day);
                    if (cd == null) {
                        cd = new HashMap<>();
                        countDays.put(day, cd);
                    }

                    c = cd.get(job.key);
                    if (c == null) {
                        cd.put(job.key, job.count);
                    } else {
                        cd.put(job.key, c + job.count);
                    }

                    //month
                    c = countMonth.get(job.key);
                    if (c == null) {
                        countMonth.put(job.key, job.count);
                    } else {
                        countMonth.put(job.key, c + job.count);
                    }
                }

                //write hour
                for (Long ts : countHours.keySet()) {
                    // Each hour and day bucket gets its own rearrange call, so its batches are
                    // written under a separate lock hold.
                    rearrange(TStatsUnit.HOUR, ts, countHours.get(ts));
                }

                //write day
                for (Long ts : countDays.keySet()) {
                    rearrange(TStatsUnit.DAY, ts, countDays.get(ts));
                }

                //write month
                rearrange(TStatsUnit.MONTH, 0, countMonth);

                logger.info("Ranked " + jobs.size() + " records in " + (System.currentTimeMillis() - lastSleep) + "ms");
                // Compaction is driven by the number of jobs drained, week-only jobs included, not
                // by records written.
                if (countForCompact >= recordsPerCompact) {
                    db.compactRange(compactMin, compactMax);
                    countForCompact = 0;
                }
            }
        }
    }

    /**
     * Run as the shutdown hook; it only interrupts the worker and does not wait for the final
     * drain to end.
     */
    private final Thread finalizer = new Thread() {
        @Override
        public void run() {
            worker.interrupt();
        }
    };
}
