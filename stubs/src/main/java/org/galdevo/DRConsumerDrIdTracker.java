/* Stands in for the server core: the DR ids a consumer has seen from one producer partition, as
 * disjoint ranges, with the last SP and MP unique ids. Serialized big-endian as
 * [long lastSpUniqueId][long lastMpUniqueId][int producerPartitionId][int rangeCount]
 * {[long start][long end]}; a site tracker puts [long lastReceivedLogId] in front. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import io.netty.buffer.ByteBuf;

public class DRConsumerDrIdTracker {
    protected final TreeMap<Long, Long> m_map = new TreeMap<>();
    protected long m_lastSpUniqueId;
    protected long m_lastMpUniqueId;
    protected int m_producerPartitionId;

    protected DRConsumerDrIdTracker(long spUniqueId, long mpUniqueId, int producerPartitionId) {
        m_lastSpUniqueId = spUniqueId;
        m_lastMpUniqueId = mpUniqueId;
        m_producerPartitionId = producerPartitionId;
    }

    public DRConsumerDrIdTracker(DRConsumerDrIdTracker other) {
        m_map.putAll(other.m_map);
        m_lastSpUniqueId = other.m_lastSpUniqueId;
        m_lastMpUniqueId = other.m_lastMpUniqueId;
        m_producerPartitionId = other.m_producerPartitionId;
    }

    /** A tracker with no range, for the DR ids carried by one buffer or invocation. */
    public static DRConsumerDrIdTracker createBufferTracker(long spUniqueId, long mpUniqueId, int producerPartitionId) {
        return new DRConsumerDrIdTracker(spUniqueId, mpUniqueId, producerPartitionId);
    }

    /** A tracker that has seen everything up to drId. */
    public static DRConsumerDrIdTracker createBufferReceiverTracker(long drId, long spUniqueId, long mpUniqueId,
            int producerPartitionId) {
        DRConsumerDrIdTracker t = new DRConsumerDrIdTracker(spUniqueId, mpUniqueId, producerPartitionId);
        t.m_map.put(drId, drId);
        return t;
    }

    public static DRSiteDrIdTracker createSiteTracker(long lastReceivedLogId, long drId, long spUniqueId,
            long mpUniqueId, int producerPartitionId) {
        DRSiteDrIdTracker t = new DRSiteDrIdTracker(lastReceivedLogId, spUniqueId, mpUniqueId, producerPartitionId);
        t.m_map.put(drId, drId);
        return t;
    }

    /** Adds [startDrId, endDrId], joining ranges that overlap or touch it. */
    public void addRange(long startDrId, long endDrId) {
        assert startDrId <= endDrId;
        long start = startDrId;
        long end = endDrId;
        Map.Entry<Long, Long> lower = m_map.floorEntry(start);
        if (lower != null && lower.getValue() >= start - 1) {
            start = lower.getKey();
            end = Math.max(end, lower.getValue());
            m_map.remove(lower.getKey());
        }
        Map.Entry<Long, Long> next;
        while ((next = m_map.ceilingEntry(start)) != null && next.getKey() <= end + 1) {
            end = Math.max(end, next.getValue());
            m_map.remove(next.getKey());
        }
        m_map.put(start, end);
    }

    public void addRange(long startDrId, long endDrId, long spUniqueId, long mpUniqueId) {
        addRange(startDrId, endDrId);
        m_lastSpUniqueId = Math.max(m_lastSpUniqueId, spUniqueId);
        m_lastMpUniqueId = Math.max(m_lastMpUniqueId, mpUniqueId);
    }

    /** Adds a range after every range held so far. */
    public void append(long startDrId, long endDrId, long spUniqueId, long mpUniqueId) {
        assert m_map.isEmpty() || startDrId > m_map.lastEntry().getValue();
        addRange(startDrId, endDrId, spUniqueId, mpUniqueId);
    }

    /** True when one held range covers all of [startDrId, endDrId]. */
    public boolean contains(long startDrId, long endDrId) {
        Map.Entry<Long, Long> e = m_map.floorEntry(startDrId);
        return e != null && e.getValue() >= endDrId;
    }

    public void mergeTracker(DRConsumerDrIdTracker other) {
        for (Map.Entry<Long, Long> e : other.m_map.entrySet()) {
            addRange(e.getKey(), e.getValue());
        }
        m_lastSpUniqueId = Math.max(m_lastSpUniqueId, other.m_lastSpUniqueId);
        m_lastMpUniqueId = Math.max(m_lastMpUniqueId, other.m_lastMpUniqueId);
    }

    /** The end of the first range: everything up to it has been seen. */
    public long getSafePointDrId() {
        assert !m_map.isEmpty();
        return m_map.firstEntry().getValue();
    }

    public long getFirstDrId() {
        return m_map.firstKey();
    }

    public long getLastDrId() {
        assert !m_map.isEmpty();
        return m_map.lastEntry().getValue();
    }

    public long getLastSpUniqueId() {
        return m_lastSpUniqueId;
    }

    public long getLastMpUniqueId() {
        return m_lastMpUniqueId;
    }

    public int getProducerPartitionId() {
        return m_producerPartitionId;
    }

    public int size() {
        return m_map.size();
    }

    /** A tracker whose only range is the empty DR id: the producer never sent anything. */
    public boolean isDummyTracker() {
        return m_map.size() == 1 && DRLogSegmentId.isEmptyDRId(m_map.firstKey())
                && m_map.firstKey().equals(m_map.firstEntry().getValue());
    }

    public Map<Long, Long> getDrIdRanges() {
        return m_map;
    }

    public int getSerializedSize() {
        return 8 + 8 + 4 + 4 + m_map.size() * 16;
    }

    public void serialize(byte[] out) {
        serialize(ByteBuffer.wrap(out));
    }

    public void serialize(ByteBuffer buf) {
        buf.putLong(m_lastSpUniqueId);
        buf.putLong(m_lastMpUniqueId);
        buf.putInt(m_producerPartitionId);
        buf.putInt(m_map.size());
        for (Map.Entry<Long, Long> e : m_map.entrySet()) {
            buf.putLong(e.getKey());
            buf.putLong(e.getValue());
        }
    }

    public static DRConsumerDrIdTracker deserialize(ByteBuffer buf) {
        DRConsumerDrIdTracker t = new DRConsumerDrIdTracker(buf.getLong(), buf.getLong(), buf.getInt());
        int count = buf.getInt();
        for (int i = 0; i < count; i++) {
            t.m_map.put(buf.getLong(), buf.getLong());
        }
        return t;
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder("P").append(m_producerPartitionId).append(' ');
        for (Map.Entry<Long, Long> e : m_map.entrySet()) {
            sb.append('[').append(DRLogSegmentId.getDebugStringFromDRId(e.getKey())).append(", ")
              .append(DRLogSegmentId.getDebugStringFromDRId(e.getValue())).append(']');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toShortString() + " lastSp " + m_lastSpUniqueId + " lastMp " + m_lastMpUniqueId;
    }

    /** A consumer site's tracker, which also knows the last log id the site received. */
    public static class DRSiteDrIdTracker extends DRConsumerDrIdTracker {
        private long m_lastReceivedLogId;

        DRSiteDrIdTracker(long lastReceivedLogId, long spUniqueId, long mpUniqueId, int producerPartitionId) {
            super(spUniqueId, mpUniqueId, producerPartitionId);
            m_lastReceivedLogId = lastReceivedLogId;
        }

        public DRSiteDrIdTracker(DRSiteDrIdTracker other) {
            super(other);
            m_lastReceivedLogId = other.m_lastReceivedLogId;
        }

        /** Reads a site tracker as serialize writes it; littleEndian for one the engine wrote. */
        public DRSiteDrIdTracker(ByteBuf buf, boolean littleEndian) {
            super(0, 0, 0);
            m_lastReceivedLogId = littleEndian ? buf.readLongLE() : buf.readLong();
            m_lastSpUniqueId = littleEndian ? buf.readLongLE() : buf.readLong();
            m_lastMpUniqueId = littleEndian ? buf.readLongLE() : buf.readLong();
            m_producerPartitionId = littleEndian ? buf.readIntLE() : buf.readInt();
            int count = littleEndian ? buf.readIntLE() : buf.readInt();
            for (int i = 0; i < count; i++) {
                long start = littleEndian ? buf.readLongLE() : buf.readLong();
                long end = littleEndian ? buf.readLongLE() : buf.readLong();
                m_map.put(start, end);
            }
        }

        public long getLastReceivedLogId() {
            return m_lastReceivedLogId;
        }

        @Override
        public int getSerializedSize() {
            return 8 + super.getSerializedSize();
        }

        @Override
        public void serialize(ByteBuffer buf) {
            buf.putLong(m_lastReceivedLogId);
            super.serialize(buf);
        }
    }
}
