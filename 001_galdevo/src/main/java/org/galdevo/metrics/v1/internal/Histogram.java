/*
 * Contract for histograms that observers read and reset, together with fixed bucket upper bounds
 * in nanoseconds running from 10 microseconds to 10 seconds.
 */
package org.galdevo.metrics.v1.internal;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.function.LongConsumer;

public interface Histogram {

    void prepareForRead();

    long getSamplesCount();

    long getSum();

    void iterateOverBuckets(LongConsumer it);

    long getMin();

    long getMax();

    void reset();

    long a10mcs = Duration.of(10, ChronoUnit.MICROS).toNanos();
    long a100mcs = Duration.of(100, ChronoUnit.MICROS).toNanos();
    long a500mcs = Duration.of(500, ChronoUnit.MICROS).toNanos();
    long a1ms = Duration.ofMillis(1).toNanos();
    long a5ms = Duration.ofMillis(5).toNanos();
    long a10ms = Duration.ofMillis(10).toNanos();
    long a50ms = Duration.ofMillis(50).toNanos();
    long a100ms = Duration.ofMillis(100).toNanos();
    long a200ms = Duration.ofMillis(200).toNanos();
    long a500ms = Duration.ofMillis(500).toNanos();
    long a1s = Duration.ofSeconds(1).toNanos();
    long a10s = Duration.ofSeconds(10).toNanos();
    /**
     * inf is the same value as a10s, so the top bucket bound is 10 seconds. Observers also use inf
     * for time units they do not convert.
     */
    long inf = a10s;
    long[] BUCKETS = new long[] {
        a10mcs, a100mcs, a500mcs,
        a1ms, a5ms, a10ms, a50ms, a100ms, a200ms, a500ms,
        a1s, inf
    };

    /**
     * Twelve bounds: ten from 10 microseconds to 500 milliseconds, then 1 second and inf.
     */
    int BUCKET_COUNT = BUCKETS.length;
}
