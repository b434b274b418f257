/*
 * Extends DelegatingObserver around a given Observer and adds two methods that send metadata and
 * counter values straight to the supplied MetricEncoder.
 */
package org.galdevo.metrics.v1.api;

import java.util.Map;

import org.galdevo.metrics.v1.internal.DelegatingObserver;
import org.galdevo.metrics.v1.internal.collector.MetricEncoder;

/**
 * This implementation will bypass the internal aggregation and call the encoder directly.
 */
public class DirectObserver extends DelegatingObserver {

    private final MetricEncoder<?,?> metricEncoder;

    public DirectObserver(Observer delegate, MetricEncoder<?,?> metricEncoder) {
        super(delegate);
        this.metricEncoder = metricEncoder;
    }

    @SafeVarargs
    public final void recordMetadata(VoltMetric metric, Tags tags, Map.Entry<VoltTag, String>... metadata) {
        metricEncoder.encodeMetadata(metric, tags, metadata);
    }

    public void record(VoltMetric metric, Tags tags, long value) {
        // Only the TagId of the tags reaches the encoder, not the tag map itself, and the value is
        // always encoded as a counter.
        metricEncoder.encodeCounter(metric, tags.getId(), value);
    }
}
