/*
 * Starts one host with metrics enabled on a free local port, through the same components step a
 * real start uses. Values recorded in the tests must then appear at the Prometheus HTTP endpoint
 * and in the metric tables. The port, host and metrics system are static: startMetrics sets them
 * once and stopMetrics releases them. get fetches a path, line finds one whole line by regex, and
 * assertPrometheusText checks the family headers. The later tests drive the chunked response, the
 * HTTP router and the table exporter directly, using a collector that always throws.
 */
package org.galdevo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.iv2.Cartographer;
import org.galdevo.testutil.TestHost;
import org.galdevo.licensing.Licensing;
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
import org.galdevo.metrics.recorder.StarvationMetricsRecorder;
import org.galdevo.metrics.recorder.TaskQueueMetricsRecorder;
import org.galdevo.metrics.v1.MetricsSystem;
import org.galdevo.metrics.v1.api.MetricExporter;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.MetricTextRenderer;
import org.galdevo.metrics.v1.exporter.VoltTablesMetricExporter;
import org.galdevo.metrics.v1.exporter.http.handler.HttpServerRouter;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.ChunkedPrometheusResponse;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.PrometheusRouteHandler;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle.ResourceBundleDescriptionProvider;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.PrometheusFormatWriter;
import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;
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
    private static RealGaldeVo s_host;
    private static int s_port;

    @BeforeAll
    static void startMetrics() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 picks a free port, which is read before the socket closes and then
            // given to the metrics server.
            s_port = socket.getLocalPort();
        }
        MetricsType metrics = new MetricsType();
        metrics.setEnabled(true);
        // Snapshots are taken every 500 ms, which the internal interval metric reports as 0.5.
        metrics.setInterval("500ms");
        metrics.setPort(s_port);
        DeploymentType deployment = new DeploymentType();
        deployment.setMetrics(metrics);
        deployment.setCluster(new ClusterType());
        deployment.getCluster().setSitesperhost(2);
        // the host's licence, as the system information reads it
        Licensing licensing = (Licensing) Proxy.newProxyInstance(Licensing.class.getClassLoader(),
                new Class<?>[] {Licensing.class}, (proxy, method, args) ->
                        method.getName().equals("getHostOrCoreLimit") ? 4 : method.getName().equals("useCoreLimit") ? false : null);
        // An anonymous subclass hands the proxy out from getLicensing.
        s_host = new RealGaldeVo(0) {
            @Override
            public Licensing getLicensing() {
                return licensing;
            }
        };
        s_host.initialize(new CatalogContext(catalog(), deployment, null, 0, 0L));
        // the host's sites hold partitions 0 and 1; it leads partition 0
        Cartographer cartographer = new Cartographer(0, Set.of(0, 1));
        cartographer.setLeader(0, 0);
        s_host.setCartographer(cartographer);
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_metricsInterface = "127.0.0.1";
        // startComponents starts the metrics system, and MetricsStarter then holds it for the line
        // below.
        GaldeVo.startComponents(config);
        s_metrics = MetricsStarter.getMetricsSystem();
    }

    /**
     * The method is public so that SiteTaskerStatsTest can build its host from the same catalog;
     * the catalog includes the deployment's priorities settings.
     */
    public static Catalog catalog() {
        Catalog catalog = new Catalog();
        catalog.execute(String.join("\n",
                "add / clusters cluster",
                "add /clusters[cluster] databases database",
                "add /clusters[cluster]/databases[database] snapshotSchedule default",
                "add /clusters[cluster] logconfig log",
                "add /clusters[cluster] deployment deployment",
                "add /clusters[cluster]/deployment[deployment] systemsettings systemsettings",
                "add /clusters[cluster]/deployment[deployment]/systemsettings[systemsettings] priorities priorities"));
        return catalog;
    }

    @AfterAll
    static void stopMetrics() throws Exception {
        // The host stops first, then the metrics starter, and finally the global metrics flag is
        // turned off so it does not stay on in the JVM.
        TestHost.stop(s_host);
        MetricsStarter.shutdown();
        MetricsConfiguration.setMetricsEnabled(false);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String line(String body, String regex) {
        // The pattern is anchored to a whole line with MULTILINE, and the method returns the first
        // matching line or null.
        Matcher m = Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(body);
        return m.find() ? m.group() : null;
    }

    @Test
    void recordedValuesReachPrometheusEndpointAndTables() throws Exception {
        get("/metrics"); // the client's first request is slow; it must not miss a snapshot below
        // Vote is a single-partition procedure on site 3 with one statement; each of the two calls
        // records a token started 2 ms earlier, with result size 10 and parameter size 20.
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
        // Connection 7 reads 100 bytes; handOffMetrics runs every round of the loop below so that
        // this read reaches a snapshot.
        network.initialize(Selector.open());
        network.identifyMetric(7, "client7", false);
        network.recordMessageRead(7, 100, 0, 1);

        // A value reaches a snapshot two ticks after it is recorded. Counters keep their totals;
        // a histogram holds the samples of one snapshot only, so that snapshot's body is kept.
        String body = null;
        String histograms = null;
        HttpResponse<String> response = null;
        long deadline = System.currentTimeMillis() + 10_000;
        // The loop polls until both bodies are found or 10 seconds pass, and the last response is
        // kept for the failure message.
        while (System.currentTimeMillis() < deadline && (body == null || histograms == null)) {
            network.handOffMetrics();
            response = get("/metrics");
            // An invocation count of 2 marks a snapshot that holds both histogram samples.
            if (line(response.body(), "galdevo_procedure_invoked_time_seconds_count\\{.*procedure_name=\"Vote\".*\\} 2 \\d+") != null) {
                histograms = response.body();
            }
            // The expected 20 is the two calls' result sizes of 10 summed, and this body must also
            // carry the network read counter.
            if (line(response.body(), "galdevo_procedure_result_size_bytes\\{.*procedure_name=\"Vote\".*\\} 20 \\d+") != null
                    && response.body().contains("galdevo_io_network_read_bytes{")) {
                body = response.body();
            }
            Thread.sleep(20);
        }
        assertTrue(body != null && histograms != null, response.body());
        // The status and content type are taken from the last response, which need not be the one
        // kept in body.
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("content-type").orElse("").startsWith("text/plain; version=0.0.4"));
        assertTrue(body.contains("# HELP galdevo_procedure_invoked_total Number of procedure invocations."), body);
        assertTrue(body.contains("# TYPE galdevo_procedure_invoked_total counter"), body);
        // The host labels come first: host_id 0, then a non-empty host_name.
        assertTrue(line(body, "galdevo_procedure_invoked_total\\{host_id=\"0\",host_name=\"[^\"]+\",.*procedure_name=\"Vote\".*\\} 2 \\d+") != null, body);
        assertTrue(line(body, "galdevo_procedure_result_size_bytes\\{.*procedure_name=\"Vote\".*\\} 20 \\d+") != null, body);
        assertTrue(line(histograms, "galdevo_procedure_invoked_time_seconds_bucket\\{.*procedure_name=\"Vote\".*le=\"\\+Inf\"\\} 2 \\d+") != null, histograms);
        // each invocation took at least 2 ms
        String sum = line(histograms, "galdevo_procedure_invoked_time_seconds_sum\\{.*procedure_name=\"Vote\".*\\} [0-9.]+ \\d+");
        // Two calls of at least 2 ms each sum to at least 0.004 seconds; index 1 of the split is
        // the value between the labels and the timestamp.
        assertTrue(sum != null && Double.parseDouble(sum.split(" ")[1]) >= 0.004, histograms);
        assertTrue(line(body, "galdevo_io_network_read_bytes\\{.*\\} 100 \\d+") != null, body);
        // The host info line carries the version, the JVM's processor count, partitions 0,1 and
        // leader 0 from the cartographer set at startup.
        assertTrue(line(body, "galdevo_systeminformation_overview_host_info\\{host_name=\"[^\"]+\",hostid=\"0\",version=\"1.0\",.*,cputhreads=\""
                + Runtime.getRuntime().availableProcessors() + "\",partitions=\"0,1\",leaders=\"0\",.*\\} 1 \\d+") != null, body);
        // the host's own values: it started before now, it runs, and it has a resident size
        String start = line(body, "galdevo_systeminformation_overview_host_info\\{.*,hoststarttime=\"[1-9]\\d*\",state=\"UP\",.*");
        // The start time is extracted from the line by regex and must not lie in the future.
        assertTrue(start != null && Long.parseLong(start.replaceAll(".*hoststarttime=\"(\\d+)\".*", "$1")) <= System.currentTimeMillis(), body);
        assertTrue(line(body, "galdevo_memory_rss_bytes\\{.*\\} [1-9]\\d* \\d+") != null, body);
        // The 4 is the limit the licensing proxy returns.
        assertTrue(line(body, "galdevo_systeminformation_license_info\\{.*\"4\".*\\} 1 \\d+") != null, body);

        MetricExporter.ExporterResponse tables = s_metrics.getMetricExporter().read();
        assertEquals(1, tables.getStatus());
        long invoked = -1;
        for (VoltTable table : tables.getResults()) {
            while (table.advanceRow()) {
                // Column 2 names the metric in tables with more than five columns, and the last
                // PROCEDURE_INVOKED row read wins.
                if (table.getColumnCount() > 5 && "PROCEDURE_INVOKED".equals(table.getString(2))) {
                    invoked = table.getLong("VALUE");
                }
            }
            // Each table is rewound after its scan so later readers start from its first row.
            table.resetRowPosition();
        }
        assertEquals(2, invoked);
    }

    /** One HELP and one TYPE line per family, and every sample right under its own family's header. */
    static void assertPrometheusText(String body) {
        Set<String> helps = new HashSet<>();
        Map<String, String> types = new HashMap<>();
        String family = null;
        for (String line : body.split("\n")) {
            String[] words = line.split(" ");
            if (line.startsWith("# HELP ")) {
                // helps.add returns false for a second HELP line of the same name.
                assertTrue(helps.add(words[2]), line);
            } else if (line.startsWith("# TYPE ")) {
                // put returns null only the first time a family appears, and the latest TYPE line
                // sets the family the following samples must belong to.
                assertTrue(types.put(family = words[2], words[3]) == null, line);
            } else {
                // the histogram rows, including the renderer's _min and _max
                String suffix = "histogram".equals(types.get(family)) ? "_(bucket|count|sum|min|max)" : "";
                // The text before the first brace or space is the sample name, and it must equal
                // the family or, for a histogram, the family plus one suffix; under histogram foo,
                // foo_bucket passes and foo_total fails, and a sample before any TYPE line fails.
                assertTrue(family != null && line.split("[{ ]")[0].matches(Pattern.quote(family) + suffix), line);
            }
        }
    }

    /** Both sites' idle time and queue wait histograms are in the body. */
    static boolean bothSitesShow(String body) {
        for (String name : new String[] {"idle_time_pauses", "task_queue_wait_time"}) {
            for (int site = 0; site < 2; site++) {
                // The check returns false at the first of the four name and site pairs with no
                // count line.
                if (line(body, "galdevo_" + name + "_seconds_count\\{.*site_id=\"" + site + "\".*") == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void bodyOfAHostWithTwoSitesIsPrometheusText() throws Exception {
        TaskQueueMetricsRecorder[] queues = new TaskQueueMetricsRecorder[2];
        for (int site = 0; site < 2; site++) {
            StarvationMetricsRecorder starvation = StarvationMetricsRecorder.forSite(new SiteId(site));
            // Each site's starvation recorder gets a thread-safe observer before it begins
            // starving.
            starvation.setObserver(ObserverCreator.get().threadSafe());
            starvation.beginStarvation(); // idle time is then recorded at every snapshot
            queues[site] = TaskQueueMetricsRecorder.forSite(new SiteId(site), false, new LinkedBlockingQueue<>());
        }
        String body = "";
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && !bothSitesShow(body)) {
            for (TaskQueueMetricsRecorder queue : queues) {
                // Each round records one poll per site, so each snapshot can hold queue wait
                // samples for both sites.
                queue.pollUpdate(System.nanoTime(), System.nanoTime() - 1_000_000, 0);
            }
            body = get("/metrics").body();
            Thread.sleep(20);
        }
        assertTrue(bothSitesShow(body), body);
        // 0.5 is the 500 ms interval set at startup, expressed in seconds.
        assertTrue(line(body, "galdevo_internal_metrics_interval\\{.*\\} 0.5 \\d+") != null, body);
        assertPrometheusText(body);
    }

    @Test
    void metricSpanningTwoChunksHasOneHeader() {
        // 1001 counters of one metric fill the first chunk and begin the second; two metadata follow
        Observer observer = ObserverCreator.get().threadSafe();
        List<CounterDescriptor> counters = new ArrayList<>();
        for (int i = 0; i < 1001; i++) {
            // Site ids 0 to 1000 give 1001 distinct tag sets of the one metric.
            counters.add(new CounterDescriptor(VoltMetric.PROCEDURE_INVOKED, observer.tags().with(VoltTag.SITE_ID, i).create()));
        }
        ChunkedPrometheusResponse response = new ChunkedPrometheusResponse(new MetricSnapshot(0, "0", "h", counters, List.of(),
                List.of(new MetadataDescriptor(VoltMetric.TOPIC, counters.get(0).getTags(), Map.of()),
                        new MetadataDescriptor(VoltMetric.TOPIC, counters.get(1).getTags(), Map.of())), 0, 0, 0, 0, 0),
                new MetricTextRenderer[0], new PrometheusFormatWriter(new ResourceBundleDescriptionProvider()));
        StringBuilder body = new StringBuilder();
        // Chunks are read until the end of input, and each buffer is released after its text is
        // appended.
        while (!response.isEndOfInput()) {
            ByteBuf chunk = response.readChunk(UnpooledByteBufAllocator.DEFAULT);
            body.append(chunk.toString(StandardCharsets.UTF_8));
            chunk.release();
        }
        // A HELP or TYPE line repeated at the start of the second chunk would fail as a duplicate
        // here.
        assertPrometheusText(body.toString());
    }

    @Test
    void rootPointsToMetricsAndUnknownPathIsRefused() throws Exception {
        HttpResponse<String> root = get("/");
        assertEquals(200, root.statusCode());
        // The root answers 200 with a pointer to /metrics, and any other unknown path answers 404.
        assertEquals("Please use\n/metrics path", root.body());
        assertEquals(404, get("/nothing").statusCode());
    }

    @Test
    void gzipIsAnsweredWhenAsked() throws Exception {
        // Asking for gzip must return a gzip content encoding, and the inflated body must contain
        // the internal metric names.
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_port + "/metrics"))
                .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("gzip", response.headers().firstValue("content-encoding").orElse(""));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.body()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("galdevo_internal_metrics_"));
        }
    }

    @Test
    void onlyHttp11IsServed() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", s_port)) {
            // A raw socket is needed to send an HTTP/1.0 request, which Java's HttpClient does not
            // send; the server answers 505 with an HTTP/1.1 status line.
            socket.getOutputStream().write("GET /metrics HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            assertEquals("HTTP/1.1 505 HTTP Version Not Supported", statusLine);
        }
    }

    /**
     * This collector's getCurrentSnapshot always throws, while its other methods do nothing or
     * return 0.
     */
    static final MetricCollector FAILING = new MetricCollector() {
        @Override public void tick(long epoch) { }
        @Override public MetricSnapshot getCurrentSnapshot() { throw new IllegalStateException("broken"); }
        @Override public long getCurrentCollectionEpoch() { return 0; }
        @Override public void finalizePreviousEpochWithSnapshot() { }
        @Override public void clearCollectedMetrics() { }
    };

    @Test
    void failingCollectorAnswersServerError() {
        // An embedded channel runs the router and the response encoder in memory: the request goes
        // in as inbound, and the encoded response comes out as one outbound buffer.
        EmbeddedChannel channel = new EmbeddedChannel(new HttpResponseEncoder(), new HttpServerRouter(
                Set.of(new PrometheusRouteHandler(FAILING, new ResourceBundleDescriptionProvider()))));
        channel.writeInbound(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/metrics"));
        ByteBuf out = channel.readOutbound();
        assertTrue(out.toString(StandardCharsets.US_ASCII).startsWith("HTTP/1.1 500 Internal Server Error"));
        out.release();
    }

    @Test
    void failingCollectorGivesOnlyTheInternalTable() {
        // Even when the collector throws, the table exporter answers status 1 with a single table
        // whose fourth column is COUNTERS_SIZE.
        MetricExporter.ExporterResponse response = new VoltTablesMetricExporter(FAILING).read();
        assertEquals(1, response.getStatus());
        assertEquals(1, response.getResults().length);
        assertEquals("COUNTERS_SIZE", response.getResults()[0].getColumnName(3));
    }
}
