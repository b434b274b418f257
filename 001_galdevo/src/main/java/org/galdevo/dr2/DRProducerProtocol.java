package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.voltcore.memory.DBBPool;
import org.voltcore.network.Connection;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.pmsg.DRAgent;

import com.google.protobuf.CodedInputStream;

/**
 * What a producer sends to a consumer. Every frame is [int length][byte message type][body]:
 * BUFFER_DATA carries an InvocationBuffer in the form sent to consumers, CTRL_RESPONSE a
 * CtrlProtoResponse (a flat Response before version 7), UNKNOWN_REQUEST the bytes of a request
 * the producer could not read (or a heartbeat), CATALOG_UPDATE is a legacy message.
 */
public class DRProducerProtocol {

    /** The protocol version this producer speaks; consumers may agree on a lower one. */
    public static final int PROTOCOL_VERSION = 10;

    /** The lowest version whose control responses are CtrlProtoResponse messages. */
    static final int MIN_CTRL_PROTO_VERSION = 7;

    public enum MessageType {
        BUFFER_DATA, CTRL_RESPONSE, UNKNOWN_REQUEST, CATALOG_UPDATE;

        byte code() {
            return (byte) ordinal();
        }
    }

    public static abstract class ProducerMessage {
        private final MessageType m_type;

        ProducerMessage(MessageType type) {
            m_type = type;
        }

        public MessageType getMessageType() {
            return m_type;
        }
    }

    public static class BufferDataMessage extends ProducerMessage {
        public final InvocationBuffer ib;

        BufferDataMessage(InvocationBuffer ib) {
            super(MessageType.BUFFER_DATA);
            this.ib = ib;
        }
    }

    /** A control response, parsed when called (on the client's response thread). */
    public static class CtrlResponseMessage extends ProducerMessage implements Callable<DRConsumerProtocol.CtrlResponse> {
        private final byte[] m_message;
        private final int m_protocolVersion;

        CtrlResponseMessage(byte[] message, int protocolVersion) {
            super(MessageType.CTRL_RESPONSE);
            m_message = message;
            m_protocolVersion = protocolVersion;
        }

        @Override
        public DRConsumerProtocol.CtrlResponse call() throws IOException {
            return DRConsumerProtocol.toCtrlResponse(
                    DRMessagesTranslator.deserializeResponse(m_message, m_protocolVersion));
        }
    }

    /** A request echoed back by the producer because it could not read it, or a heartbeat. */
    public static class UnknownRequestMessage extends ProducerMessage implements Callable<DRAgent.CtrlEnvelope> {
        private final byte[] m_message;

        UnknownRequestMessage(byte[] message) {
            super(MessageType.UNKNOWN_REQUEST);
            m_message = message;
        }

        @Override
        public DRAgent.CtrlEnvelope call() throws IOException {
            return DRAgent.CtrlEnvelope.parseFrom(CodedInputStream.newInstance(m_message, 1, m_message.length - 1));
        }
    }

    public static class CatalogUpdateMessage extends ProducerMessage {
        CatalogUpdateMessage() {
            super(MessageType.CATALOG_UPDATE);
        }
    }

    /**
     * Reads one frame (without its length) from a producer. Before a version is agreed
     * (protocolVersion -1) control responses are read in the lowest version producers reply in.
     */
    public static ProducerMessage deserialize(ByteBuffer message, String sourceHost, int protocolVersion)
            throws IOException {
        final int start = message.position();
        final byte typeCode = message.get(start);
        if (typeCode < 0 || typeCode >= MessageType.values().length) {
            throw new IOException("Unknown DR producer message type " + typeCode);
        }
        switch (MessageType.values()[typeCode]) {
        case BUFFER_DATA: {
            ByteBuffer body = ByteBuffer.allocate(message.remaining() - 1);
            message.position(start + 1);
            body.put(message);
            body.flip();
            return new BufferDataMessage(new InvocationBuffer(DBBPool.wrapBB(body), false, sourceHost));
        }
        case CTRL_RESPONSE: {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new CtrlResponseMessage(bytes, protocolVersion < 0 ? MIN_CTRL_PROTO_VERSION : protocolVersion);
        }
        case UNKNOWN_REQUEST: {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new UnknownRequestMessage(bytes);
        }
        default:
            message.position(message.limit());
            return new CatalogUpdateMessage();
        }
    }

    /** A ready frame: [int length][type][body]. */
    static ByteBuffer frame(MessageType type, byte[] body) {
        ByteBuffer buf = ByteBuffer.allocate(4 + 1 + body.length);
        buf.putInt(1 + body.length);
        buf.put(type.code());
        buf.put(body);
        buf.flip();
        return buf;
    }

    /**
     * The producer's side of a consumer connection: builds and sends the frames.
     */
    public static abstract class DRProducerDispatcher {

        /** A response builder answering the request: its id and type are copied. */
        public DRAgent.CtrlProtoResponse.Builder responseFor(DRConsumerProtocol.CtrlRequest request) {
            return DRAgent.CtrlProtoResponse.newBuilder().setId(request.getId()).setType(request.getType());
        }

        public void reply(DRAgent.CtrlProtoResponse.Builder responseb, DRConsumerProtocol.ResponseStatus status,
                Connection c, int protocolVersion) {
            responseb.setStatus(status.toProto());
            byte[] body = DRMessagesTranslator.getResponseByteArray(responseb, protocolVersion);
            c.writeStream().enqueue(frame(MessageType.CTRL_RESPONSE, body));
        }

        /** Sends an unreadable request back as it came. */
        public void unknownRequest(byte[] request, Connection c) {
            c.writeStream().enqueue(frame(MessageType.UNKNOWN_REQUEST, request));
        }

        /** Tells an idle consumer the connection is alive: a request id no consumer uses. */
        public void heartbeat(Connection c) {
            DRAgent.CtrlEnvelope beat = DRAgent.CtrlEnvelope.newBuilder()
                    .setType(DRAgent.CtrlEnvelope.Type.QUERY)
                    .setId(DRConsumerProtocol.makeId(0, -1))
                    .build();
            unknownRequest(beat.toByteArray(), c);
        }

        /**
         * Sends a locked buffer; once it is written, or dropped with the connection, a task
         * releasing it is queued on the producer's queue.
         */
        public void sendData(final InvocationBuffer ib, Connection c, final Queue<Runnable> releaseQueue) {
            c.writeStream().enqueue(new DeferredSerialization() {
                private boolean m_done = false;

                @Override
                public void serialize(ByteBuffer buf) throws IOException {
                    buf.putInt(1 + ib.size());
                    buf.put(MessageType.BUFFER_DATA.code());
                    ib.serialize(buf);
                    done();
                }

                @Override
                public void cancel() {
                    done();
                }

                private void done() {
                    if (!m_done) {
                        m_done = true;
                        releaseQueue.offer(ib::release);
                    }
                }

                @Override
                public int getSerializedSize() {
                    return 4 + 1 + ib.size();
                }
            });
        }
    }
}
