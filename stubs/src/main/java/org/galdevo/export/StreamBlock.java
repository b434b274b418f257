/* Stands in for the server core: a block of export rows behind a 28-byte little-endian header
 * (start sequence number 8, committed sequence number 8, row count 4, unique id 8). */
package org.galdevo.export;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.voltcore.memory.DBBPool.BBContainer;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDequeReader;

public class StreamBlock {

    public static final int HEADER_SIZE = 28;

    private final BinaryDequeReader.Entry<PersistedMetadata> m_entry;
    private final long m_startSequenceNumber;
    private final long m_committedSequenceNumber;
    private final int m_rowCount;
    private final long m_uniqueId;
    private long m_releaseSeqNo;
    private boolean m_released;

    public StreamBlock(BinaryDequeReader.Entry<PersistedMetadata> entry, long startSequenceNumber,
            long committedSequenceNumber, int rowCount, long uniqueId) {
        m_entry = entry;
        m_startSequenceNumber = startSequenceNumber;
        m_committedSequenceNumber = committedSequenceNumber;
        m_rowCount = rowCount;
        m_uniqueId = uniqueId;
        m_releaseSeqNo = startSequenceNumber - 1;
        ByteBuffer b = entry.getData();
        ByteOrder order = b.order();
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(0, startSequenceNumber);
        b.putLong(8, committedSequenceNumber);
        b.putInt(16, rowCount);
        b.putLong(20, uniqueId);
        b.order(order);
    }

    private StreamBlock(BinaryDequeReader.Entry<PersistedMetadata> entry, boolean parsed) {
        m_entry = entry;
        ByteBuffer b = entry.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        m_startSequenceNumber = b.getLong(0);
        m_committedSequenceNumber = b.getLong(8);
        m_rowCount = b.getInt(16);
        m_uniqueId = b.getLong(20);
        m_releaseSeqNo = m_startSequenceNumber - 1;
    }

    /** A block read back from a deque entry, whose header is already written. */
    public static StreamBlock from(BinaryDequeReader.Entry<PersistedMetadata> entry) {
        return new StreamBlock(entry, true);
    }

    public long startSequenceNumber() {
        return m_startSequenceNumber;
    }

    public long lastSequenceNumber() {
        return m_startSequenceNumber + m_rowCount - 1;
    }

    public long committedSequenceNumber() {
        return m_committedSequenceNumber;
    }

    public int rowCount() {
        return m_rowCount;
    }

    public long uniqueId() {
        return m_uniqueId;
    }

    public long getTimestampMilliSeconds() {
        return UniqueIdGenerator.getTimestampFromUniqueId(m_uniqueId);
    }

    public long getTimestampMicroSeconds() {
        return TimeUnit.MILLISECONDS.toMicros(getTimestampMilliSeconds());
    }

    public void releaseTo(long releaseSeqNo) {
        m_releaseSeqNo = Math.max(m_releaseSeqNo, Math.min(releaseSeqNo, lastSequenceNumber()));
    }

    /** The first sequence number not yet released. */
    public long unreleasedSequenceNumber() {
        return Math.max(m_startSequenceNumber, m_releaseSeqNo + 1);
    }

    /** Bytes of rows, the header not counted. */
    public long totalSize() {
        return Math.max(0, m_entry.getData().limit() - HEADER_SIZE);
    }

    /** The whole block, header included, for the deque. */
    public BBContainer asBBContainer() {
        ByteBuffer b = m_entry.getData().duplicate();
        b.position(0);
        return new BBContainer(b) {
        };
    }

    /** The rows, positioned at the first row; releases the block on discard. */
    public BBContainer unreleasedContainer() {
        ByteBuffer b = m_entry.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.position(HEADER_SIZE);
        return new BBContainer(b.slice().order(ByteOrder.LITTLE_ENDIAN)) {
            @Override
            public void discard() {
                StreamBlock.this.discard();
            }
        };
    }

    public PersistedMetadata getMetadata() {
        return m_entry.getExtraHeader();
    }

    public ExportRowSchema getSchema() {
        PersistedMetadata metadata = getMetadata();
        return metadata == null ? null : metadata.getSchema();
    }

    public synchronized void discard() {
        if (!m_released) {
            m_released = true;
            m_entry.release();
        }
    }

    public void free() {
        discard();
    }

    @Override
    public String toString() {
        return "StreamBlock[" + m_startSequenceNumber + "," + lastSequenceNumber() + "]";
    }
}
