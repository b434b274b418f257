/*
 * Writes one histogram sample as Prometheus text: an optional HELP/TYPE header, twelve bucket
 * lines with an le label, then _min, _max, _sum and _count lines. All lines share one tag set and
 * timestamp. Each line goes through the shared writer as name, suffix with labels, value, then
 * timestamp.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;

public class HistogramDescriptorRenderer {
    private final PrometheusFormatWriter writer;

    public HistogramDescriptorRenderer(PrometheusFormatWriter writer) {
        this.writer = writer;
    }

    /**
     * HELP and TYPE lines are written only when metricChanged is true, as for counters. Buckets are
     * emitted in ascending order of their le bound and end with +Inf, as the Prometheus histogram
     * format expects.
     */
    public void render(HistogramDescriptor histogramDescriptor, String timestamp, boolean metricChanged) {
        Tags tags = histogramDescriptor.getTags();
        VoltMetric metric = histogramDescriptor.getMetric();
        if (metricChanged) {
            writer.appendMetricHeader(metric,"histogram");
        }
        // Each le label is the getter's bound written in seconds, so getLe10mcs, 10 microseconds,
        // becomes 0.00001. These labels are fixed strings and do not change with the metric's
        // unit.
        appendBucket(metric, tags, timestamp, "0.00001", histogramDescriptor.getLe10mcs());
        appendBucket(metric, tags, timestamp, "0.0001",  histogramDescriptor.getLe100mcs());
        appendBucket(metric, tags, timestamp, "0.0005",  histogramDescriptor.getLe500mcs());
        appendBucket(metric, tags, timestamp, "0.001",   histogramDescriptor.getLe1ms());
        appendBucket(metric, tags, timestamp, "0.005",   histogramDescriptor.getLe5ms());
        appendBucket(metric, tags, timestamp, "0.01",    histogramDescriptor.getLe10ms());
        appendBucket(metric, tags, timestamp, "0.05",    histogramDescriptor.getLe50ms());
        appendBucket(metric, tags, timestamp, "0.1",     histogramDescriptor.getLe100ms());
        appendBucket(metric, tags, timestamp, "0.2",     histogramDescriptor.getLe200ms());
        appendBucket(metric, tags, timestamp, "0.5",     histogramDescriptor.getLe500ms());
        appendBucket(metric, tags, timestamp, "1",       histogramDescriptor.getLe1s());
        appendBucket(metric, tags, timestamp, "+Inf",    histogramDescriptor.getInf());
        // Min, max and sum are converted by the metric's unit, so a MICROSECONDS metric with sum
        // 2500 writes 0.0025.
        appendRow(timestamp, metric, tags, "_min", histogramDescriptor.getMin());
        appendRow(timestamp, metric, tags, "_max", histogramDescriptor.getMax());
        appendRow(timestamp, metric, tags, "_sum", histogramDescriptor.getSum());
        // The total count is written as a raw number; unit conversion would turn 3000 samples of a
        // MILLISECONDS metric into 3.
        appendCounterRowWithoutConversion(timestamp, metric, tags, histogramDescriptor.getTotalCount());
    }

    private void appendBucket(VoltMetric metric, Tags tags, String creationTimestamp, String bucketUpper, long count) {
        writer.appendMetricName(metric);
        // The le label follows the cached tag fragment, giving for example
        // galdevo_foo_seconds_bucket{host_id="1",host_name="h",le="0.001"} followed by the count.
        writer.appendTagsWithTrailingStrings("_bucket", tags, ",le=\"", bucketUpper, "\"");
        // Bucket counts are plain tallies, so they skip unit conversion just as _count does.
        writer.appendValue(count);
        writer.appendTimestamp(creationTimestamp);
    }

    private void appendRow(String creationTimestamp, VoltMetric metric, Tags tags, String suffix, long count) {
        writer.appendMetricName(metric);
        writer.appendTagsWithTrailingStrings(suffix, tags);
        writer.appendValueWithUnitConversion(metric, count);
        writer.appendTimestamp(creationTimestamp);
    }

    private void appendCounterRowWithoutConversion(String creationTimestamp, VoltMetric metric, Tags tags, long count) {
        writer.appendMetricName(metric);
        writer.appendTagsWithTrailingStrings("_count", tags);
        writer.appendValue(count);
        writer.appendTimestamp(creationTimestamp);
    }
}
