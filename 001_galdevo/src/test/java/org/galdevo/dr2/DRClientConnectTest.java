/*
 * Runs a real DR client handshake over a VoltNetworkPool on the loopback interface. A
 * ServerSocketChannel accepts one connection and registers it on the pool with a fake Producer.
 * The Producer answers CONNECT with a capped protocol version, catalog CRC 7 and a cluster with
 * creation id 1234, then sends one invocation buffer. DRClient.create connects through the same
 * pool, and its response handler runs tasks on a single-thread executor and offers received
 * buffers to a queue. The second test has the producer refuse, and expects create to throw and
 * every connection on the pool to close.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.voltcore.memory.DBBPool;
import org.voltcore.network.CipherExecutor;
import org.voltcore.network.Connection;
import org.voltcore.network.QueueMonitor;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.network.VoltProtocolHandler;
import org.galdevo.GaldeVo;
import org.galdevo.ProducerDRGateway;
import org.galdevo.RealGaldeVo;
import org.galdevo.pmsg.DRAgent;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;

/** The consumer's client connects to a producer over the network pool, on 127.0.0.1. */
class DRClientConnectTest {

    /** A producer that answers CONNECT and then sends one buffer. */
    static class Producer extends VoltProtocolHandler {
        /**
         * An anonymous subclass that keeps the dispatcher's defaults; it builds and sends the
         * replies.
         */
        final DRProducerProtocol.DRProducerDispatcher m_dispatcher = new DRProducerProtocol.DRProducerDispatcher() { };
        /** The status CONNECT is answered with; past a refusal nothing is sent. */
        DRConsumerProtocol.ResponseStatus m_status = DRConsumerProtocol.ResponseStatus.SUCCESS;

        /**
         * Reads are unbounded, and the backpressure and monitor hooks do nothing.
         */
        @Override public int getMaxRead() { return Integer.MAX_VALUE; }
        @Override public Runnable onBackPressure() { return null; }
        @Override public Runnable offBackPressure() { return null; }
        @Override public QueueMonitor writestreamMonitor() { return null; }

        @Override
        public void handleMessage(ByteBuffer message, Connection c) {
            try {
                // Every incoming message is cast to a ConnectRequest, since the client sends
                // CONNECT first; anything else would fail the cast and be rethrown as a
                // RuntimeException.
                DRConsumerProtocol.ConnectRequest connect =
                        (DRConsumerProtocol.ConnectRequest) DRConsumerProtocol.deserializeRequest(message.array());
                DRAgent.CtrlProtoResponse.Builder responseb = m_dispatcher.responseFor(connect);
                responseb.setConnectResponse(DRAgent.ConnectResponse.newBuilder()
                        .setProtocolVersion(Math.min(connect.getProtocolVersion(), 9)).setCatalogCRC(7).setCatalogSignature("")
                        .addClusterInfo(DRAgent.ClusterInfo.newBuilder().setClusterId(1).setCreationId(1234)));
                // The reply is encoded for the version the client asked for.
                m_dispatcher.reply(responseb, m_status, c, connect.getProtocolVersion());
                if (m_status != DRConsumerProtocol.ResponseStatus.SUCCESS) {
                    return;
                }
                // The persisted test buffer is locked before sending; the client later sees it
                // ending at drId(6).
                InvocationBuffer ib = new InvocationBuffer(InvocationBufferTruncatorTest.persisted(), true);
                ib.lock();
                m_dispatcher.sendData(ib, c, new ArrayBlockingQueue<>(1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Synchronous and asynchronous tasks share the one executor, received buffers go to the given
     * consumer, and connection-loss and disconnect callbacks do nothing.
     */
    private static AbstractDRClient.DRClientResponseHandler handler(ExecutorService es, Consumer<InvocationBuffer> offer) {
        return new AbstractDRClient.DRClientResponseHandler() {
            @Override public void offer(InvocationBuffer ib) { offer.accept(ib); }
            @Override public Future<?> submitTask(AbstractDRClient.DRClientResponseTask task) { return es.submit(task); }
            @Override public Future<?> submitAsyncTask(AbstractDRClient.DRClientResponseTask task) { return es.submit(task); }
            @Override public void addListener(ListenableFuture<?> fut, AbstractDRClient.DRClientResponseTask task) { fut.addListener(task, es); }
            @Override public void connectionLost(String hostname, Long instance) { }
            @Override public void disconnectClient(String reason) { }
        };
    }

    /** Listens on a free local port, where the producer takes the first connection; answers the port. */
    private static int acceptProducer(ServerSocketChannel server, VoltNetworkPool network, Producer producer,
            ExecutorService es) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        // accept blocks, so it runs on the executor. After the first connection the task ends,
        // which frees the single thread for the client's response tasks.
        es.submit(() -> {
            SocketChannel socket = server.accept();
            network.registerChannel(socket, producer, CipherExecutor.SERVER, null, System::currentTimeMillis);
            return null;
        });
        return ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    @Test
    void connectsAgreesOnTheVersionAndReceivesABuffer() throws Exception {
        // Code that reads GaldeVo.instance() finds a host; the finally block resets it to null.
        GaldeVo.setInstanceForTest(new RealGaldeVo(0));
        DRConsumerDispatcher dispatcher = new DRConsumerDispatcher(new ProducerDRGateway.MeshMemberInfo((byte) 1, 1234L,
                new ArrayList<>()), new DRConsumerComponentFactory.DRConsumerComponentFactoryImpl(), 2, null, null, null,
                new HashMap<>(), new HashSet<>(), false, null, null);
        DRConsumerStats stats = new DRConsumerStats(dispatcher);
        // Holds up to four buffers, though only one is expected.
        BlockingQueue<InvocationBuffer> received = new ArrayBlockingQueue<>(4);
        ExecutorService es = Executors.newSingleThreadExecutor();
        AbstractDRClient.DRClientResponseHandler handler = handler(es, received::add);
        VoltNetworkPool network = new VoltNetworkPool(1, 1, "test", null);
        network.start();
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            int port = acceptProducer(server, network, new Producer(), es);
            DrClientResult result = DRClient.create(network, "127.0.0.1", port, null, false, 2, 5678L, 9L,
                    DRProducerProtocol.PROTOCOL_VERSION, stats, null, null, 0, handler);

            assertEquals(9, result.m_client.getAgreedProtocolVersion());
            assertEquals(7L, result.m_catalogCrc);
            assertEquals(1234L, result.m_client.getActualProducerClusterInfo().getCreationId());
            // the producer's creation id is kept for the statistics (REMOTE_CREATION_TIMESTAMP)
            assertEquals(1234L, stats.getProducerCreationId((byte) 1));
            // Waits up to 10 seconds; on a timeout ib is null and the next line fails the test.
            InvocationBuffer ib = received.poll(10, TimeUnit.SECONDS);
            assertEquals(InvocationBufferTruncatorTest.drId(6), ib.endDRId());
            // The source host is the address and port the client connected to.
            assertEquals("127.0.0.1:" + port, ib.sourceHost());
            result.m_client.close();
        } finally {
            // Stats are deregistered and the instance cleared before the pool and executor stop,
            // so the next test starts without them.
            stats.deregister();
            GaldeVo.setInstanceForTest(null);
            network.shutdown();
            es.shutdownNow();
        }
    }

    @Test
    void refusedConnectClosesTheClientsConnection() throws Exception {
        Producer producer = new Producer();
        // After sending the refusal, the producer returns without sending any data.
        producer.m_status = DRConsumerProtocol.ResponseStatus.FAILURE;
        ExecutorService es = Executors.newSingleThreadExecutor();
        AbstractDRClient.DRClientResponseHandler handler = handler(es, ib -> { });
        VoltNetworkPool network = new VoltNetworkPool(1, 1, "test", null);
        network.start();
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            int port = acceptProducer(server, network, producer, es);
            assertThrows(DRConsumerException.class, () -> DRClient.create(network, "127.0.0.1", port, null, false, 2,
                    5678L, 9L, DRProducerProtocol.PROTOCOL_VERSION, null, null, null, 0, handler));

            // the client's connection is closed, so the producer sees the hang-up and closes its side too
            long until = System.currentTimeMillis() + 10000;
            // Closing happens asynchronously, so the loop polls every 20 ms for up to 10 seconds
            // until the pool, which carries both ends, holds no connections.
            while (!network.getConnections().isEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            assertEquals(Set.of(), network.getConnections());
        } finally {
            network.shutdown();
            es.shutdownNow();
        }
    }
}
