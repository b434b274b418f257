/*
 * Acts as a collector that collects nothing: ticks, finalization and clearing have no effect,
 * every snapshot request returns the same empty snapshot made at construction, and the collection
 * epoch is always 0.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;

import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;

public class NoopMetricCollector implements MetricCollector {

    private final MetricSnapshot emptySnapshot = MetricSnapshot.empty();

    @Override
    public void tick(long currentTime) {
        // noop
    }

    @Override
    public MetricSnapshot getCurrentSnapshot() {
        return emptySnapshot;
    }

    @Override
    public long getCurrentCollectionEpoch() {
        return 0;
    }

    @Override
    @VisibleForTesting
    public void finalizePreviousEpochWithSnapshot() {
        // noop
    }

    @Override
    @VisibleForTesting
    public void clearCollectedMetrics() {
        // noop
    }
}
