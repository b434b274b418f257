/*
 * Checks that a "start" configuration, pointed at a directory, turns on metrics and the topics
 * gateway from the deployment.xml there. start writes the serialized TopicsHost catalog and a
 * small deployment file into the temp dir, builds a Configuration from command-line style
 * arguments, initializes a RealGaldeVo and then starts the components. The first test reads the
 * metrics HTTP endpoint and lists topics with a Kafka Admin client. The second keeps the metrics
 * port bound and expects a simulated exit. stop clears the static state after each test.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.galdevo.GaldeVo;
import org.galdevo.MetricsStarter;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.testutil.TestHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google_voltpatches.common.net.HostAndPort;

/** The start reads <root>/deployment.xml: metrics and the topics gateway are turned on from the file. */
class DeploymentStartTest {
    @TempDir
    Path m_dir;
    RealGaldeVo m_host;

    /** The host as the start makes it after the licence check, from catalog.txt and deployment.xml. */
    GaldeVo.Configuration start(int metricsPort, int topicsPort) throws Exception {
        // The catalog is the same one TopicsHost uses, so the gateway should list its topics T and
        // O.
        Files.writeString(m_dir.resolve("catalog.txt"), TopicsHost.catalog().serialize());
        // Only sites per host, metrics and topics are set, and the metrics port is passed in so
        // each test can choose its own.
        Files.writeString(m_dir.resolve("deployment.xml"), "<deployment><cluster><sitesperhost>2</sitesperhost></cluster>"
                + "<metrics><enabled>true</enabled><port>" + metricsPort + "</port></metrics>"
                + "<topics><enabled>true</enabled></topics></deployment>");
        // The gateway address is not in the file but comes from the --topicsHostPort argument.
        GaldeVo.Configuration config = new GaldeVo.Configuration(new String[] { "start", "--dir", m_dir.toString(),
                "--topicsHostPort=127.0.0.1:" + topicsPort });
        // Clears any export manager that an earlier test left in static state, before the
        // components start.
        GaldeVo.setExportManager(null);
        m_host = new RealGaldeVo(0);
        // initialize runs first, with the same config that startComponents reads next.
        m_host.initialize(config);
        GaldeVo.startComponents(config);
        return config;
    }

    @AfterEach
    void stop() throws Exception {
        // Resets the static flag that aTakenMetricsPortEndsTheProcess sets, so it does not carry
        // over into later tests.
        GaldeVo.setSimulatedExit(false);
        // Metrics are shut down through the static starter, since start keeps no handle to them.
        MetricsStarter.shutdown();
        TestHost.stop(m_host);
    }

    @Test
    void metricsAndTopicsComeFromTheDeploymentFile() throws Exception {
        // freePort closes its probe socket before returning, so each port is free but not held
        // until start binds it.
        int metricsPort = TopicsHost.freePort();
        int topicsPort = TopicsHost.freePort();
        GaldeVo.Configuration config = start(metricsPort, topicsPort);
        // The 2 comes from sitesperhost in the file, and START comes from the "start" argument.
        assertEquals(2, config.m_sitesperhost);
        assertEquals(StartAction.START, config.m_startAction);
        HttpResponse<String> metrics = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + metricsPort + "/metrics")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, metrics.statusCode());
        // The body must hold at least one metric type line; it is passed as the message so a
        // failure shows what was served.
        assertTrue(metrics.body().contains("# TYPE "), metrics.body());
        try (Admin admin = Admin.create(java.util.Map.of("bootstrap.servers",
                HostAndPort.fromParts("127.0.0.1", topicsPort).toString()))) {
            // Exactly the catalog's two topics, with listing bounded at 30 seconds.
            assertEquals(Set.of("T", "O"), admin.listTopics().names().get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void aTakenMetricsPortEndsTheProcess() throws Exception {
        // With simulated exit on, an exit comes back as SimulatedExitException carrying its
        // status, so the test process keeps running.
        GaldeVo.setSimulatedExit(true);
        // Port 0 lets the OS pick the port, and the socket stays bound for the whole block, so the
        // metrics server cannot take it.
        try (ServerSocket taken = new ServerSocket(0)) {
            GaldeVo.SimulatedExitException e = assertThrows(GaldeVo.SimulatedExitException.class,
                    () -> start(taken.getLocalPort(), TopicsHost.freePort()));
            // The process must exit with status -1.
            assertEquals(-1, e.getStatus());
        }
    }
}
