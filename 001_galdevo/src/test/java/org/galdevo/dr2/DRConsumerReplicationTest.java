/*
 * Runs a real consumer host (cluster 2) against a fake producer (cluster 1) that answers the DR
 * control protocol over a loopback socket. The tests check that logs are applied once, in order
 * and acked, that they appear in statistics, that pause and resume lose nothing, that a
 * multi-partition transaction waits for all its parts, that a catalog update resizes buffer limits
 * and that a local drop ends the conversation. The tests share s_host, s_producer and s_logs and
 * run in @Order, each building on the state the one before leaves, so the drop must stay last.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRRoleStats;
import org.galdevo.GaldeVo;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.voltcore.memory.DBBPool;
import org.xerial.snappy.Snappy;
import org.galdevo.ProducerDRGateway;
import org.voltcore.zk.SynchronizedStatesManager;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ConsumerLimitType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.DrType;
import org.galdevo.pmsg.DRAgent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.voltcore.network.Connection;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;

/** Cluster 2 consumes from a producer host (cluster 1) that answers over a socket on 127.0.0.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DRConsumerReplicationTest {
    /**
     * The producer-side dispatcher with no overrides, shared by every fake connection. It builds
     * the responses and frames the data buffers sent to the consumer.
     */
    static final DRProducerProtocol.DRProducerDispatcher DISPATCHER = new DRProducerProtocol.DRProducerDispatcher() { };

    /**
     * The producer's cluster id. It matches setClusterId(1) in cluster() and the byte passed to
     * pause, resume and getDispatcher.
     */
    static final int PRODUCER = 1;

    /**
     * Every DR id in these tests belongs to cluster 1, so acks and subscription points can be
     * compared with drId(seq).
     */
    static long drId(long seq) {
        return DRLogSegmentId.makeDRIdFromComponents(PRODUCER, seq);
    }

    /** A NORMAL buffer of partition p with one insert per sequence number, as the producer sends it. */
    static InvocationBuffer logBuffer(int p, long firstSeq, long lastSeq) throws Exception {
        // Each sequence number from firstSeq to lastSeq inclusive becomes one transaction
        // inserting "P<p>-<seq>" into table 1. For example, logBuffer(0, 0, 1) carries P0-0 and
        // P0-1, and its SP unique id is uniqueId(0, 1).
        BinaryLogs logs = new BinaryLogs();
        for (long seq = firstSeq; seq <= lastSeq; seq++) {
            logs.begin((byte) DRProducerProtocol.PROTOCOL_VERSION, uniqueId(p, seq), seq, 0)
                .insert(1, "P" + p + "-" + seq).end(seq);
        }
        return buffer(p, firstSeq, lastSeq, uniqueId(p, lastSeq), 0, logs.toArray());
    }

    /** A NORMAL buffer (as sent) of the log, with the invocation the producer's gateway writes before it. */
    static InvocationBuffer buffer(int p, long firstSeq, long lastSeq, long sp, long mp, byte[] log) throws Exception {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ApplyBinaryLogSP");
        spi.setParams(p, drId(firstSeq), drId(lastSeq), sp, mp, new byte[0]);
        // Reserves 8 bytes ahead of the invocation; the flip below moves the start past them, so
        // the serializer receives the invocation and log without that prefix.
        DBBPool.BBContainer cont = DBBPool.allocateDirect(8 + spi.getSerializedSizeForOriginalVersion() + log.length);
        ByteBuffer buf = cont.b();
        buf.position(8);
        spi.flattenToBufferForOriginalVersion(buf);
        // The invocation's last parameter was written as an empty byte array. Overwriting the last
        // four bytes written with the log's length, then appending the log, makes the log that
        // parameter's content.
        buf.putInt(buf.position() - 4, log.length);
        buf.put(log);
        buf.flip().position(8);
        // Wraps the invocation in the buffer metadata: partition, first and last DR ids, and SP
        // and MP unique ids.
        InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createInvocationBufferSerializer(
                lastSeq, p, drId(firstSeq), drId(lastSeq), sp, mp, cont);
        DBBPool.BBContainer out = DBBPool.allocateDirect(ds.getSerializedSize());
        ds.serialize(out.b());
        out.b().flip();
        return new InvocationBuffer(out, true);
    }

    /** A buffer of partition p (16383: the producer's MP stream) with one part of the multi-partition transaction. */
    static InvocationBuffer mpBuffer(int p, long seq, long mpUniqueId) throws Exception {
        // A single transaction carrying the shared MP unique id with an SP unique id of 0. It
        // inserts "MP-<p>", so each part's row shows which stream carried it.
        byte[] log = new BinaryLogs().begin((byte) DRProducerProtocol.PROTOCOL_VERSION, mpUniqueId, seq, 0)
                .insert(1, "MP-" + p).end(seq).toArray();
        return buffer(p, seq, seq, 0, mpUniqueId, log);
    }

    static long uniqueId(int p, long seq) {
        // The time component is 1_700_000_000_000 plus seq, with counter 0 and partition p. The
        // statistics test expects (1_700_000_000_000 + 2) * 1000 as the last applied timestamp for
        // sequence 2.
        return UniqueIdGenerator.makeIdFromComponents(1_700_000_000_000L + seq, 0, p);
    }

    /** The end of an empty snapshot of partition p: the logs follow from sequence 0. */
    static InvocationBuffer endOfSnapshot(int p) throws Exception {
        // The trackers section is an empty JSON object, compressed with Snappy.
        byte[] trackers = Snappy.compress("{}".getBytes(StandardCharsets.UTF_8));
        ByteBuffer b = ByteBuffer.allocateDirect(InvocationBuffer.metadataSize() + trackers.length);
        // The fields follow the order writeMetadata uses: partition, start and end DR ids (both
        // the initial ack id), SP and MP unique ids (both 0), then the type. The compressed
        // trackers come after them.
        b.putInt(p).putLong(DRLogSegmentId.makeInitialAckDRId(PRODUCER)).putLong(DRLogSegmentId.makeInitialAckDRId(PRODUCER))
         .putLong(0).putLong(0).put((byte) InvocationBuffer.Type.END_OF_SNAPSHOT.ordinal()).put(trackers).flip();
        return new InvocationBuffer(DBBPool.wrapBB(b), false);
    }

    /** A producer host answering the consumer's control requests; the requests are kept. */
    static class FakeProducer implements AutoCloseable {
        /**
         * Binds an ephemeral port on loopback only; port() reports the chosen port to the
         * consumer's configuration.
         */
        final ServerSocket m_server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        /**
         * Every decoded control request, in arrival order across all connections. Tests read it
         * through lastAck and by request type.
         */
        final List<DRConsumerProtocol.CtrlRequest> m_requests = new CopyOnWriteArrayList<>();
        final List<Socket> m_sockets = new CopyOnWriteArrayList<>();

        FakeProducer() throws Exception {
            // Accepts connections until close() closes the server socket, which makes accept throw
            // and ends the loop. Each connection is served on its own thread.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = m_server.accept();
                        m_sockets.add(s);
                        new Thread(() -> serve(s), "fake producer connection").start();
                    }
                } catch (Exception e) {
                    // closed
                }
            }, "fake producer");
            // A daemon thread, so a test that forgets to close the producer does not keep the JVM
            // alive.
            t.setDaemon(true);
            t.start();
        }

        final Queue<Runnable> m_released = new ConcurrentLinkedQueue<>();

        /** Sends the partition's buffers once subscribed: what the test gives for it. */
        void onSubscribe(DRConsumerProtocol.SubscribeRequest sub, Connection conn) throws Exception {
            // The connection is recorded before any data goes out, so later push calls for this
            // partition use the same socket.
            m_subscribed.put(sub.getPartitionId(), conn);
            for (InvocationBuffer ib : m_toSend.apply(sub)) {
                DISPATCHER.sendData(ib, conn, m_released);
            }
        }

        /** The producer's catalog, as its DR catalog commands. */
        volatile String m_catalogCommands = "";
        final Map<Integer, Connection> m_subscribed = new ConcurrentHashMap<>();

        /** Sends a buffer to the connection the partition is subscribed on. */
        void push(int p, InvocationBuffer ib) {
            // Only valid once partition p has subscribed; the map has no connection for it before
            // that.
            DISPATCHER.sendData(ib, m_subscribed.get(p), m_released);
        }

        /**
         * By default a subscription gets nothing. Tests replace this function before the consumer
         * connects.
         */
        volatile ThrowingFunction m_toSend = sub -> List.of();

        /**
         * Allows subscription handlers to call the buffer builders, which throw checked
         * exceptions.
         */
        interface ThrowingFunction {
            List<InvocationBuffer> apply(DRConsumerProtocol.SubscribeRequest sub) throws Exception;
        }

        int port() {
            return m_server.getLocalPort();
        }

        DRAgent.ClusterInfo.Builder cluster() {
            // Creation id 5 is what the statistics test expects, scaled by 1000, as
            // REMOTE_CREATION_TIMESTAMP. The single node points the consumer back at this socket.
            DRAgent.ClusterInfo.Builder c = DRAgent.ClusterInfo.newBuilder().setClusterId(1).setCreationId(5)
                    .setGlobalPartitionCount(2).setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).setRecoveryId(5)
                    .addNodeInfo(DRAgent.NodeInfo.newBuilder().setHostname("127.0.0.1").setDrport(port()));
            // Reports partitions 0, 1 and the MP partition, all synced with next unique id 0;
            // these are the three producer partitions the catalog update test divides the buffer
            // limit over.
            for (int p : new int[] { 0, 1, MpInitiator.MP_INIT_PID }) {
                c.addPartitionInfo(DRAgent.PartitionInfo.newBuilder().setPartitionId(p).setNextUniqueId(0).setIsSynced(true));
            }
            return c;
        }

        void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // A proxy connection that is its own write stream. Each enqueued buffer or
                // deferred serialization is written straight to the socket, back pressure is
                // always false, and any other method throws so an unexpected call fails visibly.
                Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { Connection.class, WriteStream.class }, (proxy, m, args) -> {
                            switch (m.getName()) {
                            case "writeStream": return proxy;
                            case "enqueue": {
                                ByteBuffer b;
                                if (args[0] instanceof ByteBuffer) {
                                    b = (ByteBuffer) args[0];
                                } else {
                                    DeferredSerialization ds = (DeferredSerialization) args[0];
                                    // A heap buffer is needed because the bytes are written
                                    // through b.array().
                                    b = ByteBuffer.allocate(ds.getSerializedSize());
                                    ds.serialize(b);
                                    b.flip();
                                }
                                // Replies from this thread and push calls from the test thread
                                // share one output stream, so each write is synchronized on it to
                                // keep frames from interleaving.
                                synchronized (out) {
                                    out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
                                    out.flush();
                                }
                                return null;
                            }
                            case "hadBackPressure": return false;
                            default: throw new UnsupportedOperationException(m.getName());
                            }
                        });
                while (true) {
                    // Each request is framed as a 4-byte length followed by its body. readInt
                    // throws once the socket closes, which ends this loop.
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    DRConsumerProtocol.CtrlRequest request = DRConsumerProtocol.deserializeRequest(body);
                    m_requests.add(request);
                    // The base response carries what the dispatcher derives from the request.
                    // CONNECT adds protocol version, catalog CRC 0, the catalog signature and
                    // cluster info; QUERY adds cluster info; other types get only the SUCCESS
                    // status.
                    DRAgent.CtrlProtoResponse.Builder response = DISPATCHER.responseFor(request);
                    switch (request.getType()) {
                    case CONNECT:
                        response.setConnectResponse(DRAgent.ConnectResponse.newBuilder()
                                .setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).setCatalogCRC(0)
                                .setCatalogSignature(m_catalogCommands).addClusterInfo(cluster()));
                        break;
                    case QUERY:
                        response.setQueryResponse(DRAgent.QueryResponse.newBuilder().addClusterInfo(cluster()));
                        break;
                    default:
                        break;
                    }
                    // The reply is sent before onSubscribe, so the consumer sees its subscription
                    // accepted before the first data buffer arrives.
                    DISPATCHER.reply(response, DRConsumerProtocol.ResponseStatus.SUCCESS, conn,
                            DRProducerProtocol.PROTOCOL_VERSION);
                    if (request instanceof DRConsumerProtocol.SubscribeRequest) {
                        DRConsumerProtocol.SubscribeRequest sub = (DRConsumerProtocol.SubscribeRequest) request;
                        onSubscribe(sub, conn);
                    }
                }
            } catch (Exception e) {
                // connection closed
            }
        }

        @Override
        public void close() throws Exception {
            // Closing the server ends the accept loop; closing each socket ends its serve loop.
            m_server.close();
            for (Socket s : m_sockets) {
                s.close();
            }
        }
    }

    static RealGaldeVo startConsumerHost(int producerPort) throws Exception {
        return startConsumerHost(producerPort, "");
    }

    /** Cluster 2's host, its catalog with the extra commands, consuming from the producer at the port. */
    static RealGaldeVo startConsumerHost(int producerPort, String catalogCommands) throws Exception {
        // Extra commands are appended after the database command, so they must start with a
        // newline, as the refusal test's TABLE does.
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database" + catalogCommands);
        Cluster cluster = catalog.getClusters().get("cluster");
        // The cluster's replica settings and the deployment's DR section both name id 2 and the
        // REPLICA role. They point one enabled connection at the fake producer's loopback port.
        cluster.setDrclusterid(2);
        cluster.setDrconsumerenabled(true);
        cluster.setDrrole(DrRoleType.REPLICA.value());
        DeploymentType deployment = new DeploymentType();
        DrType dr = new DrType();
        dr.setId(2);
        dr.setRole(DrRoleType.REPLICA);
        DrType.Connection connection = new DrType.Connection();
        connection.setSource("127.0.0.1:" + producerPort);
        connection.setEnabled(true);
        dr.setConnection(connection);
        deployment.setDr(dr);
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_sitesperhost = 2;
        config.m_drInterface = "127.0.0.1";
        // The host answers getConfig with this configuration and builds a minimal producer gateway
        // on first request.
        RealGaldeVo host = new RealGaldeVo(0) {
            ProducerDRGateway m_producer;

            @Override
            public GaldeVo.Configuration getConfig() {
                return config;
            }

            /** The producer side of this host, as far as the consumer asks it (its DR state). */
            @Override
            public synchronized ProducerDRGateway getNodeDRGateway() {
                // Created lazily under the method's lock, because ZooKeeper is only reachable
                // through the host messenger once the host is running.
                if (m_producer == null) {
                    try {
                        ProducerDRState state = new ProducerDRState(new SynchronizedStatesManager(
                                getHostMessenger().getZK(), "/db/test_dr_producer", "producer", "0"));
                        // The proxy returns the ZooKeeper-backed producer state for
                        // getProducerDRState and null for every other method.
                        m_producer = (ProducerDRGateway) Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[] { ProducerDRGateway.class }, (proxy, m, args) ->
                                        m.getName().equals("getProducerDRState") ? state : null);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return m_producer;
            }
        };
        // The instance is registered before initialize, then components are started with the same
        // configuration the overridden getConfig returns.
        GaldeVo.setInstanceForTest(host);
        GaldeVo.setSimulatedExit(true);
        host.initialize(new CatalogContext(catalog, deployment, null, 1, 1));
        GaldeVo.startComponents(config);
        return host;
    }

    static long lastAck(FakeProducer producer, int p) {
        // Long.MIN_VALUE means no ack yet, so any comparison with drId(seq) fails until the first
        // ack arrives. Otherwise the result is the highest ack DR id seen for partition p.
        long ack = Long.MIN_VALUE;
        for (DRConsumerProtocol.CtrlRequest r : producer.m_requests) {
            if (r instanceof DRConsumerProtocol.AckRequest && ((DRConsumerProtocol.AckRequest) r).getPartitionId() == p) {
                ack = Math.max(ack, ((DRConsumerProtocol.AckRequest) r).getAckDRId());
            }
        }
        return ack;
    }

    static FakeProducer s_producer;
    static RealGaldeVo s_host;
    /** Per partition, the (first, last) sequence numbers of the buffers the producer holds. */
    static final Map<Integer, List<long[]>> s_logs = new ConcurrentHashMap<>();

    /** The producer starts from an empty snapshot, then sends its logs after the acked DR id (0-1 twice: a resend). */
    @BeforeAll
    static void replicate() throws Exception {
        for (int p = 0; p < 2; p++) {
            // Partitions 0 and 1 each hold 0-1, a resend of 0-1, then 2-2. The consumer should
            // apply two buffers per partition.
            s_logs.put(p, new CopyOnWriteArrayList<>(List.of(new long[] { 0, 1 }, new long[] { 0, 1 }, new long[] { 2, 2 })));
        }
        s_producer = new FakeProducer();
        s_producer.m_toSend = sub -> {
            // A snapshot subscription gets only the empty end of snapshot. A log subscription gets
            // every buffer whose last DR id is above the acked one; after an ack of drId(1), for
            // example, only 2-2 is sent.
            if (sub.isSyncingSnapshot()) {
                return List.of(endOfSnapshot(sub.getPartitionId()));
            }
            List<InvocationBuffer> buffers = new ArrayList<>();
            for (long[] seqs : s_logs.getOrDefault(sub.getPartitionId(), List.of())) {
                if (drId(seqs[1]) > sub.getAckedDRId()) {
                    buffers.add(logBuffer(sub.getPartitionId(), seqs[0], seqs[1]));
                }
            }
            return buffers;
        };
        s_host = startConsumerHost(s_producer.port());
        // Both partitions must ack sequence 2 before any test runs. awaitAcks gives up silently
        // after 10 s and leaves the failure to the test assertions.
        awaitAcks(2);
    }

    static void awaitAcks(long seq) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline
                && (lastAck(s_producer, 0) < drId(seq) || lastAck(s_producer, 1) < drId(seq))) {
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Order matters: the consumer gateway, then the host, then the producer, and finally
        // simulated exit is switched back off for later test classes.
        s_host.getConsumerDRGateway().shutdown(false, true);
        s_host.shutdown();
        s_producer.close();
        GaldeVo.setSimulatedExit(false);
    }

    static List<String> rows(int p) {
        List<String> rows = new ArrayList<>();
        // Reads every row of table 1 from the consumer engine. A negative p keeps them all;
        // otherwise only rows prefixed "P<p>-" remain, so rows(0) keeps P0-2 but drops P1-2 and
        // MP-0.
        for (ByteBuffer b : s_host.getDRConsumerEngine().getRows(1)) {
            String row = new String(b.array(), StandardCharsets.UTF_8);
            if (p < 0 || row.startsWith("P" + p + "-")) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    @Order(1)
    void logsOfTwoPartitionsAreAppliedInOrderOnceAndAcked() {
        // The order of each list shows the apply order within that partition.
        assertEquals(List.of("P0-0", "P0-1", "P0-2"), rows(0));
        assertEquals(List.of("P1-0", "P1-1", "P1-2"), rows(1));
        assertEquals(drId(2), lastAck(s_producer, 0));
        assertEquals(drId(2), lastAck(s_producer, 1));
        // The resend of 0-1 was filtered before it reached the engine.
        assertEquals(4, s_host.getDRConsumerEngine().getApplyCount());
    }

    static VoltTable stats(String selector) throws Exception {
        // Runs @Statistics through the internal connection, waits for the response, requires
        // SUCCESS and returns the first table.
        SyncCallback cb = new SyncCallback();
        ClientInterface ci = s_host.getClientInterface();
        assertTrue(ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), false, -1, cb,
                "@Statistics", selector, 0));
        cb.waitForResponse();
        assertEquals(ClientResponse.SUCCESS, cb.getResponse().getStatus());
        return cb.getResponse().getResults()[0];
    }

    @Test
    @Order(2)
    void statisticsShowTheProducerAndTheAppliedStreams() throws Exception {
        VoltTable node = stats("DRCONSUMERNODE");
        assertTrue(node.advanceRow());
        assertEquals(2, node.getLong("CLUSTER_ID"));
        assertEquals(1, node.getLong("REMOTE_CLUSTER_ID"));
        assertEquals("RECEIVE", node.getString("STATE"));
        // the producer's creation id (ms) in microseconds
        assertEquals(5 * 1000, node.getLong("REMOTE_CREATION_TIMESTAMP"));

        VoltTable partitions = stats("DRCONSUMERPARTITION");
        int rows = 0;
        while (partitions.advanceRow()) {
            rows++;
            assertEquals(1, partitions.getLong("REMOTE_CLUSTER_ID"));
            // The MP partition is skipped because no multi-partition transaction has been sent
            // before this test runs.
            if (partitions.getLong("PARTITION_ID") != MpInitiator.MP_INIT_PID) {
                // the time (in microseconds) of the last applied transaction's unique id, sequence 2
                assertEquals((1_700_000_000_000L + 2) * 1000, partitions.getLong("LAST_APPLIED_TIMESTAMP"));
            }
        }
        // At least the rows for partitions 0 and 1.
        assertTrue(rows >= 2);
        // DRCONSUMER answers the node's table, then the partitions'
        VoltTable[] consumer = s_host.getClientInterface().invoke(null, "@Statistics", new Object[] { "DRCONSUMER", 0 })
                .getResults();
        assertEquals(List.of(1, rows), List.of(consumer[0].getRowCount(), consumer[1].getRowCount()));

        VoltTable cluster = stats("DRCONSUMERCLUSTER");
        assertTrue(cluster.advanceRow());
        assertEquals(1, cluster.getLong("REMOTE_CLUSTER_ID"));
        assertEquals("RECEIVE", cluster.getString("STATE"));
    }

    @Test
    @Order(3)
    void pauseStopsApplyingAndResumeContinuesWithoutLoss() throws Exception {
        s_host.getConsumerDRGateway().pauseConsumerDispatcher((byte) PRODUCER);
        // the pause is applied on the gateway's executor
        DRConsumerDispatcher dispatcher = ((ConsumerDRGatewayImpl) s_host.getConsumerDRGateway()).getDispatcher((byte) PRODUCER);
        long paused = System.currentTimeMillis() + 10000;
        while (!dispatcher.isPaused() && System.currentTimeMillis() < paused) {
            Thread.sleep(10);
        }
        // Each sequence 3 is added to s_logs so a resubscription would resend it, and pushed on
        // the current connection.
        for (int p = 0; p < 2; p++) {
            s_logs.get(p).add(new long[] { 3, 3 });
            s_producer.push(p, logBuffer(p, 3, 3));
        }
        // A fixed wait, so this only shows that nothing was applied or acked during these 300 ms.
        Thread.sleep(300);
        assertEquals(List.of("P0-0", "P0-1", "P0-2"), rows(0));
        assertEquals(drId(2), lastAck(s_producer, 0));

        s_host.getConsumerDRGateway().resumeConsumerDispatcher((byte) PRODUCER);
        // After resuming, the held sequence 3 is applied on both partitions with nothing missing.
        awaitAcks(3);
        assertEquals(List.of("P0-0", "P0-1", "P0-2", "P0-3"), rows(0));
        assertEquals(List.of("P1-0", "P1-1", "P1-2", "P1-3"), rows(1));
    }

    @Test
    @Order(4)
    void multiPartitionTransactionIsAppliedOnceAfterAllItsParts() throws Exception {
        // The MP unique id carries the MP partition id and a time 100 ms after the
        // single-partition transactions.
        long mp = UniqueIdGenerator.makeIdFromComponents(1_700_000_000_100L, 0, MpInitiator.MP_INIT_PID);
        s_producer.push(0, mpBuffer(0, 4, mp));
        Thread.sleep(200);
        // one part of three: nothing is applied yet
        assertEquals(0, s_host.getDRConsumerEngine().getMpApplyCount());
        s_producer.push(1, mpBuffer(1, 4, mp));
        // The MP stream's part is sequence 0, the first on that stream; the parts from partitions
        // 0 and 1 follow their sequence 3.
        s_producer.push(MpInitiator.MP_INIT_PID, mpBuffer(MpInitiator.MP_INIT_PID, 0, mp));
        long until = System.currentTimeMillis() + 10000;
        while (s_host.getDRConsumerEngine().getMpApplyCount() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(1, s_host.getDRConsumerEngine().getMpApplyCount());
        // Each of the three parts contributed its row, and sorting makes the check independent of
        // the order in which the parts were applied.
        assertEquals(List.of("MP-0", "MP-1", "MP-16383"), rows(-1).stream().filter(r -> r.startsWith("MP-")).sorted().toList());
    }

    @Test
    @Order(5)
    void catalogUpdateAppliesNewConsumerLimitsToTheRunningDispatcher() throws Exception {
        ConsumerLimitType limit = new ConsumerLimitType();
        limit.setMaxbuffers(1536);
        CatalogContext context = s_host.getCatalogContext();
        // The limit is set on the live deployment and passed to the gateway through an updated
        // catalog context.
        context.getDeployment().getDr().setConsumerlimit(limit);
        s_host.getConsumerDRGateway().updateCatalog(context.update(context.catalog, context.getDeployment(), null), null, (byte) -1);
        DRConsumerDispatcher dispatcher = ((ConsumerDRGatewayImpl) s_host.getConsumerDRGateway()).getDispatcher((byte) PRODUCER);
        long until = System.currentTimeMillis() + 10000;
        // Polls because the new limit reaches the running dispatcher asynchronously.
        while (dispatcher.getPerPartitionConsumerBufferMax() != 512 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // 1536 buffers over the three producer partitions this host leads (0, 1 and MP)
        assertEquals(512, dispatcher.getPerPartitionConsumerBufferMax());
        assertTrue(dispatcher.usePermits());
    }

    @Test
    @Order(6)
    void dropLocalEndsTheConversation() throws Exception {
        assertTrue(s_host.getConsumerDRGateway().isSafeForDropLocal());
        // Must run last: the drop ends the conversation that every earlier test relies on.
        s_host.getConsumerDRGateway().dropLocal();
        long until = System.currentTimeMillis() + 10000;
        while (s_host.getConsumerDRGateway().getStates().containsKey((byte) PRODUCER) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // no conversation is left: the consumer waits for a producer again
        assertEquals(Map.of((byte) -1, DRRoleStats.State.PENDING), s_host.getConsumerDRGateway().getStates());
        assertTrue(s_host.getHostMessenger().getZK().exists("/db/dr_replica_drop_barrier/cluster1", false) != null);
    }
}
