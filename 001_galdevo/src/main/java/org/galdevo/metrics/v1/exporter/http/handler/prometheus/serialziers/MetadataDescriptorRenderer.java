/*
 * Writes a metadata sample as a gauge whose value is always 1, carrying the descriptor's metadata
 * as extra labels after the regular tags. HELP and TYPE lines come first only when the caller
 * passes metricChanged.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import java.util.Map;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;

public class MetadataDescriptorRenderer {
    private static final int METADATA_COUNTER_VALUE = 1;
    private final PrometheusFormatWriter writer;

    public MetadataDescriptorRenderer(PrometheusFormatWriter writer) {
        this.writer = writer;
    }

    public void render(MetadataDescriptor metadataDescriptor, String creationTimestamp, boolean metricChanged) {
        VoltMetric metric = metadataDescriptor.getMetric();
        Tags tags = metadataDescriptor.getTags();
        if (metricChanged) {
            writer.appendMetricHeader(metric,"gauge");
        }
        appendRow(creationTimestamp, metric, tags, metadataDescriptor.getMetadata());
    }

    private void appendRow(String creationTimestamp, VoltMetric metric, Tags tags, Map<VoltTag, String> additionalTags) {
        writer.appendMetricName(metric);
        // Each metadata entry is added as ,name="value" in the map's iteration order, so an entry
        // with value abc adds ,tagname="abc" just before the closing brace.
        writer.appendTagsWithTrailingTags("", tags, additionalTags);
        writer.appendValue(METADATA_COUNTER_VALUE);
        writer.appendTimestamp(creationTimestamp);
    }
}
