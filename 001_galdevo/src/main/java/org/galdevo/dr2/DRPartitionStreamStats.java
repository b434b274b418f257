package org.galdevo.dr2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Byte and buffer counts of a partition's stream: what its log holds on disk, and per reader
 * what it has in memory and what it has not read yet.
 */
public class DRPartitionStreamStats {
    private int m_buffersOnDisk;
    private long m_bytesOnDisk;
    private volatile int m_writtenProtocolVersion;
    private final Map<Byte, DRPartitionStreamReaderStats> m_readerStats = new ConcurrentHashMap<>();

    public DRPartitionStreamStats(int buffersOnDisk, long bytesOnDisk, int writtenProtocolVersion) {
        m_buffersOnDisk = buffersOnDisk;
        m_bytesOnDisk = bytesOnDisk;
        m_writtenProtocolVersion = writtenProtocolVersion;
    }

    /** One more buffer of the given size written to disk. */
    public synchronized void incOnDisk(int bytes) {
        if (bytes < 0) {
            return;
        }
        m_buffersOnDisk++;
        m_bytesOnDisk += bytes;
    }

    public synchronized void set(int buffersOnDisk, long bytesOnDisk) {
        m_buffersOnDisk = buffersOnDisk;
        m_bytesOnDisk = bytesOnDisk;
    }

    public void clear() {
        synchronized (this) {
            m_buffersOnDisk = 0;
            m_bytesOnDisk = 0;
        }
        for (DRPartitionStreamReaderStats stats : m_readerStats.values()) {
            stats.clear();
        }
    }

    public int getWrittenProtocolVersion() {
        return m_writtenProtocolVersion;
    }

    public void setWrittenProtocolVersion(int version) {
        m_writtenProtocolVersion = version;
    }

    public synchronized long getBytesOnDisk() {
        return m_bytesOnDisk;
    }

    public synchronized int getBuffersOnDisk() {
        return m_buffersOnDisk;
    }

    public void addReaderStats(byte consumerClusterId, DRPartitionStreamReaderStats stats) {
        m_readerStats.put(consumerClusterId, stats);
    }

    /**
     * One reader's share: buffers it holds in memory, and how much of the disk it has read
     * (what it has not read yet is only on disk).
     */
    public class DRPartitionStreamReaderStats {
        private final byte m_consumerClusterId;
        private long m_bytesInMem;
        private int m_buffersInMem;
        private long m_bytesOutOfDisk;
        private int m_buffersOutOfDisk;

        public DRPartitionStreamReaderStats(byte consumerClusterId) {
            m_consumerClusterId = consumerClusterId;
        }

        /** The part of the disk this reader starts after. */
        public synchronized void setOutOfDisk(long bytes, int buffers) {
            m_bytesOutOfDisk = bytes;
            m_buffersOutOfDisk = buffers;
        }

        /** A buffer read from disk into memory. */
        public synchronized void incInMemAndOutOfDisk(int bytes) {
            m_bytesInMem += bytes;
            m_buffersInMem++;
            m_bytesOutOfDisk += bytes;
            m_buffersOutOfDisk++;
        }

        /** A buffer released from memory. */
        public synchronized void decInMem(int bytes) {
            m_bytesInMem -= bytes;
            m_buffersInMem--;
        }

        public synchronized long getTotalBytesInMem() {
            return m_bytesInMem;
        }

        public synchronized long getBytesOnlyOnDisk() {
            return Math.max(0, getBytesOnDisk() - m_bytesOutOfDisk);
        }

        public synchronized long getTotalBytes() {
            return m_bytesInMem + getBytesOnlyOnDisk();
        }

        public synchronized long getTotalBuffers() {
            return m_buffersInMem + Math.max(0, getBuffersOnDisk() - m_buffersOutOfDisk);
        }

        public synchronized void clear() {
            m_bytesInMem = 0;
            m_buffersInMem = 0;
            m_bytesOutOfDisk = 0;
            m_buffersOutOfDisk = 0;
        }

        /** Stops counting this reader. */
        public void discard() {
            m_readerStats.remove(m_consumerClusterId, this);
        }
    }
}
