package org.galdevo.metrics.renderer;

import java.time.Clock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;
import org.galdevo.metrics.v1.internal.TagsPoolMetricsCollector;

/**
 * Collects and renders internal metric system i.e. Tags related information {@link org.galdevo.metrics.v1.internal.TagsPoolMetricsCollector} to the provided writer as Prometheus format.
 */
public class TagsPoolMetricsRenderer extends AbstractMetricTextRenderer {

    /**
     * Timestamps come from this clock. The host tags are read through the suppliers on every
     * render.
     */
    private final Clock clock;
    private final LongSupplier hostIdSupplier;
    private final Supplier<String> hostNameSupplier;
    private final TagsPoolMetricsCollector tagsPoolMetricsCollector;

    public TagsPoolMetricsRenderer(String prefix, Clock clock, LongSupplier hostIdSupplier, Supplier<String> hostNameSupplier, TagsPoolMetricsCollector tagsPoolMetricsCollector) {
        super(prefix);
        this.clock = clock;
        this.hostIdSupplier = hostIdSupplier;
        this.hostNameSupplier = hostNameSupplier;
        this.tagsPoolMetricsCollector = tagsPoolMetricsCollector;
    }

    /**
     * Appends the following metrics to the provided writer:
     *
     * <ul>
     *     <li>internal_metrics_tags_pool_tags_count,</li>
     *     <li>internal_metrics_tags_pool_tags_size_bytes</li>
     *</ul>
     * <p>
     * All metrics are captured with the host_name and hostid labels.
     *
     * @param builder to use to render the Prometheus metrics
     * @param currentSnapshot the current metric snapshot
     */
    @Override
    public void render(TextBuilder builder, MetricSnapshot currentSnapshot) {
        // Both metrics share one timestamp per render.
        String creationTimestamp = Long.toString(clock.millis());

        // Built once and passed to both metrics, so the two series always carry identical host
        // labels.
        String[] tags = new String[]{
                "host_name", hostNameSupplier.get(),
                "hostid", String.valueOf(hostIdSupplier.getAsLong())
        };

        // The collector is called once, so both gauges come from the same collection and agree
        // with each other.
        TagsPoolMetricsCollector.TagsPoolMetrics tagsPoolMetrics = tagsPoolMetricsCollector.collectMetrics();

        // The tag count and the byte size are both gauges, since either value can go down between
        // renders.
        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_tags_pool_tags_count",
                "Number of tags in the internal metrics system",
                tagsPoolMetrics.getNumberOfTags(), "gauge");
        appendSingleCounterMetric(builder, tags, creationTimestamp,
                "internal_metrics_tags_pool_tags_size_bytes",
                "Size in bytes of the tags in the internal metrics system",
                tagsPoolMetrics.getTagsSizeBytes(), "gauge");
    }
}
