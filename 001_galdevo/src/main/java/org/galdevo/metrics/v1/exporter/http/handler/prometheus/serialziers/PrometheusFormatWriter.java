package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.api.VoltUnit;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle.ResourceBundleDescriptionProvider;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;

/**
 * An object encapsulating the writing of metrics in the Prometheus text exposition format.
 */
public class PrometheusFormatWriter {
    private static final String ALL_METRIC_PREFIX = "galdevo";
    /**
     * All time units map to "seconds" because appendValueWithUnitConversion converts their values
     * to seconds. A unit missing from this map gives an empty suffix, so the name ends in an
     * underscore.
     */
    private static final EnumMap<VoltUnit, String> UNIT_MAPPER = new EnumMap<>(ImmutableMap.of(
            VoltUnit.BYTES, "bytes",
            VoltUnit.COUNTS, "total",
            VoltUnit.NANOSECONDS, "seconds",
            VoltUnit.MICROSECONDS, "seconds",
            VoltUnit.MILLISECONDS, "seconds",
            VoltUnit.PERCENT, "percent",
            VoltUnit.OFFSET, "offset",
            VoltUnit.INFO, "info"
    ));
    private static final EnumMap<VoltMetric, String> METRIC_LOWER_CASE_NAMES = new EnumMap<>(Arrays
            .stream(VoltMetric.values())
            .collect(Collectors.toMap(Function.identity(), e -> e.name().toLowerCase())));
    private final CachedToStringTagsConverter toStringTagsConverter = new CachedToStringTagsConverter();
    private final PrometheusUnitRenderer unitRenderer = new PrometheusUnitRenderer();
    private final ResourceBundleDescriptionProvider descriptionProvider;
    /**
     * Both fields are set by wrap, so wrap must be called before any append method.
     */
    private TextBuilder textBuilder;
    private String hostIdAndNameTagPart;

    public PrometheusFormatWriter(ResourceBundleDescriptionProvider descriptionProvider) {
        this.descriptionProvider = descriptionProvider;
    }

    /**
     * Wrap the output buffer for rendering.
     * @param textBuilder   buffer
     * @param hostName      host name
     * @param hostId        host id
     */
    public void wrap(TextBuilder textBuilder, String hostName, String hostId) {
        this.textBuilder = textBuilder;
        // The host labels always open each label set. The tag converter relies on this when it
        // writes its leading commas.
        this.hostIdAndNameTagPart = String.format("host_id=\"%s\",host_name=\"%s\"", hostId, hostName);
    }

    /**
     * Add the metric namespace, metric name and metric unit part.
     * Example: `galdevo_memorystats_allocated_bytes`
     * @param metric    VoltMetric
     */
    public void appendMetricName(VoltMetric metric) {
        // A metric named FOO with unit BYTES gives galdevo_foo_bytes. A COUNTS metric ends in
        // _total.
        textBuilder.append(ALL_METRIC_PREFIX)
                .append("_")
                .append(METRIC_LOWER_CASE_NAMES.get(metric))
                .append("_")
                .append(UNIT_MAPPER.getOrDefault(metric.getUnit(), ""));
    }

    public void appendMetricHeader(VoltMetric metric, String type) {
        // The description is fetched before anything is written, so a missing help entry throws
        // before the buffer is touched.
        String description = descriptionProvider.getDescription(metric);
        textBuilder.append("# HELP ");
        appendMetricName(metric);
        textBuilder.append(" ").append(description).append("\n");
        textBuilder.append("# TYPE ");
        appendMetricName(metric);
        textBuilder.append(" ").append(type).append("\n");
    }

    /**
     * Fill the metric name suffix and the tag part.
     * Example: galdevo_memorystats_allocated_bytes{host_id="0",host_name="hostname"}
     * @param trailingString    suffix appended to the metric name before the tags
     * @param tags              GaldeVo tags
     */
    public void appendTagsWithTrailingStrings(String trailingString, Tags tags) {
        // The trailing space separates the label set from the value.
        textBuilder.append(trailingString)
                .append("{")
                .append(hostIdAndNameTagPart)
                .append(toStringTagsConverter.getTagStringWithCache(tags))
                .append("} ");
    }

    /**
     * Fill the metric name suffix, the tag part and trailing strings, useful for histogram's "le" label.
     * Example: galdevo_memorystats_allocated_bytes_bucket{host_id="0",host_name="hostname",le="1"}
     * @param trailingString    suffix appended to the metric name before the tags
     * @param tags              GaldeVo tags
     * @param additionalTags    strings appended after the tags
     */
    public void appendTagsWithTrailingStrings(String trailingString, Tags tags, String... additionalTags) {
        textBuilder.append(trailingString)
                .append("{")
                .append(hostIdAndNameTagPart)
                .append(toStringTagsConverter.getTagStringWithCache(tags));
        // Extra strings are copied verbatim and must carry their own leading comma and quoting, as
        // in ,le="1".
        for (String tag : additionalTags) {
            textBuilder.append(tag);
        }
        textBuilder.append("} ");
    }

    /**
     * Fill the metric name suffix, the tag part and trailing tags, useful for adding metadata info
     * @param trailingString    suffix appended to the metric name before the tags
     * @param tags              GaldeVo tags
     * @param additionalTags    tags appended after the GaldeVo tags
     */
    public void appendTagsWithTrailingTags(String trailingString, Tags tags, Map<VoltTag, String> additionalTags) {
        textBuilder.append(trailingString)
                .append("{")
                .append(hostIdAndNameTagPart)
                .append(toStringTagsConverter.getTagStringWithCache(tags));
        // Extra tags are written in the map's iteration order.
        additionalTags.forEach((tag, data) ->
                toStringTagsConverter.appendSingleTag(textBuilder, tag, data));
        textBuilder.append("} ");
    }

    public void appendTimestamp(String creationTimestamp) {
        // Ends the row. The timestamp is written exactly as given.
        textBuilder.append(" ").append(creationTimestamp).append("\n");
    }

    public void appendValue(long count) {
        textBuilder.append(count);
    }

    /**
     * Convert units before writing a value to the buffer
     * @param userMetric metric
     * @param value unconverted value
     */
    public void appendValueWithUnitConversion(VoltMetric userMetric, long value) {
        textBuilder.append(unitRenderer.render(userMetric, value));
    }

    /**
     * Returns the buffer passed to the last wrap call, or null before the first one.
     */
    public TextBuilder getTextBuilder() {
        return textBuilder;
    }
}
