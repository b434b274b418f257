/*
 * Writes one counter sample in Prometheus text form through the shared writer. HELP and TYPE lines
 * come first only when the caller flags that the metric differs from the previous one.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.CounterDescriptor;

public class CounterDescriptorRenderer {
    private final PrometheusFormatWriter writer;

    public CounterDescriptorRenderer(PrometheusFormatWriter writer) {
        this.writer = writer;
    }

    public void render(CounterDescriptor counterDescriptor, String creationTimestamp, boolean metricChanged) {
        Tags tags = counterDescriptor.getTags();
        long value = counterDescriptor.getValue();
        if (metricChanged) {
            appendCounterHeader(counterDescriptor.getMetric());
        }
        appendRow(creationTimestamp, counterDescriptor.getMetric(), tags, value);
    }

    private void appendCounterHeader(VoltMetric metric) {
        // The TYPE word comes from the metric's own type rather than a fixed "counter".
        writer.appendMetricHeader(metric, metric.getType().getPrintableName());
    }

    private void appendRow(String creationTimestamp, VoltMetric metric, Tags tags, long count) {
        writer.appendMetricName(metric);
        writer.appendTagsWithTrailingStrings("", tags);
        // Time-unit values become seconds here, so a MILLISECONDS metric with 1500 is written as
        // 1.5. Other units are written as the raw long.
        writer.appendValueWithUnitConversion(metric, count);
        writer.appendTimestamp(creationTimestamp);
    }
}
