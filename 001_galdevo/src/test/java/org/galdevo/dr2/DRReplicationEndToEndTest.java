package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.galdevo.DRProducerStarter;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cluster 1 (this process) produces; cluster 2 (its own process) consumes; both are started from their roots' files. */
class DRReplicationEndToEndTest {
    @TempDir
    Path m_dir;

    /** A row of T (A INTEGER, B VARCHAR) as the engine serializes it: its column values in order. */
    static byte[] row(int a, String b) {
        byte[] s = b.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + s.length).putInt(a).putInt(s.length).put(s).array();
    }

    /** Sequence 0 inserts a row on each partition; sequence 1 updates snapshot row 1 (partition 0) and deletes snapshot row 4 (partition 1). */
    static byte[] log(long table, int p, long seq) {
        BinaryLogs logs = new BinaryLogs().begin((byte) DRProducerProtocol.PROTOCOL_VERSION, 1000 + seq, seq, 0);
        if (seq == 0) {
            logs.insert(table, row(10 + p, "P" + p + "-0"));
        } else if (p == 0) {
            logs.update(table, row(1, "init1"), row(1, "snap-upd"));
        } else {
            logs.delete(table, row(4, "init4"));
        }
        return logs.end(seq).toArray();
    }

    long stat(RealGaldeVo host, int partition, String column) {
        VoltTable t = host.getClientInterface().invoke(null, "@Statistics", new Object[] { "DRPRODUCERPARTITION", 0 })
                .getResults()[0];
        while (t.advanceRow()) {
            if (t.getLong("PARTITION_ID") == partition) {
                return t.getLong(column);
            }
        }
        return Long.MIN_VALUE;
    }

    /** Whether cluster 2's acks released both partitions' queues: last acked sequence number 1, no buffers left. */
    boolean released(RealGaldeVo host) {
        return stat(host, 0, "LASTACKDRID") == 1 && stat(host, 1, "LASTACKDRID") == 1
                && stat(host, 0, "TOTALBUFFERS") == 0 && stat(host, 1, "TOTALBUFFERS") == 0;
    }

    /** The rows sorted (the partitions interleave). */
    static List<String> sorted(String rows) {
        return List.of(rows.split(",")).stream().sorted().toList();
    }

    @Test
    void rowsWrittenAtTheProducerArriveAtTheConsumerAndAcksReleaseThem() throws Exception {
        int port = DRProducerTest.freePort();
        int replicaPort = DRProducerTest.freePort();
        // cluster 1 as the start makes it after the licence check: catalog.txt and deployment.xml in its root
        Files.writeString(m_dir.resolve("catalog.txt"), "add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 1\nset /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"master\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        Files.writeString(m_dir.resolve("deployment.xml"), "<deployment><cluster><sitesperhost>2</sitesperhost></cluster></deployment>");
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_galdevoRoot = m_dir.toFile();
        config.m_startAction = StartAction.CREATE;
        config.m_drAgentPortStart = port;
        config.m_drInterface = "127.0.0.1";
        RealGaldeVo host = new RealGaldeVo(0);
        host.initialize(config);
        GaldeVo.startComponents(config);
        DRProducerStarter dr = DRProducerStarter.running();
        // T's handle, as the producer names its tables in the logs
        long table = dr.getProducer().getSignatureToTableNames().entrySet().stream()
                .filter(e -> e.getValue().equals("T")).findFirst().get().getKey();

        // rows cluster 1 held before cluster 2 joined: they go over in the sync snapshot
        VoltTable snapshotRows = new VoltTable(new VoltTable.ColumnInfo("A", VoltType.INTEGER),
                new VoltTable.ColumnInfo("B", VoltType.STRING));
        snapshotRows.addRow(1, "init1");
        snapshotRows.addRow(4, "init4");
        SnapshotUtil.putTableData("T", 0, snapshotRows);
        Process consumer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), DRConsumerHostMain.class.getName(),
                Integer.toString(port), Long.toString(table), Integer.toString(replicaPort)).redirectErrorStream(true).start();
        AtomicReference<String> rows = new AtomicReference<>("");
        AtomicReference<String> firstRows = new AtomicReference<>();
        CountDownLatch receiving = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(consumer.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("consumer: " + line);
                    if (line.startsWith("ROWS ")) {
                        rows.set(line.substring(5));
                        if (line.length() > 5) {
                            firstRows.compareAndSet(null, line.substring(5));
                        }
                    } else if (line.contains("Transitioned from state SYNC to RECEIVE")) {
                        receiving.countDown();
                    }
                }
            } catch (Exception e) {
                // the consumer ended
            }
        });
        reader.start();
        try {
            // the logs written after the consumer reached RECEIVE
            assertTrue(receiving.await(30, TimeUnit.SECONDS));
            for (int seq = 0; seq < 2; seq++) {
                for (int p = 0; p < 2; p++) {
                    dr.pushBinaryLog(p, seq, seq, 1000 + seq, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(table, p, seq));
                }
            }
            long until = System.currentTimeMillis() + 30000;
            // cluster 1's table: row 1 updated, row 4 deleted, a row inserted on each partition
            List<String> expected = List.of("10:P0-0", "11:P1-0", "1:snap-upd");
            while ((!released(host) || !expected.equals(sorted(rows.get()))) && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertTrue(released(host));
            assertEquals(expected, sorted(rows.get()));
            // the snapshot was loaded (@LoadVoltTableSP) before any log was applied
            assertEquals("1:init1,4:init4", firstRows.get());
        } finally {
            consumer.getOutputStream().close();
            consumer.waitFor(10, TimeUnit.SECONDS);
            consumer.destroyForcibly();
            SnapshotUtil.clearTableData();
            dr.shutdown();
            host.shutdown();
        }
    }
}
