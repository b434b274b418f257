/*
 * Exercises the DR producer as GaldeVo.startComponents starts it, with a consumer built on
 * DRClient talking to it over a loopback socket. Each test calls startHost to build a one-table
 * catalog for DR cluster 1 with two sites and start the host in a fresh temp root on a free port.
 * A Consumer then connects, and the test pushes binary logs straight into the producer through
 * pushBinaryLog. The test then subscribes, acks, pauses, deactivates, restarts or requests a
 * snapshot. It checks the buffers that reach the consumer's queue and the producer's @Statistics
 * rows, which awaitStat polls because they change only once per stats tick. stop runs after every
 * test, shutting the DR gateway down before the host.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.galdevo.CatalogContext;
import org.galdevo.DRProducerStarter;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.catalog.Catalog;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.galdevo.DRLogSegmentId;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.voltcore.network.VoltNetworkPool;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The producer as the host's components step starts it, serving a consumer made from DRClient. */
class DRProducerTest {
    static {
        // Set in the static initializer so the one-second heartbeat setting is in place before any
        // test starts a host; the first test allows only five idle seconds for a heartbeat to
        // arrive.
        System.setProperty("CONNECTION_HEARTBEAT_TIME_SECONDS", "1");
    }

    /**
     * A per-test root, shared by both host starts of the restart test, which looks for the
     * producer's dr_overflow files in it between the two starts.
     */
    @TempDir
    Path m_dir;
    /**
     * Null once stop has shut the host down, so a second stop call does nothing; startHost sets it
     * again, which is how the restart test's second host still gets stopped by the AfterEach call.
     */
    RealGaldeVo m_host;
    DRProducerStarter m_dr;

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose an unused port; the socket closes on return so the
        // producer can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds the catalog, initializes the host with it, then starts the components from a
     * configuration; the producer's starter is fetched with running() only after startComponents
     * has returned.
     */
    DRProducerStarter startHost(StartAction action, int port) throws Exception {
        Catalog catalog = new Catalog();
        // drClusterId 1 is why a consumer claiming cluster 1 is refused as a conflict, and the T
        // signature is the table the connect response's catalog commands must mention.
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database\n"
                + "set /clusters[cluster] drClusterId 1\nset /clusters[cluster] drProducerEnabled true\n"
                + "set /clusters[cluster] drRole \"master\"\n"
                + "add /clusters[cluster]/databases[database] tables T\n"
                + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
                + "set /clusters[cluster]/databases[database]/tables[T] signature \"T|i\"");
        m_host = new RealGaldeVo(0);
        m_host.initialize(new CatalogContext(catalog, new DeploymentType(), null, 1, 1));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_galdevoRoot = m_dir.toFile();
        // Two sites give partitions 0 and 1; the producer also reports the MP partition 16383,
        // hence three partition infos and three DRPRODUCER partition rows in the tests.
        config.m_sitesperhost = 2;
        config.m_startAction = action;
        config.m_drAgentPortStart = port;
        config.m_drInterface = "127.0.0.1";
        GaldeVo.startComponents(config);
        return DRProducerStarter.running();
    }

    @AfterEach
    void stop() throws Exception {
        // The DR gateway is shut down before the host that owns it.
        if (m_host != null && m_host.getNodeDRGateway() != null) {
            m_host.getNodeDRGateway().shutdown();
        }
        if (m_host != null) {
            m_host.shutdown();
            m_host = null;
        }
    }

    /** What the consumer's client hands on: the buffers, and the tasks run in order on one thread. */
    static class Consumer implements AbstractDRClient.DRClientResponseHandler {
        /**
         * Unbounded and filled by offer; tests read it with poll timeouts, so a null result means
         * nothing arrived within that window.
         */
        final BlockingQueue<InvocationBuffer> m_buffers = new LinkedBlockingQueue<>();
        /**
         * One thread, so tasks from submitTask, submitAsyncTask and future listeners run one at a
         * time in the order they were handed over.
         */
        final ExecutorService m_es = Executors.newSingleThreadExecutor();
        /**
         * Counts async tasks whose name contains "unknown"; a producer heartbeat decodes as an
         * UnknownRequestMessage, so the first test reads a non-zero count as a heartbeat received.
         */
        final AtomicInteger m_unknown = new AtomicInteger();
        VoltNetworkPool m_network = new VoltNetworkPool(1, 0, "consumer", null);
        DRClient m_client;
        DrClientResult m_connect;

        /**
         * Sets the client's static receive timeout to 10 s for every DRClient in the JVM, then
         * retries create while the producer's port is not yet bound.
         */
        Consumer connect(int port, int clusterId, int version) throws Exception {
            DRClient.RECV_TIMEOUT = 10_000;
            m_network.start();
            // the producer binds its port on its own thread, soon after the start
            for (int attempt = 0; ; attempt++) {
                try {
                    m_connect = DRClient.create(m_network, "127.0.0.1", port, null, false, clusterId, 77L, 77L,
                            version, null, null, null, 0, this);
                    m_client = (DRClient) m_connect.m_client;
                    return this;
                } catch (DRConsumerException e) {
                    // Only a ConnectException cause is retried, and attempts 0 through 50 with 100
                    // ms sleeps give about five seconds; any other failure, such as the producer
                    // refusing the connect, is rethrown at once, which the refusal test relies on.
                    if (attempt == 50 || !(e.getCause() instanceof java.net.ConnectException)) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        @Override
        public void offer(InvocationBuffer ib) {
            m_buffers.add(ib);
        }

        @Override
        public Future<?> submitTask(AbstractDRClient.DRClientResponseTask task) {
            return m_es.submit(task);
        }

        @Override
        public Future<?> submitAsyncTask(AbstractDRClient.DRClientResponseTask task) {
            if (task.getTaskName().contains("unknown")) {
                m_unknown.incrementAndGet();
            }
            return m_es.submit(task);
        }

        @Override
        public void addListener(ListenableFuture<?> fut, AbstractDRClient.DRClientResponseTask task) {
            // Running the listener on m_es keeps it ordered with the other response tasks instead
            // of on the future's completing thread.
            fut.addListener(task, m_es);
        }

        @Override
        public void connectionLost(String hostname, Long instance) {
        }

        @Override
        public void disconnectClient(String reason) {
        }

        /**
         * Also called on consumers whose connect threw: m_client is then still null and only the
         * pool and executor are stopped; shutdownNow interrupts any queued response tasks.
         */
        void close() throws Exception {
            if (m_client != null) {
                m_client.close();
            }
            m_network.shutdown();
            m_es.shutdownNow();
        }
    }

    /** A column of the @Statistics row of the partition (-1: the first row). */
    long stat(String selector, String column, int partition) {
        // The second argument is passed as 0 in every call in this file; the first result table is
        // scanned, and partition -1 takes its first row.
        VoltTable t = m_host.getClientInterface().invoke(null, "@Statistics", new Object[] { selector, 0 }).getResults()[0];
        while (t.advanceRow()) {
            if (partition < 0 || t.getLong("PARTITION_ID") == partition) {
                return t.getLong(column);
            }
        }
        // -1 stands both for no matching row and for a row whose value is -1, so awaitStat(-1, …)
        // passes in either case.
        return -1;
    }

    /**
     * Waits until the producer's statistics show the value. Its thread publishes them once per stats
     * tick (5 s), so a change can take a whole tick to show: the wait is up to three ticks.
     */
    void awaitStat(long expected, String selector, String column, int partition) throws InterruptedException {
        // With a 5 s tick the deadline is 15 s, polled every 20 ms; the final assert reads the
        // value again so a failure shows the last value seen.
        long until = System.currentTimeMillis() + 3L * DRConsumerStatsBase.STATS_TICK_INTERVAL;
        while (stat(selector, column, partition) != expected && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(expected, stat(selector, column, partition), selector + "." + column + " of P" + partition);
    }

    static byte[] log(long seq) {
        // The same seq always yields the same bytes, so a test can compare a delivered payload
        // with a fresh log(seq).
        return new BinaryLogs().begin((byte) 10, 1000 + seq, seq, 7).insert(3, "row" + seq).end(seq).toArray();
    }

    @Test
    void servesTheLogsPushedToASubscribedConsumer() throws Exception {
        int port = freePort();
        DRProducerStarter dr = startHost(StartAction.CREATE, port);
        Consumer consumer = new Consumer().connect(port, 2, DRProducerProtocol.PROTOCOL_VERSION);
        try {
            // the catalog of the DR'd tables comes with the connect, with its CRC
            String commands = new String(java.util.Base64.getDecoder().decode(consumer.m_connect.m_catalogCommands),
                    java.nio.charset.StandardCharsets.UTF_8);
            // The commands arrive base64-encoded; the CRC is checked over the decoded UTF-8 text,
            // not over the base64 string.
            assertTrue(commands.contains("tables T"), commands);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(commands.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            assertEquals(crc.getValue(), consumer.m_connect.m_catalogCrc);
            // The query answers with the producer's cluster: two global partitions, its node's DR
            // port equal to the port the test passed, and three partition infos (P0, P1, MP).
            DRConsumerProtocol.QueryResponse query = consumer.m_client.query().get();
            assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, query.getStatus());
            DRAgent.ClusterInfo producer = query.getClusters().get(0);
            assertEquals(2, producer.getGlobalPartitionCount());
            assertEquals(port, producer.getNodeInfo(0).getDrport());
            assertEquals(3, producer.getPartitionInfoCount());
            // The consumer describes itself as cluster 2 with the creation id 77 it connected with
            // and the same two partitions.
            DRAgent.ClusterInfo self = DRAgent.ClusterInfo.newBuilder().setClusterId(2).setCreationId(77L)
                    .setGlobalPartitionCount(2).setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).build();
            assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS,
                    consumer.m_client.startCursor(List.of(self)).m_status);
            // Pushing starts only once partition 0 reports remote cluster 2, i.e. after the
            // cursor's queues exist.
            awaitStat(2, "DRPRODUCERPARTITION", "REMOTE_CLUSTER_ID", 0);
            for (int seq = 0; seq < 2; seq++) {
                // Two pushes per partition put two buffers in each partition's queue; TOTALBYTES
                // must exceed the two raw log payloads alone.
                dr.pushBinaryLog(0, seq, seq, 1000 + seq, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(seq));
                dr.pushBinaryLog(1, seq, seq, 1000 + seq, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(seq));
            }
            awaitStat(2, "DRPRODUCERPARTITION", "TOTALBUFFERS", 0);
            awaitStat(2, "DRPRODUCERPARTITION", "TOTALBUFFERS", 1);
            assertTrue(stat("DRPRODUCERPARTITION", "TOTALBYTES", 0) > 2 * log(0).length);

            // Subscribing from the initial ack id of cluster 1 replays each partition from its
            // start: seq 0 then seq 1, with end DR ids (1,0) and (1,1), each carrying the log
            // bytes as the last @ApplyBinaryLogSP parameter.
            long initial = DRLogSegmentId.makeInitialAckDRId(1);
            for (int pid = 0; pid < 2; pid++) {
                consumer.m_client.subscribe(pid, initial, true, false, true, 100, 1 << 20);
                for (int seq = 0; seq < 2; seq++) {
                    InvocationBuffer ib = consumer.m_buffers.poll(10, TimeUnit.SECONDS);
                    assertNotNull(ib);
                    assertEquals(pid, ib.partitionId());
                    assertEquals(DRLogSegmentId.makeDRIdFromComponents(1, seq), ib.endDRId());
                    Object[] params = ib.invocation().getParams().toArray();
                    assertEquals("@ApplyBinaryLogSP", ib.invocation().getProcName());
                    assertArrayEquals(log(seq), (byte[]) params[params.length - 1]);
                }
            }
            // Acking P0 at (1,1) covers both its buffers, so P0's TOTALBUFFERS falls from 2 to 0
            // while unacked P1 stays at 2, and LASTACKDRID shows the acked sequence number 1.
            DRConsumerProtocol.AckResponse ack = (DRConsumerProtocol.AckResponse) consumer.m_client
                    .ack(0, DRLogSegmentId.makeDRIdFromComponents(1, 1), 0, 0, 0).get();
            assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, ack.getStatus());
            awaitStat(0, "DRPRODUCERPARTITION", "TOTALBUFFERS", 0);
            awaitStat(2, "DRPRODUCERPARTITION", "TOTALBUFFERS", 1);
            awaitStat(1, "DRPRODUCERPARTITION", "LASTACKDRID", 0);
            // idle: a heartbeat comes
            long until = System.currentTimeMillis() + 5000;
            while (consumer.m_unknown.get() == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertTrue(consumer.m_unknown.get() > 0);
        } finally {
            consumer.close();
        }
    }

    /** A consumer (cluster 2) that has started its cursor on the producer. */
    Consumer startCursor(int port) throws Exception {
        // Runs the same connect and startCursor steps as the first test and returns only after
        // partition 0 shows cluster 2, so callers can push and subscribe at once.
        Consumer consumer = new Consumer().connect(port, 2, DRProducerProtocol.PROTOCOL_VERSION);
        DRAgent.ClusterInfo self = DRAgent.ClusterInfo.newBuilder().setClusterId(2).setCreationId(77L)
                .setGlobalPartitionCount(2).setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).build();
        assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, consumer.m_client.startCursor(List.of(self)).m_status);
        // the conversation's queues are in place once the partitions show the consumer
        awaitStat(2, "DRPRODUCERPARTITION", "REMOTE_CLUSTER_ID", 0);
        return consumer;
    }

    @Test
    void refusesAnOldProtocolTheProducersOwnClusterIdAndASubscribeWithoutConversation() throws Exception {
        int port = freePort();
        startHost(StartAction.CREATE, port);
        Consumer old = new Consumer();
        try {
            // Protocol version 6 fails the connect with PRE_VERSION7_CONNECT; the cause is not a
            // ConnectException, so connect rethrows without retrying.
            DRConsumerException e = assertThrows(DRConsumerException.class, () -> old.connect(port, 2, 6));
            assertTrue(e.getMessage().endsWith(DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.PRE_VERSION7_CONNECT)), e.getMessage());
        } finally {
            old.close();
        }
        Consumer self = new Consumer();
        try {
            // Cluster id 1 is the producer's own drClusterId, so the connect is refused with
            // CONNECT_CLUSTER_ID_CONFLICT carrying 1.
            DRConsumerException e = assertThrows(DRConsumerException.class,
                    () -> self.connect(port, 1, DRProducerProtocol.PROTOCOL_VERSION));
            assertTrue(e.getMessage().endsWith(DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.CONNECT_CLUSTER_ID_CONFLICT, 1)),
                    e.getMessage());
        } finally {
            self.close();
        }
        // This connect succeeds, but with neither startCursor nor requestSnapshot called, the
        // subscribe returns FAILURE with SUBSCRIBE_FROM_UNKNOWN_CLUSTER.
        Consumer early = new Consumer().connect(port, 2, DRProducerProtocol.PROTOCOL_VERSION);
        try {
            // a subscribe before any cursor or snapshot request has no conversation to serve
            DRConsumerProtocol.CtrlResponse r = early.m_client.subscribe(0, DRLogSegmentId.makeInitialAckDRId(1),
                    true, false, true, 100, 1 << 20).get();
            assertEquals(DRConsumerProtocol.ResponseStatus.FAILURE, r.getStatus());
            assertEquals(DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.SUBSCRIBE_FROM_UNKNOWN_CLUSTER, 1), r.getFailureCause());
        } finally {
            early.close();
        }
    }

    @Test
    void pauseHoldsBackTheLogsAndDropClearsTheConsumer() throws Exception {
        int port = freePort();
        DRProducerStarter dr = startHost(StartAction.CREATE, port);
        Consumer consumer = startCursor(port);
        try {
            // Readers are paused before the push, so the subscribed log does not arrive within 300
            // ms; resuming them releases it.
            dr.getProducer().pauseAllReadersAsync();
            dr.pushBinaryLog(0, 0, 0, 1000, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(0));
            consumer.m_client.subscribe(0, DRLogSegmentId.makeInitialAckDRId(1), true, false, true, 100, 1 << 20);
            assertNull(consumer.m_buffers.poll(300, TimeUnit.MILLISECONDS));
            dr.getProducer().resumeAllReadersAsync();
            assertNotNull(consumer.m_buffers.poll(10, TimeUnit.SECONDS));

            // Node and cluster statistics each have one row for the consumer, read through
            // partition -1 as the first row.
            awaitStat(2, "DRPRODUCERNODE", "REMOTE_CLUSTER_ID", -1);
            awaitStat(2, "DRPRODUCERCLUSTER", "REMOTE_CLUSTER_ID", -1);
            // DRPRODUCER answers the node's table, then the partitions' (P0, P1, MP); DRROLE the master's state
            VoltTable[] producer = m_host.getClientInterface().invoke(null, "@Statistics", new Object[] { "DRPRODUCER", 0 })
                    .getResults();
            assertTrue(producer[0].advanceRow());
            assertEquals("ACTIVE", producer[0].getString("STATE"));
            assertEquals(3, producer[1].getRowCount());
            VoltTable role = m_host.getClientInterface().invoke(null, "@Statistics", new Object[] { "DRROLE", 0 })
                    .getResults()[0];
            assertTrue(role.advanceRow());
            // Role, state and remote cluster id are joined into one string so a single assert
            // checks all three.
            assertEquals("MASTER ACTIVE 2", role.getString("ROLE") + " " + role.getString("STATE") + " "
                    + role.getLong("REMOTE_CLUSTER_ID"));
            // Deactivating DR for cluster 2 removes the consumer from the partitions; a log pushed
            // afterwards is not counted for it, so P0's TOTALBUFFERS still reads -1.
            dr.getProducer().deactivateDR((byte) 2);
            awaitStat(-1, "DRPRODUCERPARTITION", "REMOTE_CLUSTER_ID", 0);
            dr.pushBinaryLog(0, 1, 1, 1001, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(1));
            awaitStat(-1, "DRPRODUCERPARTITION", "TOTALBUFFERS", 0);
        } finally {
            consumer.close();
        }
    }

    @Test
    void recoversTheQueuesAndConversationAfterARestart() throws Exception {
        int port = freePort();
        DRProducerStarter dr = startHost(StartAction.CREATE, port);
        Consumer consumer = startCursor(port);
        try {
            // Three logs on P0 and an ack of (1,0) leave two buffers queued, which is the state
            // the restart must recover.
            for (int seq = 0; seq < 3; seq++) {
                dr.pushBinaryLog(0, seq, seq, 1000 + seq, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(seq));
            }
            awaitStat(3, "DRPRODUCERPARTITION", "TOTALBUFFERS", 0);
            consumer.m_client.subscribe(0, DRLogSegmentId.makeInitialAckDRId(1), true, false, true, 100, 1 << 20);
            assertNotNull(consumer.m_buffers.poll(10, TimeUnit.SECONDS));
            consumer.m_client.ack(0, DRLogSegmentId.makeDRIdFromComponents(1, 0), 0, 0, 0).get();
            awaitStat(2, "DRPRODUCERPARTITION", "TOTALBUFFERS", 0);
        } finally {
            consumer.close();
        }
        // Shuts the first host down in the middle of the test so its files stay in m_dir for the
        // RECOVER start.
        stop();

        // The producer's overflow directory must hold exactly one .dcf file of three lines.
        File[] dcf = new File(m_dir.toFile(), "dr_overflow").listFiles((d, n) -> n.endsWith(".dcf"));
        assertEquals(1, dcf.length);
        List<String> lines = java.nio.file.Files.readAllLines(dcf[0].toPath());
        assertEquals(3, lines.size());

        // After RECOVER the consumer subscribes without calling startCursor, which the refusal
        // test shows fails without a conversation, so the conversation with cluster 2 came back
        // from disk.
        startHost(StartAction.RECOVER, port);
        Consumer again = new Consumer().connect(port, 2, DRProducerProtocol.PROTOCOL_VERSION);
        try {
            // Subscribing from the acked id (1,0) yields seq 1 and 2, and then nothing more within
            // 200 ms.
            again.m_client.subscribe(0, DRLogSegmentId.makeDRIdFromComponents(1, 0), true, false, true, 100, 1 << 20);
            for (int seq = 1; seq < 3; seq++) {
                InvocationBuffer ib = again.m_buffers.poll(10, TimeUnit.SECONDS);
                assertNotNull(ib);
                assertEquals(DRLogSegmentId.makeDRIdFromComponents(1, seq), ib.endDRId());
            }
            assertNull(again.m_buffers.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            again.close();
        }
    }

    @Test
    void streamsASyncSnapshotThenTheLogsAfterIt() throws Exception {
        int port = freePort();
        DRProducerStarter dr = startHost(StartAction.CREATE, port);
        VoltTable rows = new VoltTable(new VoltTable.ColumnInfo("A", VoltType.INTEGER));
        rows.addRow(1);
        rows.addRow(2);
        // The rows are registered for T on partition 0 through a static call, so finally clears
        // them to keep them out of other tests.
        SnapshotUtil.putTableData("T", 0, rows);
        Consumer consumer = new Consumer().connect(port, 2, DRProducerProtocol.PROTOCOL_VERSION);
        try {
            // requestSnapshot takes the place of startCursor and sets up the conversation for a
            // sync snapshot.
            assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, consumer.m_client.requestSnapshot(2).m_status);
            long initial = DRLogSegmentId.makeInitialAckDRId(1);
            // With the fourth argument true the first buffer is a snapshot sync buffer:
            // @LoadVoltTableSP with the table name as its second parameter and the rows as its
            // third.
            consumer.m_client.subscribe(0, initial, true, true, true, 100, 1 << 20);
            InvocationBuffer snapshot = consumer.m_buffers.poll(10, TimeUnit.SECONDS);
            assertNotNull(snapshot);
            assertTrue(snapshot.isSnapshotSyncBuffer());
            assertEquals("@LoadVoltTableSP", snapshot.invocation().getProcName());
            Object[] params = snapshot.invocation().getParams().toArray();
            assertEquals("T", params[1]);
            assertEquals(rows, params[2]);
            // After this ack, P0's end-of-snapshot buffer arrives without a second subscribe,
            // while P1 and MP (16383) must each subscribe to get theirs.
            consumer.m_client.ack(0, snapshot.endDRId(), 0, 0, 0);
            // every partition ends its snapshot, P1 and the MP one without rows
            for (int pid : new int[] { 0, 1, 16383 }) {
                if (pid != 0) {
                    consumer.m_client.subscribe(pid, initial, true, true, true, 100, 1 << 20);
                }
                InvocationBuffer end = consumer.m_buffers.poll(10, TimeUnit.SECONDS);
                assertNotNull(end);
                assertTrue(end.isEndOfSnapshotBuffer());
                assertEquals(pid, end.partitionId());
            }

            // Once every partition has ended its snapshot, subscribing with the fourth argument
            // false delivers the log pushed after it, end DR id (1,0).
            dr.pushBinaryLog(0, 0, 0, 1000, 0, ExecutionEngine.EventType.NOT_A_EVENT, log(0));
            for (int pid : new int[] { 0, 1, 16383 }) {
                consumer.m_client.subscribe(pid, initial, true, false, true, 100, 1 << 20);
            }
            InvocationBuffer after = consumer.m_buffers.poll(10, TimeUnit.SECONDS);
            assertNotNull(after);
            assertEquals(DRLogSegmentId.makeDRIdFromComponents(1, 0), after.endDRId());
        } finally {
            consumer.close();
            SnapshotUtil.clearTableData();
        }
    }
}
