package org.galdevo.metrics.v1.collector;

import com.google.common.annotations.VisibleForTesting;

/**
 * Collects metrics in epochs. Each tick(long) folds the current data into an aggregate snapshot
 * and starts the next epoch under the value the caller passes. The unit of that value is set by
 * the caller: MetricCollectorAdmin passes Clock milliseconds. getCurrentSnapshot() reflects only
 * the in-flight epoch. finalizePreviousEpochWithSnapshot() and clearCollectedMetrics() are exposed
 * for tests and for the admin MBean. Finalization is expected to be followed by
 * clearCollectedMetrics(), so tracking restarts from an empty state.
 */
public interface MetricCollector {

    /**
     * Builds all current metrics into a {@link MetricSnapshot} and aggregate all snapshots into a previous epoch
     * aggregate snapshot. Pass the given {@code epoch} as timestamp of the snapshot.
     * <p/>
     * If any previous epoch data exists, call {@link #finalizePreviousEpochWithSnapshot()} to finalize it. Then change
     * internal state to next epoch.
     *
     * @param epoch epoch of the metrics after this call
     */
    void tick(long epoch);

    /**
     * @return a an immutable snapshot of the current inflight data
     */
    MetricSnapshot getCurrentSnapshot();

    /**
     * @return an identifier for the current collection epoch. For example, the number of seconds since epoch.
     */
    long getCurrentCollectionEpoch();

    /**
     * If the finalization is requested, build a {@link MetricSnapshot} of the given epoch even when no aggregation
     * occurs. It will be useful if metrics aren't updated at all between two tracking. Call
     * {@link #clearCollectedMetrics()} once completed.
     * <p/>
     * For example, assume there are three counters registered in two collectors.
     * Each counter call {@link #tick(long)} twice at epochs e1 and e2.
     * <p/>
     * e1 - internal state of collector1 = {(c1, 1), (c2, 3), (c1's epoch, e1)}
     * internal state of collector2 = {(c3, 5), (c3's epoch, e1)}
     * <p/>
     * e2 - internal state of collector1 = {(c1, 0), (c2, 0), (c1's epoch, e2)}
     * internal state of collector2 = {(c3, 0), (c3's epoch, e2)}
     * <p/>
     * After two ticks of the epoch e2,
     * + The internal state of collector1 = {(c1, 0), (c2, 0), (c1's epoch, e2)}
     * + The internal state of collector2 = {(c3, 0), (c3's epoch, e2)}
     * + The current snapshot = {(c1's epoch, e2), (c2's epoch, e2), (c3's epoch, e2)}
     * + The previous epoch snapshot = {(c1's epoch, e1), (c2's epoch, e1), (c3's epoch, e1)}
     * <p/>
     * Here, the internal state doesn't include any data for c2 because it doesn't have any data after the second tick.
     * But without the finalization call, users won't be able to get records for c2 because the previous snapshot will
     * have associated epoch with a time series, c2, rather than for all counters.
     * <p/>
     * If called {@link #finalizePreviousEpochWithSnapshot()}, we will have the following for the above example.
     * + The internal state of collector1 = {(c1, 0), (c2, 0), (c1's epoch, e2)}
     * + The internal state of collector2 = {(c3, 0), (c3's epoch, e2)}
     * + The current snapshot = {(c1's epoch, e2), (c2's epoch, e2), (c3's epoch, e2)}
     * + The previous epoch snapshot = {(c1's epoch, e2), (c2's epoch, e2), (c3's epoch, e2)}
     */
    @VisibleForTesting
    void finalizePreviousEpochWithSnapshot();

    /**
     * Clear internal counter state to restart data tracking without requesting collector to restart counter tracking.
     *
     * @see #finalizePreviousEpochWithSnapshot()
     */
    @VisibleForTesting
    void clearCollectedMetrics();
}
