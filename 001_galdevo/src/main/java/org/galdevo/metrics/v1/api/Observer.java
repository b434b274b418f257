package org.galdevo.metrics.v1.api;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * This interface aggregates multiple recording metrics interfaces.
 * It allows tag generation based on different tag configurations and
 * recorded for based metric name and associated tags.
 */
public interface Observer {
    /**
     * @return a new {@link TagsBuilder} instance, with zero tags.
     */
    TagsBuilder tags();

    /**
     * A new {@link TagsBuilder} instance with given {@link Tags}.
     * @param tags provides initial set of tags
     * @return a new {@link TagsBuilder} instance
     */
    TagsBuilder tags(Tags tags);

    void expireTags(Tags tags);

    void increment(VoltMetric metric, Tags tags);

    void increment(VoltMetric metric, long val, Tags tags);

    void recordTime(VoltMetric metric, long value, Tags tags);

    void recordTime(VoltMetric metric, Duration duration, Tags tags);

    void recordTime(VoltMetric metric, long amount, TimeUnit unit, Tags tags);

    void recordHistogram(VoltMetric metric, long value, Tags tags);

    void record(VoltMetric metric, long value, Tags tags);

    /**
     * The supplier provides the value when read, instead of the caller pushing one.
     */
    void register(VoltMetric metric, LongSupplier observer, Tags tags);

    // force polling
    void poll();

    /**
     * Keep the returned Disposable to release this registration later.
     */
    Disposable addOnMetricsHandoff(MetricsHandoffAction statsHandoffAction);

    /**
     * Does nothing by default, so implementations without resources need not override it.
     */
    default void dispose() {}
}
