/*
 * Stands in as a partition stream writer that accepts nothing and has nothing to flush. It still
 * records the ids of the last queued transaction, so the DR id and timestamp getters return what
 * setLastQueuedTxn last set.
 */
package org.galdevo.dr2;

import org.galdevo.utils.BinaryDeque;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

/**
 * The writer of a partition stream that keeps nothing: it takes no buffer, so the caller cancels
 * each one and gets its permit back.
 */
class DummyDRStreamWriter implements DRPartitionStreamWriter {
    private final int m_partitionId;
    /**
     * Stays -1 until setLastQueuedTxn is first called, while both unique ids start at 0.
     */
    private long m_lastQueuedDRId = -1;
    private long m_lastQueuedSpUniqueId = 0;
    private long m_lastQueuedMpUniqueId = 0;

    DummyDRStreamWriter(int partitionId) {
        m_partitionId = partitionId;
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) {
        // Nothing is buffered, so the callback succeeds on the calling thread before sync returns,
        // and nofsync has no effect; a null callback is skipped.
        if (syncCallback != null) {
            syncCallback.onSuccess(null);
        }
    }

    @Override
    public void setLastQueuedTxn(long drId, long spUniqueId, long mpUniqueId) {
        m_lastQueuedDRId = drId;
        m_lastQueuedSpUniqueId = spUniqueId;
        m_lastQueuedMpUniqueId = mpUniqueId;
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer ds) {
        // Returning false means the serializer is never taken, so this writer never holds or frees
        // it.
        return false;
    }

    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) {
    }

    @Override
    public long getLastQueuedDRId() {
        return m_lastQueuedDRId;
    }

    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        // Returns the later of the two timestamps taken from the last single-partition and
        // multi-partition unique ids; before any setLastQueuedTxn both come from 0.
        return Math.max(org.galdevo.iv2.UniqueIdGenerator.getTimestampFromUniqueId(m_lastQueuedSpUniqueId),
                org.galdevo.iv2.UniqueIdGenerator.getTimestampFromUniqueId(m_lastQueuedMpUniqueId));
    }
}
