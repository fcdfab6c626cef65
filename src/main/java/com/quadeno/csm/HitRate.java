/*
 * Counts hits from many threads with atomic counters and reports them as per-second rates: getRate
 * covers the window since its last recalculation, and the average methods cover the time since
 * construction. currentRate is reset at each recalculation, while totalHits only grows.
 */
package com.quadeno.csm;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HitRate {

    private final AtomicInteger currentRate;
    private final AtomicLong totalHits;
    private final long started;
    private long lastCalc = System.currentTimeMillis();
    private long lastRate = 0;

    public HitRate() {
        this.currentRate = new AtomicInteger(0);
        this.totalHits = new AtomicLong();
        this.started = System.currentTimeMillis();
    }

    public void hit() {
        currentRate.incrementAndGet();
        totalHits.incrementAndGet();
    }

    public void hit(int count) {
        currentRate.addAndGet(count);
        totalHits.addAndGet(count);
    }

    /**
     * The number of hit per second.
     */
    public synchronized long getRate() {
        long current = System.currentTimeMillis();
        long delta = current - lastCalc;
        if (delta >= 1000) {
            synchronized (this) {
                lastCalc = current;
                // Recalculates at most once per second, e.g. 500 hits over 2000 ms gives 500 *
                // 1000 / 2000 = 250, and calls within the next second return 250 without resetting
                // the counter.
                lastRate = currentRate.getAndSet(0) * 1000L / delta;
            }
        }
        return lastRate;
    }

    /**
     * The number of hit per second after the HitRate start.
     */
    public long getAverageRate() {
        return totalHits.get() * 1000 / (System.currentTimeMillis() - started);
    }

    /**
     * @see #getRate()
     */
    public long getCurrent() {
        return getRate();
    }

    /**
     * @see #getAverageRate()
     */
    public long getAverage() {
        return totalHits.get() * 1000 / (System.currentTimeMillis() - started);
    }
}
