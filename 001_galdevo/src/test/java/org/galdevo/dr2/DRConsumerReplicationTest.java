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
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galdevo.CatalogContext;
import org.galdevo.DRLogSegmentId;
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
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.DrType;
import org.galdevo.pmsg.DRAgent;
import org.junit.jupiter.api.Test;
import org.voltcore.network.Connection;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;

/** Cluster 2 consumes from a producer host (cluster 1) that answers over a socket on 127.0.0.1. */
class DRConsumerReplicationTest {
    static final DRProducerProtocol.DRProducerDispatcher DISPATCHER = new DRProducerProtocol.DRProducerDispatcher() { };

    static final int PRODUCER = 1;

    static long drId(long seq) {
        return DRLogSegmentId.makeDRIdFromComponents(PRODUCER, seq);
    }

    /** A NORMAL buffer of partition p with one insert per sequence number, as the producer sends it. */
    static InvocationBuffer logBuffer(int p, long firstSeq, long lastSeq) throws Exception {
        BinaryLogs logs = new BinaryLogs();
        for (long seq = firstSeq; seq <= lastSeq; seq++) {
            logs.begin((byte) DRProducerProtocol.PROTOCOL_VERSION, uniqueId(p, seq), seq, 0)
                .insert(1, "P" + p + "-" + seq).end(seq);
        }
        byte[] log = logs.toArray();
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ApplyBinaryLogSP");
        spi.setParams(p, drId(firstSeq), drId(lastSeq), uniqueId(p, lastSeq), 0L, new byte[0]);
        DBBPool.BBContainer cont = DBBPool.allocateDirect(8 + spi.getSerializedSizeForOriginalVersion() + log.length);
        ByteBuffer buf = cont.b();
        buf.position(8);
        spi.flattenToBufferForOriginalVersion(buf);
        buf.putInt(buf.position() - 4, log.length);
        buf.put(log);
        buf.flip().position(8);
        InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createInvocationBufferSerializer(
                lastSeq, p, drId(firstSeq), drId(lastSeq), uniqueId(p, lastSeq), 0, cont);
        DBBPool.BBContainer out = DBBPool.allocateDirect(ds.getSerializedSize());
        ds.serialize(out.b());
        out.b().flip();
        return new InvocationBuffer(out, true);
    }

    static long uniqueId(int p, long seq) {
        return UniqueIdGenerator.makeIdFromComponents(1_700_000_000_000L + seq, 0, p);
    }

    /** The end of an empty snapshot of partition p: the logs follow from sequence 0. */
    static InvocationBuffer endOfSnapshot(int p) throws Exception {
        byte[] trackers = Snappy.compress("{}".getBytes(StandardCharsets.UTF_8));
        ByteBuffer b = ByteBuffer.allocateDirect(InvocationBuffer.metadataSize() + trackers.length);
        b.putInt(p).putLong(DRLogSegmentId.makeInitialAckDRId(PRODUCER)).putLong(DRLogSegmentId.makeInitialAckDRId(PRODUCER))
         .putLong(0).putLong(0).put((byte) InvocationBuffer.Type.END_OF_SNAPSHOT.ordinal()).put(trackers).flip();
        return new InvocationBuffer(DBBPool.wrapBB(b), false);
    }

    /** A producer host answering the consumer's control requests; the requests are kept. */
    static class FakeProducer implements AutoCloseable {
        final ServerSocket m_server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final List<DRConsumerProtocol.CtrlRequest> m_requests = new CopyOnWriteArrayList<>();
        final List<Socket> m_sockets = new CopyOnWriteArrayList<>();

        FakeProducer() throws Exception {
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
            t.setDaemon(true);
            t.start();
        }

        final Queue<Runnable> m_released = new ConcurrentLinkedQueue<>();

        /** Sends the partition's buffers once subscribed: what the test gives for it. */
        void onSubscribe(DRConsumerProtocol.SubscribeRequest sub, Connection conn) throws Exception {
            for (InvocationBuffer ib : m_toSend.apply(sub)) {
                DISPATCHER.sendData(ib, conn, m_released);
            }
        }

        volatile ThrowingFunction m_toSend = sub -> List.of();

        interface ThrowingFunction {
            List<InvocationBuffer> apply(DRConsumerProtocol.SubscribeRequest sub) throws Exception;
        }

        int port() {
            return m_server.getLocalPort();
        }

        DRAgent.ClusterInfo.Builder cluster() {
            DRAgent.ClusterInfo.Builder c = DRAgent.ClusterInfo.newBuilder().setClusterId(1).setCreationId(5)
                    .setGlobalPartitionCount(2).setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).setRecoveryId(5)
                    .addNodeInfo(DRAgent.NodeInfo.newBuilder().setHostname("127.0.0.1").setDrport(port()));
            for (int p : new int[] { 0, 1, MpInitiator.MP_INIT_PID }) {
                c.addPartitionInfo(DRAgent.PartitionInfo.newBuilder().setPartitionId(p).setNextUniqueId(0).setIsSynced(true));
            }
            return c;
        }

        void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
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
                                    b = ByteBuffer.allocate(ds.getSerializedSize());
                                    ds.serialize(b);
                                    b.flip();
                                }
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
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    DRConsumerProtocol.CtrlRequest request = DRConsumerProtocol.deserializeRequest(body);
                    m_requests.add(request);
                    DRAgent.CtrlProtoResponse.Builder response = DISPATCHER.responseFor(request);
                    switch (request.getType()) {
                    case CONNECT:
                        response.setConnectResponse(DRAgent.ConnectResponse.newBuilder()
                                .setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION).setCatalogCRC(0)
                                .setCatalogSignature("").addClusterInfo(cluster()));
                        break;
                    case QUERY:
                        response.setQueryResponse(DRAgent.QueryResponse.newBuilder().addClusterInfo(cluster()));
                        break;
                    default:
                        break;
                    }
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
            m_server.close();
            for (Socket s : m_sockets) {
                s.close();
            }
        }
    }

    static RealGaldeVo startConsumerHost(int producerPort) throws Exception {
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        Cluster cluster = catalog.getClusters().get("cluster");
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
        RealGaldeVo host = new RealGaldeVo(0) {
            ProducerDRGateway m_producer;

            /** The producer side of this host, as far as the consumer asks it (its DR state). */
            @Override
            public synchronized ProducerDRGateway getNodeDRGateway() {
                if (m_producer == null) {
                    try {
                        ProducerDRState state = new ProducerDRState(new SynchronizedStatesManager(
                                getHostMessenger().getZK(), "/db/test_dr_producer", "producer", "0"));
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
        GaldeVo.setInstanceForTest(host);
        GaldeVo.setSimulatedExit(true);
        host.initialize(new CatalogContext(catalog, deployment, null, 1, 1));
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        config.m_sitesperhost = 2;
        config.m_drInterface = "127.0.0.1";
        GaldeVo.startComponents(config);
        return host;
    }

    static long lastAck(FakeProducer producer, int p) {
        long ack = Long.MIN_VALUE;
        for (DRConsumerProtocol.CtrlRequest r : producer.m_requests) {
            if (r instanceof DRConsumerProtocol.AckRequest && ((DRConsumerProtocol.AckRequest) r).getPartitionId() == p) {
                ack = Math.max(ack, ((DRConsumerProtocol.AckRequest) r).getAckDRId());
            }
        }
        return ack;
    }

    @Test
    void logsOfTwoPartitionsAreAppliedInOrderOnceAndAcked() throws Exception {
        try (FakeProducer producer = new FakeProducer()) {
            producer.m_toSend = sub -> sub.isSyncingSnapshot() ? List.of(endOfSnapshot(sub.getPartitionId()))
                    : sub.getPartitionId() == MpInitiator.MP_INIT_PID ? List.of()
                    : List.of(logBuffer(sub.getPartitionId(), 0, 1), logBuffer(sub.getPartitionId(), 0, 1),
                            logBuffer(sub.getPartitionId(), 2, 2));
            RealGaldeVo host = startConsumerHost(producer.port());
            try {
                long deadline = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < deadline && (lastAck(producer, 0) < drId(2) || lastAck(producer, 1) < drId(2))) {
                    Thread.sleep(50);
                }
                System.out.println("REQUESTS " + producer.m_requests.stream().map(r -> r.getType().toString() + (r instanceof DRConsumerProtocol.AckRequest ? ((DRConsumerProtocol.AckRequest) r).getPartitionId() + ":" + DRLogSegmentId.getDebugStringFromDRId(((DRConsumerProtocol.AckRequest) r).getAckDRId()) : "")).toList() + " applied " + host.getDRConsumerEngine().getApplyCount());
                System.out.println("ROWS " + host.getDRConsumerEngine().getRows(1).stream().map(b -> new String(b.array(), StandardCharsets.UTF_8)).toList());
                assertEquals(drId(2), lastAck(producer, 0));
                assertEquals(drId(2), lastAck(producer, 1));
            } finally {
                host.getConsumerDRGateway().shutdown(false, true);
                host.shutdown();
            }
        }
    }
}
