package org.galdevo.metrics.renderer;

import java.time.Clock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.galdevo.metrics.v1.MetricSystemConfiguration;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;

/**
 * Collects and renders internal Metrics Service information to the provided {@link TextBuilder}.
 * <p>
 * Specifically two categories are collected:
 * <ul>
 * <li>Ring Buffer health metrics. These metrics indicate the health of the ring buffer.</li>
 * <li>Snapshot statistics. These metrics count the registered metrics of each type in the current snapshot</li>
 * </ul>
 *
 */
public class InternalMetricsRenderer extends AbstractMetricTextRenderer {

    private final Clock clock;
    private final LongSupplier hostIdSupplier;
    private final Supplier<String> hostNameSupplier;
    private final MetricSystemConfiguration configuration;

    public InternalMetricsRenderer(String prefix, Clock clock, LongSupplier hostIdSupplier, Supplier<String> hostNameSupplier, MetricSystemConfiguration configuration) {
        super(prefix);
        this.clock = clock;
        this.hostIdSupplier = hostIdSupplier;
        this.hostNameSupplier = hostNameSupplier;
        this.configuration = configuration;
    }

    /**
     * Collects the statistics about the Ring Buffer and the Metric system in general and
     * renders it in Prometheus format to the {@link TextBuilder}.
     *
     * @param builder to be used to append the content to
     */
    @Override
    public void render(TextBuilder builder, MetricSnapshot currentSnapshot) {
        // One timestamp is taken per render and shared by every row written below, so the two
        // sections match.
        String creationTimestamp = Long.toString(clock.millis());
        renderRingBufferMetrics(builder, creationTimestamp, currentSnapshot);
        renderMetricSnapshotMetrics(builder, creationTimestamp, currentSnapshot);
    }

    private void renderRingBufferMetrics(TextBuilder builder, String creationTimestamp, MetricSnapshot currentSnapshot) {

        // Only the interval metric carries the "enabled" tag. The ring buffer metrics below use
        // the shorter tag set.
        String[] tickerTags = new String[]{
                "host_name", hostNameSupplier.get(),
                "hostid", String.valueOf(hostIdSupplier.getAsLong()),
                "enabled", Boolean.toString(configuration.isTickerEnabled())
        };

        // The interval is reported in seconds, with the fraction (500ms is 0.5), as a gauge. It is
        // a configured value, not a count.
        appendHeader(builder, "internal_metrics_interval",
                "Metric system's snapshot interval duration in seconds", "gauge");
        appendMetricName(builder, "internal_metrics_interval");
        appendTags(builder, tickerTags);
        builder.append(" ").append(configuration.getTickerInterval().toNanos() / 1e9).append(" ").append(creationTimestamp).append("\n");

        // The host name and id suppliers are called again for each tag array, so each render reads
        // them fresh.
        String[] tags = new String[]{
                "host_name", hostNameSupplier.get(),
                "hostid", String.valueOf(hostIdSupplier.getAsLong())
        };

        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_ringbuffer_overflow_count",
                "Metric system's ring buffer overflow count",
                currentSnapshot.getBufferOverflowCount(), "counter");

        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_ringbuffer_error_count",
                "Metric system's ring buffer error count",
                currentSnapshot.getBufferErrorCount(), "counter");


        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_ringbuffer_required_capacity_bytes",
                "Metric system's ring buffer required capacity in bytes",
                currentSnapshot.getBufferRequirement(), "gauge");


        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_ringbuffer_size_bytes",
                "Metric system's ring buffer current size in bytes",
                currentSnapshot.getBufferSize(), "gauge");

        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_ringbuffer_capacity_bytes",
                "Metric system's ring buffer current capacity in bytes",
                currentSnapshot.getBufferCapacity(), "gauge");
    }

    private void renderMetricSnapshotMetrics(TextBuilder builder, String creationTimestamp, MetricSnapshot currentSnapshot) {
        // One header covers the three rows below, which differ only in the value of the "type"
        // tag.
        appendHeader(builder, "internal_metrics_snapshot_metrics_count",
                "Number of metrics of the particular type", "gauge");
        String[] metricSnapshotTags = new String[]{
                "host_name", hostNameSupplier.get(),
                "hostid", String.valueOf(hostIdSupplier.getAsLong()),
                "type", "COUNTER"
        };
        appendCounterRow(builder, creationTimestamp, "internal_metrics_snapshot_metrics_count",
                currentSnapshot.getCounterSnapshot().size(), metricSnapshotTags);
        // Index 5 holds the value of the "type" pair, whose key is at 4. Reusing the array is fine
        // because the row before it is already written to the builder.
        metricSnapshotTags[5] = "HISTOGRAM";
        appendCounterRow(builder, creationTimestamp, "internal_metrics_snapshot_metrics_count",
                currentSnapshot.getHistogramSnapshot().size(), metricSnapshotTags);
        metricSnapshotTags[5] = "METADATA";
        appendCounterRow(builder, creationTimestamp, "internal_metrics_snapshot_metrics_count",
                currentSnapshot.getMetadataDescriptorSnapshot().size(), metricSnapshotTags);

    }
}
