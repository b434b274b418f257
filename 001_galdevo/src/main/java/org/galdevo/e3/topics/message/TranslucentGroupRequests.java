/*
 * Parses offset commit and offset fetch requests only up to their per-topic list. The shared base
 * stores the version, reads the group id and any request-specific header fields, then keeps every
 * remaining byte. Offset commit parses those bytes into Kafka topic objects on first use and
 * caches them, while offset fetch parses them again each time it is printed. These requests are
 * only read: sizing, writing and duplicating them throw UnsupportedOperationException.
 */
package org.galdevo.e3.topics.message;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.e3.topics.ByteBufAccessor;

/**
 * Holder for the request types only; the private constructor prevents instances.
 */
public abstract class TranslucentGroupRequests {
    private TranslucentGroupRequests() {}

    // These requests are read through a ByteBufAccessor: only the leading
    // fields are parsed eagerly, and the rest of the message is kept as raw
    // bytes to be parsed on demand.

    public static final class OffsetCommitRequest extends AbstractOpaqueGroupRequest {
        /**
         * These defaults match what versions below 1 carry: no generation and an empty member id.
         */
        private int m_generationId = -1;
        private String m_memberId = "";
        private String m_groupInstanceId;
        private List<OffsetCommitRequestData.OffsetCommitRequestTopic> m_topics;

        public OffsetCommitRequest() {
            super(ApiKeys.OFFSET_COMMIT);
        }

        public int generationId() {
            return m_generationId;
        }

        public String memberId() {
            return m_memberId;
        }

        public String groupInstanceId() {
            return m_groupInstanceId;
        }

        /**
         * Parses the saved remainder on the first call, using the version stored by read, and
         * returns the cached list afterwards; the remainder must start at the topic count.
         */
        public List<OffsetCommitRequestData.OffsetCommitRequestTopic> topics() {
            if (m_topics == null) {
                ByteBufAccessor accessor =
                        new ByteBufAccessor(Unpooled.wrappedBuffer(m_remainder));
                m_topics = readOpaqueRequests(accessor, OffsetCommitRequestData.OffsetCommitRequestTopic::new);
            }
            return m_topics;
        }

        @Override
        void readExtra(Readable readable, short version) {
            // Example: version 5 reads the generation id and member id, with no group instance id
            // and no retention time; version 3 reads the same two fields and then skips an
            // eight-byte retention time.
            m_generationId = version >= 1
                ? readable.readInt()
                : -1;
            m_memberId = version >= 1
                ? readString("memberId", readable)
                : "";
            m_groupInstanceId = version >= 7
                ? readString("groupInstanceId", readable, true)
                : null;
            if (2 <= version && version <= 4) {
                // skip retention time
                readable.readLong();
            }
        }

        @Override
        public String toString() {
            return "OffsetCommitRequest [m_version=" + m_version + ", groupId()="
                    + groupId() + ", m_generationId=" + m_generationId + ", m_memberId=" + m_memberId
                    + ", m_groupInstanceId=" + m_groupInstanceId + ", m_topics=" + topics()
                    + "]";
        }
    }

    public static final class OffsetFetchRequest extends AbstractOpaqueGroupRequest {

        public OffsetFetchRequest() {
            super(ApiKeys.OFFSET_FETCH);
        }

        @Override
        public String toString() {
            // Parses the remainder on every call, because this type keeps no topic list.
            ByteBufAccessor accessor =
                    new ByteBufAccessor(Unpooled.wrappedBuffer(m_remainder));
            return "OffsetFetchRequest [m_version=" + m_version + ", groupId()="
                    + groupId() + ", m_generationId=" + ", m_topics="
                    + readOpaqueRequests(accessor, OffsetFetchRequestData.OffsetFetchRequestTopic::new)
                    + "]";
        }

    }

    private abstract static class AbstractOpaqueGroupRequest
        extends ApiKeyBasedMessage
    {
        /**
         * Set by read and used again when the remainder is parsed, so both use the same version.
         */
        short m_version;
        private String m_groupId;
        /**
         * Bytes left after the header fields, starting at the topic count; null until read runs.
         */
        byte[] m_remainder;

        protected AbstractOpaqueGroupRequest(ApiKeys key) {
            super(key);
        }

        public String groupId() {
            return m_groupId;
        }

        public byte[] remainder() {
            return m_remainder;
        }

        @Override
        public final void read(Readable readable, short version) {
            m_version = version;
            m_groupId = readString("groupId", readable);
            readExtra(readable, version);
            m_remainder = readable.readArray(
                    ((ByteBufAccessor) readable).readableBytes());
        }

        protected String readString(String what, Readable readable) {
            return readString(what, readable, false);
        }

        /**
         * Reads a two-byte signed length and then that many bytes. A negative length means null,
         * which is returned only when nullable is set and otherwise causes an
         * IllegalArgumentException naming the field.
         */
        protected String readString(String what,
                Readable readable, boolean nullable) {
            int length = readable.readShort();
            if (length < 0) {
                if (nullable) {
                    return null;
                }
                throw new IllegalArgumentException(
                        String.format("non-nullable field %s was serialized as null",
                                what));
            } else if (length > Short.MAX_VALUE) {
                throw new IllegalArgumentException(
                        String.format("string field %s had invalid length %d",
                                what, length));
            } else {
                return readable.readString(length);
            }
        }


        /**
         * Hook for request-specific header fields; the base reads none.
         */
        void readExtra(Readable readable, short version) {
        }

        <R extends Message> List<R> readOpaqueRequests(Readable readable,
                Supplier<R> factory)
        {
            // Reads a four-byte count and then that many items, each built by the factory and read
            // with the stored version; a zero or negative count gives an empty list.
            ArrayList<R> requests = new ArrayList<>();
            int size = readable.readInt();
            for (int i = 0; i < size; i++) {
                R request = factory.get();
                request.read(readable, m_version);
                requests.add(request);
            }
            return requests;
        }

        @Override
        public void addSize(MessageSizeAccumulator _size,
                ObjectSerializationCache _cache, short _version) {
            throw new UnsupportedOperationException("addSize");
        }

        @Override
        public Message duplicate() {
            throw new UnsupportedOperationException("duplicate");
        }

        @Override
        public void write(Writable writable, ObjectSerializationCache cache,
                short version) {
            throw new UnsupportedOperationException("write");
        }
    }

}
