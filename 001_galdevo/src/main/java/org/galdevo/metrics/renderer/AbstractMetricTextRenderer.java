package org.galdevo.metrics.renderer;

import java.util.Arrays;

import org.galdevo.metrics.v1.exporter.MetricTextRenderer;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;

/**
 * Base for renderers that write the Prometheus text format. Every metric name is written as
 * prefix, underscore, name.
 */
public abstract class AbstractMetricTextRenderer implements MetricTextRenderer {

    /**
     * Put in front of every metric name this renderer writes, in both header lines and rows.
     */
    protected final String prefix;

    public AbstractMetricTextRenderer(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Appends a simple counter metric that contains a single Value.
     * <p>
     * Ex:
     * <pre>
     * # HELP galdevo_ring_buffer_error_count Number of writer errors during the ring buffer's existence.
     * # TYPE galdevo_ring_buffer_error_count counter
     * galdevo_ring_buffer_error_count{} 0 &lt;creationTimestamp&gt;
     * </pre>
     * <p>
     * NOTE: a helper method to be used only for simple counters that would render the metric of:
     * <metricName>{tags} <value> <creationTimestamp>
     *
     * @param builder builder that will be used to append the content
     * @param tags to be used in the metric row
     * @param creationTimestamp Unix ts in non-decimal utc milliseconds
     * @param metricName is the name of the metric, this will be used as the metric name prepended by the prefix of the metric catalog
     * @param description is the description of the metric
     * @param value of the metric
     * @param type of the metric
     */
    protected void appendSingleCounterMetric(TextBuilder builder, String[] tags, String creationTimestamp, String metricName, String description,
                                                  long value, String type) {
        // The header must come before the row, so the HELP and TYPE lines sit directly above the
        // samples they describe.
        appendHeader(builder, metricName, description, type);
        appendCounterRow(builder, creationTimestamp, metricName, value, tags);
    }

    /**
     * Appends a counter row with the following format:
     * <p>
     * <metricName>{ordered pairs of tags} <value> <creationTimestamp>
     * </p>
     * @param textBuilder builder that will be used to append the content
     * @param creationTimestamp Unix ts in non-decimal utc milliseconds
     * @param metricName is the name of the metric, this will be used as the metric name prepended by the prefix of the metric catalog
     * @param value of the particular counter
     * @param tags in the format <tagkey, tagvalue> pairings
     */
    protected void appendCounterRow(TextBuilder textBuilder, String creationTimestamp, String metricName, long value, String... tags) {
        appendMetricName(textBuilder, metricName);
        appendTags(textBuilder, tags);
        // For prefix "galdevo", name "x", tags {"a","b"}, value 3 and timestamp "1000", this
        // writes: galdevo_x{a="b",} 3 1000
        textBuilder.append(" ").append(value).append(" ").append(creationTimestamp).append("\n");
    }

    /**
     * Appends an info row. Provides a metric row that contains context information.
     * <p>
     * Ex: galdevo_license_info{executionsite="...",} 1 <creationTimestamp>
     * <p>
     * The counter value will be Always 1 for info metrics
     *
     * <p>
     * <metricName>{ordered pairs of tags} <value> <creationTimestamp>
     * </p>
     * @param textBuilder builder that will be used to append the content
     * @param creationTimestamp Unix ts in non-decimal utc milliseconds
     * @param metricName is the name of the metric, this will be used as the metric name prepended by the prefix of the metric catalog
     * @param tags in the format <tagkey, tagvalue> pairings
     */
    protected void appendInfoRow(TextBuilder textBuilder, String creationTimestamp, String metricName, String... tags) {
        // Info rows carry their data in the tags. The value is fixed at 1.
        appendCounterRow(textBuilder, creationTimestamp, metricName, 1L, tags);
    }

    /**
     * Appends the tag section of a counter row. The body of the counter row has the following format:
     * <p>
     * {ordered pairs of tags}
     * </p>
     * @param textBuilder builder that will be used to append the content
     * @param pairs in the format <tagkey, tagvalue> pairings
     */
    protected void appendTags(TextBuilder textBuilder, String... pairs) {
        // Tags must come in key and value pairs. An odd count throws before the opening brace is
        // written. An empty array writes "{}".
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("given list of pairs is missing key or value " + Arrays.toString(pairs));
        }

        textBuilder.append("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String key = pairs[i];
            String value = pairs[i + 1];
            // Every pair, including the last, is followed by a comma, e.g. {a="1",b="2",}.
            textBuilder.append(key).append("=\"").append(value).append("\"").append(",");
        }
        textBuilder.append("}");
    }

    /**
     * Appends the metric header.
     * <p>
     * # HELP <metricname> <metric description>
     * # TYPE <metricname> <metric type>
     * <p>
     * Ex:
     * # HELP galdevo_ring_buffer_error_count Number of writer errors during the ring buffer's existence.
     * # TYPE galdevo_ring_buffer_error_count counter
     *
     * @param textBuilder builder that will be used to append the content
     * @param metricName name of the metric without the prefix
     * @param description description of the metric
     * @param type type of the metric
     */
    protected void appendHeader(TextBuilder textBuilder, String metricName, String description, String type) {
        // HELP is written before TYPE, and each line ends in a newline.
        textBuilder.append("# HELP ");
        appendMetricName(textBuilder, metricName);
        textBuilder.append(" ").append(description).append("\n");

        textBuilder.append("# TYPE ");
        appendMetricName(textBuilder, metricName);
        textBuilder.append(" ").append(type).append("\n");
    }


    /**
     * Appends the metric name by prepending it with its prefix.
     *
     * For example:
     * <p>If metric prefix is galdevo and name of the metric is my_metric_name, then the full metric name will be:
     *    <code>galdevo_my_metric_name</code></p>
     */
    protected void appendMetricName(TextBuilder builder, String metricName) {
        // For prefix "galdevo" and name "up", this writes galdevo_up.
        builder.append(prefix).append("_").append(metricName);
    }
}
