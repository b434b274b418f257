package org.galdevo.metrics.v1.exporter;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;
import org.galdevo.metrics.v1.internal.Descriptor;

/**
 * A common contract interface for all metric text rendering.
 */
public interface MetricTextRenderer extends Descriptor {

    /**
     * Writes text for the given snapshot into builder.
     */
    void render(TextBuilder builder, MetricSnapshot source);

    /**
     * @return {@link VoltMetric#UNKNOWN}
     */
    @Override
    default VoltMetric getMetric() {
        // A renderer is not bound to one metric, so it reports UNKNOWN unless overridden.
        return VoltMetric.UNKNOWN;
    }

}
