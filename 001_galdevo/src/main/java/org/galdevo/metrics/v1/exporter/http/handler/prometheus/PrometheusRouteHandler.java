/*
 * Serves the metrics path: each request takes the collector's current snapshot and streams it as a
 * chunked Prometheus response, using one format writer, built from the given description bundle,
 * for all requests.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus;

import java.util.List;
import java.util.Map;

import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.MetricTextRenderer;
import org.galdevo.metrics.v1.exporter.http.handler.ResponseWriter;
import org.galdevo.metrics.v1.exporter.http.handler.RouteHandler;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle.ResourceBundleDescriptionProvider;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.PrometheusFormatWriter;

/** Prometheus handler of metrics provisioning to the server node */
public class PrometheusRouteHandler implements RouteHandler {

    private static final String PATH = "/metrics";

    private final MetricCollector collector;
    private final MetricTextRenderer[] renderers;
    private final PrometheusFormatWriter prometheusFormatWriter;

    public PrometheusRouteHandler(MetricCollector collector, ResourceBundleDescriptionProvider bundle,
            MetricTextRenderer... renderers) {
        this.collector = collector;
        this.renderers = renderers;
        this.prometheusFormatWriter = new PrometheusFormatWriter(bundle);
    }

    @Override
    public boolean accepts(String path) {
        // Matched ignoring case, so /METRICS is served too; the router has already stripped any
        // query string.
        return PATH.equalsIgnoreCase(path);
    }

    @Override
    public void handle(ResponseWriter writer, Map<String, List<String>> parameters) {
        // Query parameters are ignored; a failure while taking the snapshot or building the
        // response is answered with an error response.
        try {
            MetricSnapshot metricSnapshot = collector.getCurrentSnapshot();
            ChunkedPrometheusResponse response = new ChunkedPrometheusResponse(
                    metricSnapshot,
                    renderers,
                    prometheusFormatWriter
            );

            writer.writeChunkedResponse(response);
        } catch (Exception e) {
            writer.writeError(e);
        }
    }
}
