/* Stands in for the patched library copy the host ships: a rate limiter whose reservations
 * return the wait instead of sleeping. Permits are granted at a steady rate; a reservation takes
 * its permits at once and answers how long the caller should wait for them (in microseconds).
 * The shaded library's own RateLimiter is left out of the shaded jar in its place. */
package com.google_voltpatches.common.util.concurrent;

import java.util.concurrent.TimeUnit;

public class RateLimiter {

    private double m_permitsPerSecond;
    private long m_nextFreeMicros;

    private RateLimiter(double permitsPerSecond) {
        setRate(permitsPerSecond);
        m_nextFreeMicros = nowMicros();
    }

    public static RateLimiter create(double permitsPerSecond) {
        return new RateLimiter(permitsPerSecond);
    }

    private static long nowMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    public final synchronized void setRate(double permitsPerSecond) {
        if (permitsPerSecond <= 0.0 || Double.isNaN(permitsPerSecond)) {
            throw new IllegalArgumentException("rate must be positive");
        }
        m_permitsPerSecond = permitsPerSecond;
    }

    public final synchronized double getRate() {
        return m_permitsPerSecond;
    }

    /** Takes the permits; returns the microseconds until they are available (0 if now). */
    public synchronized long reserve(int permits) {
        long now = nowMicros();
        long start = Math.max(m_nextFreeMicros, now);
        m_nextFreeMicros = start + (long) (permits * 1_000_000.0 / m_permitsPerSecond);
        return start - now;
    }

    /** Takes the permits as reserve does; returns the microseconds the caller has to wait. */
    public synchronized long tryAcquireWaitTime(int permits) {
        return reserve(permits);
    }

    /** Takes the permits, sleeping until they are available. */
    public double acquire(int permits) {
        long wait = reserve(permits);
        if (wait > 0) {
            try {
                TimeUnit.MICROSECONDS.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return wait / 1_000_000.0;
    }
}
