/*
 * Checks the DR wire messages without a socket: Frames builds a proxy Connection whose write
 * stream keeps every enqueued frame. DeferredSerialization objects are serialized into plain
 * buffers as they are enqueued. Each test writes a message through DRConsumerProtocol or the
 * producer dispatcher's default methods, strips the 4-byte length prefix, and decodes the body
 * with the matching deserializer. The tests cover the connect request and response round trip, a
 * data buffer sent and released through the producer's task queue, and event buffers and
 * heartbeats.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.voltcore.memory.DBBPool;
import org.voltcore.network.Connection;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.pmsg.DRAgent;

class DRWireFormatTest {

    /** A connection that keeps the frames written to it. */
    static class Frames {
        final List<ByteBuffer> frames = new ArrayList<>();
        /**
         * writeStream returns the proxy itself, so enqueue calls land in add; hadBackPressure is
         * always false, and any other method throws, so a test fails if the code under test calls
         * anything else.
         */
        final Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Connection.class, WriteStream.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "writeStream": return proxy;
                    case "enqueue": add(args[0]); return null;
                    case "hadBackPressure": return false;
                    default: throw new UnsupportedOperationException(m.getName());
                    }
                });

        void add(Object message) throws IOException {
            if (message instanceof ByteBuffer) {
                frames.add((ByteBuffer) message);
                return;
            }
            // Serialized into a buffer of exactly its declared size and flipped, so the frame
            // reads from its first byte.
            DeferredSerialization ds = (DeferredSerialization) message;
            ByteBuffer b = ByteBuffer.allocate(ds.getSerializedSize());
            ds.serialize(b);
            b.flip();
            frames.add(b);
        }

        /** The frame's body, checked against its length prefix. */
        ByteBuffer body(int i) {
            // duplicate leaves the stored frame's position alone; the prefix must equal the bytes
            // after it, e.g. a 20-byte frame carries 16.
            ByteBuffer f = frames.get(i).duplicate();
            assertEquals(f.remaining() - 4, f.getInt());
            return f.slice();
        }
    }

    /**
     * No method is overridden, so the tests run the interface's default responseFor, reply,
     * sendData and heartbeat.
     */
    static final DRProducerProtocol.DRProducerDispatcher DISPATCHER = new DRProducerProtocol.DRProducerDispatcher() { };

    @Test
    void connectRequestAndItsResponseRoundTrip() throws Exception {
        Frames toProducer = new Frames(), toConsumer = new Frames();
        toProducer.add(new DRConsumerProtocol.ConnectRequest(DRConsumerProtocol.makeId(9, 100), 2, 1234L, 55L,
                DRProducerProtocol.PROTOCOL_VERSION, null, 0));
        ByteBuffer body = toProducer.body(0);
        byte[] ctrl = new byte[body.remaining()];
        body.get(ctrl);

        DRConsumerProtocol.ConnectRequest connect = (DRConsumerProtocol.ConnectRequest) DRConsumerProtocol.deserializeRequest(ctrl);
        assertEquals(2, connect.getClusterId());
        assertEquals(1234L, connect.getClusterCreationId());
        assertEquals(55L, connect.getClusterRecoveryId());
        assertNull(connect.getDrInterface());

        // responseFor copies the request's id, so the response later decodes with instance 9 and
        // count 100.
        DRAgent.CtrlProtoResponse.Builder responseb = DISPATCHER.responseFor(connect);
        responseb.setConnectResponse(DRAgent.ConnectResponse.newBuilder().setProtocolVersion(8).setCatalogCRC(77)
                .setCatalogSignature("cmds").addClusterInfo(DRAgent.ClusterInfo.newBuilder().setClusterId(1).setCreationId(5)));
        DISPATCHER.reply(responseb, DRConsumerProtocol.ResponseStatus.SUCCESS, toConsumer.conn, 8);

        // Before the version is agreed the consumer reads with -1.
        DRProducerProtocol.CtrlResponseMessage msg = (DRProducerProtocol.CtrlResponseMessage)
                DRProducerProtocol.deserialize(toConsumer.body(0), "127.0.0.1:5555", -1);
        DRConsumerProtocol.ConnectResponse resp = (DRConsumerProtocol.ConnectResponse) msg.call();
        assertEquals(100, resp.getId().getCount());
        assertEquals(9, resp.getId().getInstance());
        assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, resp.getStatus());
        assertEquals(8, resp.getProtocolVersion());
        assertEquals(77, resp.getCatalogCommandsCRC());
        assertEquals("cmds", resp.getSerializedCatalogCommands());
        assertEquals(5, resp.getClusterInfoList().get(0).getCreationId());
    }

    @Test
    void bufferDataCarriesTheInvocationBufferAndReleasesItOnceSent() throws Exception {
        DBBPool.BBContainer persisted = InvocationBufferTruncatorTest.persisted();
        InvocationBuffer ib = new InvocationBuffer(persisted, true);
        assertTrue(ib.lock());
        Frames toConsumer = new Frames();
        Queue<Runnable> producerQueue = new ArrayDeque<>();
        // sendData leaves exactly one task on the producer's queue; running it and discarding the
        // buffer makes a later lock fail.
        DISPATCHER.sendData(ib, toConsumer.conn, producerQueue);
        assertEquals(1, producerQueue.size());
        producerQueue.poll().run();
        ib.discard();
        assertTrue(!ib.lock());

        // The deserialize argument becomes the received buffer's sourceHost, and the end DR id and
        // size match the buffer that was sent.
        DRProducerProtocol.BufferDataMessage data = (DRProducerProtocol.BufferDataMessage)
                DRProducerProtocol.deserialize(toConsumer.body(0), "127.0.0.1:5555", 10);
        InvocationBuffer received = data.ib;
        assertEquals("127.0.0.1:5555", received.sourceHost());
        assertEquals(InvocationBufferTruncatorTest.drId(6), received.endDRId());
        assertEquals(ib.size(), received.size());
        assertEquals("@ApplyBinaryLogSP", received.invocation().getProcName());
    }

    @Test
    void eventBufferAndHeartbeat() throws Exception {
        InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createEventBufferSerializer(3,
                new DRPoisonPillEvent("stop"));
        ByteBuffer b = ByteBuffer.allocate(ds.getSerializedSize());
        ds.serialize(b);
        b.flip();
        InvocationBuffer ib = new InvocationBuffer(DBBPool.wrapBB(b), true);
        assertTrue(ib.isEventBuffer());
        assertEquals("stop", ((DRPoisonPillEvent) ib.event()).m_poisonPillCause);

        Frames toConsumer = new Frames();
        // A heartbeat decodes as an UnknownRequestMessage whose id count is -1.
        DISPATCHER.heartbeat(toConsumer.conn);
        DRProducerProtocol.UnknownRequestMessage beat = (DRProducerProtocol.UnknownRequestMessage)
                DRProducerProtocol.deserialize(toConsumer.body(0), "h", 10);
        assertEquals(-1, beat.call().getId().getCount());
    }
}
