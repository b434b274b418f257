package org.galdevo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.MetricsConfiguration;
import org.galdevo.MetricsStarter;
import org.galdevo.ProcedureStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.StatementStats;
import org.galdevo.VoltTable;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.MetricsType;
import org.galdevo.metrics.recorder.NetworkMetricRecorder;
import org.galdevo.metrics.recorder.PerProcedureMetricsRecorder;
import org.galdevo.metrics.v1.MetricsSystem;
import org.galdevo.metrics.v1.api.MetricExporter;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.VoltTablesMetricExporter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.voltcore.network.metrics.NetworkMetricsCollector;

/**
 * The metrics system as the host's components step starts it: values recorded through the
 * recorders reach the Prometheus endpoint over HTTP and the metrics tables.
 */
public class MetricsEndpointTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static MetricsSystem s_metrics;
    private static int s_port;

    @BeforeAll
    static void startMetrics() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            s_port = socket.getLocalPort();
        }
        MetricsType metrics = new MetricsType();
        metrics.setEnabled(true);
        metrics.setInterval("500ms");
        DeploymentType deployment = new DeploymentType();
        deployment.setMetrics(metrics);
        deployment.setCluster(new ClusterType());
        RealGaldeVo host = new RealGaldeVo(0);
        host.setCatalogContext(new CatalogContext(catalog(), deployment, null, 0, 0L));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_metricsInterface = "127.0.0.1";
        config.m_metricsPort = s_port;
        GaldeVo.setInstanceForTest(host);
        GaldeVo.startComponents(config);
        s_metrics = MetricsStarter.getMetricsSystem();
    }

    public static Catalog catalog() {
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        return catalog;
    }

    @AfterAll
    static void stopMetrics() {
        GaldeVo.setInstanceForTest(null);
        MetricsStarter.shutdown();
        MetricsConfiguration.setMetricsEnabled(false);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String line(String body, String regex) {
        Matcher m = Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(body);
        return m.find() ? m.group() : null;
    }

    @Test
    void recordedValuesReachPrometheusEndpointAndTables() throws Exception {
        get("/metrics"); // the client's first request is slow; it must not miss a snapshot below
        PerProcedureMetricsRecorder procedure = PerProcedureMetricsRecorder.create(
                ObserverCreator.get().threadSafe(), new SiteId(3), 3, false, "Vote",
                ProcedureStatsCollector.ProcType.SINGLE_PARTITION, List.of("insertVote"));
        for (int i = 0; i < 2; i++) {
            StatementStats.SingleCallStatsToken token =
                    new StatementStats.SingleCallStatsToken(System.nanoTime() - 2_000_000, true);
            token.resultSize = 10;
            token.parameterSetSize = 20;
            procedure.recordMetrics(false, false, token);
        }
        NetworkMetricsCollector network = NetworkMetricRecorder.externalNetworkCollector();
        network.initialize(Selector.open());
        network.identifyMetric(7, "client7", false);
        network.recordMessageRead(7, 100, 0, 1);

        // A value reaches a snapshot two ticks after it is recorded; the histogram keeps only the
        // samples of one snapshot, so the body holding both is the one to read.
        String body = "";
        HttpResponse<String> response = null;
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            network.handOffMetrics();
            response = get("/metrics");
            body = response.body();
            if (line(body, "galdevo_procedure_invoked_time_seconds_count\\{.*procedure_name=\"Vote\".*\\} 2 \\d+") != null
                    && body.contains("galdevo_io_network_read_bytes{")) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("content-type").orElse("").startsWith("text/plain; version=0.0.4"));
        assertTrue(body.contains("# HELP galdevo_procedure_invoked_total Number of procedure invocations."), body);
        assertTrue(body.contains("# TYPE galdevo_procedure_invoked_total counter"), body);
        assertTrue(line(body, "galdevo_procedure_invoked_total\\{host_id=\"0\",host_name=\"[^\"]+\",.*procedure_name=\"Vote\".*\\} 2 \\d+") != null, body);
        assertTrue(line(body, "galdevo_procedure_result_size_bytes\\{.*procedure_name=\"Vote\".*\\} 20 \\d+") != null, body);
        assertTrue(line(body, "galdevo_procedure_invoked_time_seconds_bucket\\{.*procedure_name=\"Vote\".*le=\"\\+Inf\"\\} 2 \\d+") != null, body);
        assertTrue(line(body, "galdevo_procedure_invoked_time_seconds_sum\\{.*procedure_name=\"Vote\".*\\} 0\\.00\\d+ \\d+") != null, body);
        assertTrue(line(body, "galdevo_io_network_read_bytes\\{.*\\} 100 \\d+") != null, body);

        MetricExporter.ExporterResponse tables = s_metrics.getMetricExporter().read();
        assertEquals(1, tables.getStatus());
        long invoked = -1;
        for (VoltTable table : tables.getResults()) {
            while (table.advanceRow()) {
                if (table.getColumnCount() > 5 && "PROCEDURE_INVOKED".equals(table.getString(2))) {
                    invoked = table.getLong("VALUE");
                }
            }
            table.resetRowPosition();
        }
        assertEquals(2, invoked);
    }

    @Test
    void rootPointsToMetricsAndUnknownPathIsRefused() throws Exception {
        HttpResponse<String> root = get("/");
        assertEquals(200, root.statusCode());
        assertEquals("Please use\n/metrics path", root.body());
        assertEquals(404, get("/nothing").statusCode());
    }

    @Test
    void onlyHttp11IsServed() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", s_port)) {
            socket.getOutputStream().write("GET /metrics HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            assertEquals("HTTP/1.1 505 HTTP Version Not Supported", statusLine);
        }
    }

    @Test
    void failingCollectorGivesOnlyTheInternalTable() {
        MetricCollector failing = new MetricCollector() {
            @Override public void tick(long epoch) { }
            @Override public MetricSnapshot getCurrentSnapshot() { throw new IllegalStateException("broken"); }
            @Override public long getCurrentCollectionEpoch() { return 0; }
            @Override public void finalizePreviousEpochWithSnapshot() { }
            @Override public void clearCollectedMetrics() { }
        };
        MetricExporter.ExporterResponse response = new VoltTablesMetricExporter(failing).read();
        assertEquals(1, response.getStatus());
        assertEquals(1, response.getResults().length);
        assertEquals("COUNTERS_SIZE", response.getResults()[0].getColumnName(3));
    }
}
