/*
 * Answers every reader query as a stream that never holds a buffer: getToSend is always null, both
 * ack positions stay -1, and the sizes, buffer count, delay and acked timestamp are all 0. The
 * mode field is the only state that changes. The remaining lifecycle calls (reset, clear, discard,
 * delete, notify) do nothing.
 */
package org.galdevo.dr2;

/**
 * The reader of a partition stream that keeps nothing (no consumer conversation exists): it has
 * nothing to send and nothing to ack.
 */
class EmptyDRPartitionStreamReader implements DRPartitionStreamReader {
    private final SubscribeId m_subscribeId;
    /**
     * Starts NORMAL; pause and resume only flip this field, and nothing else in the reader reacts
     * to it.
     */
    private Mode m_mode = Mode.NORMAL;

    EmptyDRPartitionStreamReader(int partitionId) {
        // Cluster id -1 and creation id -1 mark a subscription with no consumer behind it; only
        // the partition id is real.
        m_subscribeId = new SubscribeId((byte) -1, -1L, partitionId);
    }

    @Override
    public SubscribeId getSubscribeId() {
        return m_subscribeId;
    }

    @Override
    public InvocationBuffer getToSend() {
        return null;
    }

    @Override
    public void ack(long drId, boolean flag) {
    }

    @Override
    public long getAcked() {
        return -1;
    }

    @Override
    public long getLastAckedDRId() {
        return -1;
    }

    @Override
    public long getNextDrId() {
        // Long.MAX_VALUE is also the value ReplicaSetInfo.canCover accepts for any expected DR id.
        return Long.MAX_VALUE;
    }

    @Override
    public void resetToDRId(long drId, boolean isSwitching) {
    }

    @Override
    public void pause() {
        m_mode = Mode.PAUSED;
    }

    @Override
    public void resume() {
        m_mode = Mode.NORMAL;
    }

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public boolean isSynced() {
        // Always true, like isEmpty, because no buffer can ever be queued.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public void discard() {
    }

    @Override
    public void delete() {
    }

    @Override
    public void notifyOfUpdatedLastCommandLoggedUniqueIds() {
    }

    @Override
    public long debugGetOldestAvailable() {
        return -1;
    }

    @Override
    public long getTotalBytesInMem() {
        return 0;
    }

    @Override
    public long getTotalBytes() {
        return 0;
    }

    @Override
    public long getTotalBuffers() {
        return 0;
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        return 0;
    }

    @Override
    public long getDelayNanos() {
        return 0;
    }
}
