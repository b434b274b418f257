package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.memory.DBBPool;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.UniqueIdGenerator;
import org.xerial.snappy.Snappy;

/**
 * One buffer of a partition's replication stream, as it is kept in the producer's log and sent to
 * consumers. Big-endian layout:
 * <pre>
 * [long spHandle] (only in the persisted form)
 * [int partitionId][long startDRId][long endDRId][long endSpUniqueId][long endMpUniqueId][byte type]
 * [payload]
 * </pre>
 * A NORMAL payload is the raw Snappy compression of an @ApplyBinaryLog invocation whose last
 * parameter is the engine's binary log; an EVENT payload is the event as DREvent.serialize writes
 * it; a SNAPSHOT payload is the compressed @LoadVoltTable invocation of a table chunk; an
 * END_OF_SNAPSHOT payload is the compressed JSON of the snapshot's trackers.
 */
public class InvocationBuffer {

    /** The ordinal is stored in the buffer, so the order is fixed. */
    public enum Type {
        NORMAL, EVENT, SNAPSHOT, END_OF_SNAPSHOT
    }

    /** The header after the sp handle: partition 4, four DR/unique ids 32, type 1. */
    private static final int METADATA_SIZE = 4 + 8 + 8 + 8 + 8 + 1;

    public static int metadataSize() {
        return METADATA_SIZE;
    }

    /** Allocates the direct containers the compression and truncation code need. */
    public interface Allocator {
        DBBPool.BBContainer allocate(int size);
    }

    private static final Allocator ALLOCATOR = DBBPool::allocateDirect;

    public static Allocator getAllocator() {
        return ALLOCATOR;
    }

    /** The sp handle of the transaction that closed the buffer; -1 when not known (sent buffers). */
    private final long m_lastCommittedSpHandle;
    private final int m_partitionId;
    private final long m_startDRId;
    private final long m_endDRId;
    private final long m_endSpUniqueId;
    private final long m_endMpUniqueId;
    private final Type m_type;
    private final DREvent m_event;
    private final String m_sourceHost;
    /** The payload bytes, from position to limit; null for a buffer with no payload. */
    private DBBPool.BBContainer m_payload;
    private final int m_payloadSize;
    private int m_pins = 0;
    private boolean m_discarded = false;

    /**
     * Reads a buffer in its persisted form (fromPbd, starting with the sp handle) or in the form
     * sent to consumers. The container is owned from here on: discard() frees it.
     */
    public InvocationBuffer(DBBPool.BBContainer cont, boolean fromPbd) {
        this(cont, fromPbd, null);
    }

    public InvocationBuffer(DBBPool.BBContainer cont, boolean fromPbd, String sourceHost) {
        final ByteBuffer b = cont.b();
        m_lastCommittedSpHandle = fromPbd ? b.getLong() : -1;
        m_partitionId = b.getInt();
        m_startDRId = b.getLong();
        m_endDRId = b.getLong();
        m_endSpUniqueId = b.getLong();
        m_endMpUniqueId = b.getLong();
        m_type = Type.values()[b.get()];
        m_sourceHost = sourceHost;
        m_payloadSize = b.remaining();
        m_payload = cont;
        if (m_type == Type.EVENT) {
            m_event = DREvent.deserializeEvent(b.duplicate(), sourceHost);
        } else {
            m_event = null;
        }
    }

    protected InvocationBuffer(int partitionId, long startDRId, long endDRId, long endSpUniqueId,
            long endMpUniqueId, Type type, DREvent event, InvocationCompressionSerialization payload) {
        m_lastCommittedSpHandle = -1;
        m_partitionId = partitionId;
        m_startDRId = startDRId;
        m_endDRId = endDRId;
        m_endSpUniqueId = endSpUniqueId;
        m_endMpUniqueId = endMpUniqueId;
        m_type = type;
        m_event = event;
        m_sourceHost = null;
        if (payload != null) {
            m_payload = payload.m_compressed;
            m_payloadSize = payload.size();
        } else if (event != null) {
            int size;
            try {
                size = event.getSerializedSize();
                DBBPool.BBContainer cont = getAllocator().allocate(size);
                event.serialize(cont.b());
                cont.b().flip();
                m_payload = cont;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            m_payloadSize = size;
        } else {
            m_payload = null;
            m_payloadSize = 0;
        }
    }

    public long lastCommittedSpHandle() {
        return m_lastCommittedSpHandle;
    }

    public int partitionId() {
        return m_partitionId;
    }

    public long startDRId() {
        return m_startDRId;
    }

    public long endDRId() {
        return m_endDRId;
    }

    public long endSpUniqueId() {
        return m_endSpUniqueId;
    }

    public long endMpUniqueId() {
        return m_endMpUniqueId;
    }

    public Type type() {
        return m_type;
    }

    public DREvent event() {
        return m_event;
    }

    /** The host a received buffer came from, or null for one made here. */
    public String sourceHost() {
        return m_sourceHost;
    }

    /** Bytes of the form sent to consumers: the header and the payload. */
    public int size() {
        return METADATA_SIZE + m_payloadSize;
    }

    public boolean isNormalBuffer() {
        return m_type == Type.NORMAL;
    }

    public boolean isEventBuffer() {
        return m_type == Type.EVENT;
    }

    /** Buffers whose payload is a procedure invocation. */
    public boolean isInvocationBuffer() {
        return m_type == Type.NORMAL || m_type == Type.SNAPSHOT;
    }

    public boolean isSnapshotSyncBuffer() {
        return m_type == Type.SNAPSHOT || m_type == Type.END_OF_SNAPSHOT;
    }

    public boolean isEndOfSnapshotBuffer() {
        return m_type == Type.END_OF_SNAPSHOT;
    }

    private synchronized byte[] uncompressedPayload() throws IOException {
        if (m_payload == null) {
            return new byte[0];
        }
        ByteBuffer src = m_payload.b().duplicate();
        byte[] compressed = new byte[src.remaining()];
        src.get(compressed);
        return Snappy.uncompress(compressed);
    }

    /** Decompresses and parses the invocation of a NORMAL or SNAPSHOT buffer. */
    public StoredProcedureInvocation invocation() {
        assert isInvocationBuffer();
        try {
            StoredProcedureInvocation spi = new StoredProcedureInvocation();
            spi.initFromBuffer(ByteBuffer.wrap(uncompressedPayload()));
            return spi;
        } catch (IOException e) {
            throw new RuntimeException("Unreadable invocation in " + this, e);
        }
    }

    /** The producer's snapshot position an END_OF_SNAPSHOT buffer carries. */
    public DRLogSegmentId endOfSnapshotIds() {
        assert isEndOfSnapshotBuffer();
        return new DRLogSegmentId(m_startDRId, m_endSpUniqueId, m_endMpUniqueId);
    }

    /** The snapshot's trackers (JSON) in a heap buffer. */
    public ByteBuffer endOfSnapshotTrackers() {
        assert isEndOfSnapshotBuffer();
        try {
            return ByteBuffer.wrap(uncompressedPayload());
        } catch (IOException e) {
            throw new RuntimeException("Unreadable snapshot trackers in " + this, e);
        }
    }

    /** Writes the form sent to consumers. */
    public synchronized void serialize(ByteBuffer buf) {
        writeMetadata(buf, m_partitionId, m_startDRId, m_endDRId, m_endSpUniqueId, m_endMpUniqueId, m_type);
        if (m_payload != null) {
            buf.put(m_payload.b().duplicate());
        }
    }

    static void writeMetadata(ByteBuffer buf, int partitionId, long startDRId, long endDRId,
            long endSpUniqueId, long endMpUniqueId, Type type) {
        buf.putInt(partitionId);
        buf.putLong(startDRId);
        buf.putLong(endDRId);
        buf.putLong(endSpUniqueId);
        buf.putLong(endMpUniqueId);
        buf.put((byte) type.ordinal());
    }

    /** Pins the buffer for a send; false once it has been discarded. */
    public synchronized boolean lock() {
        if (m_discarded) {
            return false;
        }
        m_pins++;
        return true;
    }

    /** Unpins after a send; a discard waiting on the pin then frees the payload. */
    public synchronized void release() {
        assert m_pins > 0;
        m_pins--;
        if (m_pins == 0 && m_discarded) {
            freePayload();
        }
    }

    /** Frees the payload now, or when the last pin is released. */
    public synchronized void discard() {
        m_discarded = true;
        if (m_pins == 0) {
            freePayload();
        }
    }

    private void freePayload() {
        if (m_payload != null) {
            m_payload.discard();
            m_payload = null;
        }
    }

    @Override
    public String toString() {
        return m_type + " IB P" + m_partitionId + " start=" + DRLogSegmentId.getDebugStringFromDRId(m_startDRId)
                + " end=" + DRLogSegmentId.getDebugStringFromDRId(m_endDRId)
                + " spUnique=" + UniqueIdGenerator.toShortString(m_endSpUniqueId)
                + " mpUnique=" + UniqueIdGenerator.toShortString(m_endMpUniqueId)
                + (m_event == null ? "" : " event=" + m_event) + " size=" + size();
    }

    /**
     * Compresses a container's bytes (position to limit) at once and frees the container. The
     * compressed bytes are in a direct container.
     */
    public static class InvocationCompressionSerialization {
        final DBBPool.BBContainer m_compressed;

        public InvocationCompressionSerialization(DBBPool.BBContainer raw) {
            try {
                ByteBuffer src = raw.b();
                if (src.isDirect()) {
                    DBBPool.BBContainer out = getAllocator().allocate(Snappy.maxCompressedLength(src.remaining()));
                    int len = Snappy.compress(src.slice(), out.b());
                    out.b().position(0).limit(len);
                    m_compressed = out;
                } else {
                    byte[] bytes = new byte[src.remaining()];
                    src.duplicate().get(bytes);
                    byte[] compressed = Snappy.compress(bytes);
                    DBBPool.BBContainer out = getAllocator().allocate(compressed.length);
                    out.b().put(compressed).flip();
                    m_compressed = out;
                }
            } catch (IOException e) {
                throw new RuntimeException("Compression of an invocation buffer failed", e);
            } finally {
                raw.discard();
            }
        }

        public int size() {
            return m_compressed.b().remaining();
        }
    }

    /**
     * Writes a buffer in its persisted form. NORMAL payloads are compressed on first need, on the
     * thread that writes the buffer out.
     */
    public static class InvocationBufferSerializer implements DeferredSerialization {
        private final long m_spHandle;
        private final InvocationBuffer m_metadata;
        private DBBPool.BBContainer m_raw;
        private InvocationCompressionSerialization m_compressed;

        InvocationBufferSerializer(long spHandle, InvocationBuffer metadata, DBBPool.BBContainer raw) {
            m_spHandle = spHandle;
            m_metadata = metadata;
            m_raw = raw;
        }

        /** The header fields (and event) of the buffer, without its payload. */
        public InvocationBuffer metadata() {
            return m_metadata;
        }

        private synchronized void compress() {
            if (m_raw != null && m_compressed == null) {
                m_compressed = new InvocationCompressionSerialization(m_raw);
                m_raw = null;
            }
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            compress();
            buf.putLong(m_spHandle);
            writeMetadata(buf, m_metadata.m_partitionId, m_metadata.m_startDRId, m_metadata.m_endDRId,
                    m_metadata.m_endSpUniqueId, m_metadata.m_endMpUniqueId, m_metadata.m_type);
            if (m_compressed != null) {
                buf.put(m_compressed.m_compressed.b().duplicate());
                m_compressed.m_compressed.discard();
                m_compressed = null;
            } else if (m_metadata.m_event != null) {
                m_metadata.m_event.serialize(buf);
            }
        }

        @Override
        public synchronized void cancel() {
            if (m_raw != null) {
                m_raw.discard();
                m_raw = null;
            }
            if (m_compressed != null) {
                m_compressed.m_compressed.discard();
                m_compressed = null;
            }
        }

        @Override
        public int getSerializedSize() throws IOException {
            compress();
            int payload;
            if (m_compressed != null) {
                payload = m_compressed.size();
            } else if (m_metadata.m_event != null) {
                payload = m_metadata.m_event.getSerializedSize();
            } else {
                payload = 0;
            }
            return 8 + METADATA_SIZE + payload;
        }

        @Override
        public String toString() {
            return "Serializer(spHandle " + m_spHandle + ", " + m_metadata + ")";
        }
    }

    /** A NORMAL buffer of the invocation and log in cont, from position to limit (owned). */
    public static InvocationBufferSerializer createInvocationBufferSerializer(long spHandle, int partitionId,
            long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId, DBBPool.BBContainer cont) {
        InvocationBuffer metadata = new InvocationBuffer(partitionId, startDRId, endDRId, endSpUniqueId,
                endMpUniqueId, Type.NORMAL, null, null);
        return new InvocationBufferSerializer(spHandle, metadata, cont);
    }

    /** An event that takes its place in the stream (it has DR ids). */
    public static InvocationBufferSerializer createInbandEventBufferSerializer(int partitionId, long startDRId,
            long endDRId, long endSpUniqueId, long endMpUniqueId, DREvent event) {
        InvocationBuffer metadata = new InvocationBuffer(partitionId, startDRId, endDRId, endSpUniqueId,
                endMpUniqueId, Type.EVENT, event, null);
        metadata.freePayload();
        return new InvocationBufferSerializer(0, metadata, null);
    }

    /** An event outside the stream's DR ids, such as a poison pill. */
    public static InvocationBufferSerializer createEventBufferSerializer(int partitionId, DREvent event) {
        return createInbandEventBufferSerializer(partitionId, 0, 0, 0, 0, event);
    }
}
