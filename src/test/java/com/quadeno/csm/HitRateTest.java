/*
 * Checks that HitRate reports the hits of the last completed second through getRate and an average
 * since creation through getAverageRate.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import org.junit.Test;

public class HitRateTest {

    @Test
    public void countsHitsPerSecond() throws Exception {
        HitRate rate = new HitRate();
        long start = System.currentTimeMillis();
        // All 3000 hits land in the first second, so after 1.2 s the rate must lie between 3000
        // per elapsed time and 3000 per 1.2 s, which is 2500.
        rate.hit(2999);
        rate.hit();
        Thread.sleep(1200);
        long r = rate.getRate();
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(r + " per second", r <= 2500 && r >= 3000 * 1000 / elapsed);
        rate.hit(1000);
        // Within the same second the last rate stays.
        assertEquals(r, rate.getRate());
        long avg = rate.getAverageRate();
        // With the later 1000, 4000 hits over at least 1.2 s give at most 3333 per second; the
        // lower bound allows 500 ms of slack.
        assertTrue(avg + " on average", avg <= 4000 * 1000 / 1200 && avg >= 4000 * 1000 / (elapsed + 500));
    }
}
