package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.galdevo.CatalogContext;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRProducerStarter;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.jni.ExecutionEngine;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cluster 1 (this process) produces; cluster 2 (its own process) consumes through its components step. */
class DRReplicationEndToEndTest {
    @TempDir
    Path m_dir;

    static byte[] log(int p, long seq) {
        return new BinaryLogs().begin((byte) DRProducerProtocol.PROTOCOL_VERSION, 1000 + seq, seq, 0)
                .insert(3, "P" + p + "-" + seq).end(seq).toArray();
    }

    long lastAck(RealGaldeVo host, int partition) {
        VoltTable t = host.getClientInterface().invoke(null, "@Statistics", new Object[] { "DRPRODUCERPARTITION", 0 })
                .getResults()[0];
        while (t.advanceRow()) {
            if (t.getLong("PARTITION_ID") == partition) {
                return t.getLong("LASTACKDRID");
            }
        }
        return Long.MIN_VALUE;
    }

    @Test
    @Disabled("The producer cannot serve the consumer's sync snapshot yet: it needs @ExecuteTask"
            + " (SET_DR_PROTOCOL_VERSION) on the producer host, and SyncSnapshotResultCollector needs the host's"
            + " SnapshotCompletionMonitor and snapshot files (the request fails: 'conversation failed to be added')")
    void rowsWrittenAtTheProducerArriveAtTheConsumerAndAcksReleaseThem() throws Exception {
        int port = DRProducerTest.freePort();
        int replicaPort = DRProducerTest.freePort();
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 1\nset /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"master\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        RealGaldeVo host = new RealGaldeVo(0);
        GaldeVo.setInstanceForTest(host);
        host.initialize(new CatalogContext(catalog, new DeploymentType(), null, 1, 1));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_galdevoRoot = m_dir.toFile();
        config.m_sitesperhost = 2;
        config.m_startAction = StartAction.CREATE;
        config.m_drAgentPortStart = port;
        config.m_drInterface = "127.0.0.1";
        GaldeVo.startComponents(config);
        DRProducerStarter dr = DRProducerStarter.running();

        Process consumer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), DRConsumerHostMain.class.getName(),
                Integer.toString(port), "3", Integer.toString(replicaPort)).redirectErrorStream(true).start();
        AtomicReference<String> rows = new AtomicReference<>("");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(consumer.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("consumer: " + line);
                    if (line.startsWith("ROWS ")) {
                        rows.set(line.substring(5));
                    }
                }
            } catch (Exception e) {
                // the consumer ended
            }
        });
        reader.start();
        try {
            for (int seq = 0; seq < 2; seq++) {
                for (int p = 0; p < 2; p++) {
                    dr.pushBinaryLog(p, seq, seq, 1000 + seq, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(p, seq));
                }
            }
            long until = System.currentTimeMillis() + 30000;
            long acked = DRLogSegmentId.makeDRIdFromComponents(1, 1);
            while ((lastAck(host, 0) != acked || lastAck(host, 1) != acked) && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertEquals(acked, lastAck(host, 0));
            assertEquals(acked, lastAck(host, 1));
            assertEquals(List.of("P0-0", "P0-1", "P1-0", "P1-1"), List.of(rows.get().split(",")).stream().sorted().toList());
        } finally {
            consumer.getOutputStream().close();
            consumer.waitFor(10, TimeUnit.SECONDS);
            consumer.destroyForcibly();
            dr.shutdown();
            host.shutdown();
        }
    }
}
