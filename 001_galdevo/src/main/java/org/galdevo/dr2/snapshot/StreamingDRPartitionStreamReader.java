/*
 * Buffers snapshot data for one consumer partition and hands it to the sender under flow control.
 * Subclasses call enqueue with each serialized chunk, and the partition's compression executor
 * turns the chunk into an InvocationBuffer on m_bufferQueue. A byte-counting semaphore limits how
 * much data is held in memory. getToSend drains that queue while fewer than MAX_INFLIGHT_BUFFERS
 * buffers are unacknowledged, and ack retires them. Once the subclass reports doneStreaming and
 * the last queued row is acknowledged, a single end-of-snapshot buffer carrying the trackers is
 * returned and nothing more is produced.
 */
package org.galdevo.dr2.snapshot;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.memory.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.DRPartitionStreamReader;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.InvocationBuffer;

/**
 * Stream all the buffers as soon as we receive them.
 * Once the stream is empty and all buffers acked, end of snapshot tracker will be sent.
 */
public abstract class StreamingDRPartitionStreamReader implements DRPartitionStreamReader {
    // Default limit in bytes for inflight sync snapshot buffers
    private static final int MEMORY_LIMIT = Integer.getInteger("DR_MEM_LIMIT", 10)*1024*1024;

    /**
     * Read once at class load, 3 by default; getToSend hands out nothing while this many buffers
     * await acknowledgement.
     */
    static final int MAX_INFLIGHT_BUFFERS = Integer.getInteger("DR_MAX_INFLIGHT_SNAPSHOT_BUFFERS", 3);

    /**
     * release gives back size() bytes to both the counter and the semaphore. Together with the
     * sizeDiff returned in enqueue, this restores the full maxSize reserved for the chunk.
     */
    private class SyncSnapshotBuffer extends InvocationBuffer {

        /**
         * Data buffer spanning startRow to endRow for this reader's partition, with zero unique
         * ids.
         */
        SyncSnapshotBuffer(long startRow, long endRow, DBBPool.BBContainer cont) {
            super(m_subscribeId.partitionId, startRow, endRow, 0, 0, InvocationBuffer.Type.SNAPSHOT, null,
                    new InvocationCompressionSerialization(cont));
        }

        /**
         * End marker whose DR id and unique ids come from the producer snapshot info; a null
         * container attaches no payload serialization.
         */
        private SyncSnapshotBuffer(DRLogSegmentId DRSnapshotInfo, DBBPool.BBContainer cont) {
            super(m_subscribeId.partitionId, DRSnapshotInfo.drId, 0, DRSnapshotInfo.spUniqueId,
                    DRSnapshotInfo.mpUniqueId, InvocationBuffer.Type.END_OF_SNAPSHOT, null,
                    cont == null ? null : new InvocationCompressionSerialization(cont));
        }

        @Override
        public void release() {
            super.release();
            m_bytesInMemory.addAndGet(-size());
            m_bytesInMemoryLimiter.release(size());
            discard();
        }
    }

    protected final LinkedBlockingQueue<InvocationBuffer> m_bufferQueue = new LinkedBlockingQueue<>();
    /**
     * End rows of buffers returned by getToSend that are not yet acknowledged, oldest first; its
     * size is the in-flight count.
     */
    final Queue<Long> m_inFlightBuffers = new ArrayDeque<>();
    private final AtomicLong m_bytesInMemory = new AtomicLong(0);
    /**
     * Permits are bytes, starting at MEMORY_LIMIT (10 * 1024 * 1024 = 10485760 by default);
     * enqueue waits here when they run out.
     */
    private final Semaphore m_bytesInMemoryLimiter = new Semaphore(MEMORY_LIMIT);
    /**
     * Highest end row passed to enqueue; getToSend compares it with m_lastAckedRow to tell that
     * every queued buffer was acknowledged.
     */
    protected volatile long m_lastQueuedRow = 0;
    private volatile long m_lastAckedRow = 0;
    final SubscribeId m_subscribeId;
    private final ExecutorService m_compressionExecutor;
    /**
     * Stays PAUSED until a subclass calls startStreaming.
     */
    private Mode m_mode = Mode.PAUSED;
    /**
     * Set when the end-of-snapshot buffer is returned, after which getToSend only returns null.
     */
    private boolean m_done = false;

    protected StreamingDRPartitionStreamReader(byte consumerClusterId, long consumerCreationId, int partitionId) {
        m_subscribeId = new SubscribeId(consumerClusterId, consumerCreationId, partitionId);
        m_compressionExecutor = DRProducer.getCompressionExecutor(partitionId);
    }

    /**
     * Reserves an upper bound before the compressed size is known and trims it later. For a
     * 1000-byte chunk with metadata size M, maxSize is M + 2000. If the buffer compresses to S
     * bytes, the task returns M + 2000 - S, and release later returns S.
     */
    protected void enqueue(long endRow, DBBPool.BBContainer cont) throws InterruptedException {
        // Worst case enlarge by at most 2x
        int maxSize = InvocationBuffer.metadataSize() + 2 * cont.b().remaining();
        // Each buffer starts where the previous one ended, so row ranges chain without gaps; the
        // field is updated before the async task so the next call sees it.
        long startRow = m_lastQueuedRow;
        m_lastQueuedRow = endRow;

        m_compressionExecutor.submit(() -> {
            InvocationBuffer ib = new SyncSnapshotBuffer(startRow, endRow, cont);

            // Gives back the unused part of the reservation once the real size is known.
            int sizeDiff = maxSize - ib.size();
            assert (sizeDiff >= 0);
            m_bytesInMemory.addAndGet(-sizeDiff);
            m_bytesInMemoryLimiter.release(sizeDiff);
            // After termination is requested, built buffers are discarded instead of queued.
            if (!shouldTerminate()) {
                m_bufferQueue.offer(ib);
            } else {
                ib.discard();
            }
        });

        // Waits in one-second slices so that a termination request ends the wait even if no
        // permits are returned.
        m_bytesInMemory.addAndGet(maxSize);
        while (!shouldTerminate() && !m_bytesInMemoryLimiter.tryAcquire(maxSize, 1, TimeUnit.SECONDS));
    }

    @Override
    public SubscribeId getSubscribeId() {
        return m_subscribeId;
    }

    @Override
    public void resume() {

    }

    protected void startStreaming() {
        m_mode = Mode.NORMAL;
    }

    protected InvocationBuffer createEndOfSnapshotBuffer() {
        byte[] mergedTrackerBytes = getSnapshotTrackers();
        DBBPool.BBContainer cont = InvocationBuffer.getAllocator().allocate(mergedTrackerBytes.length);
        ByteBuffer chunk = cont.b();
        chunk.put(mergedTrackerBytes);
        chunk.flip();
        return new SyncSnapshotBuffer(getProducerSnapshotInfo(), cont);
    }

    protected abstract boolean shouldTerminate();

    protected abstract boolean doneStreaming();

    protected abstract DRLogSegmentId getProducerSnapshotInfo();

    protected abstract byte[] getSnapshotTrackers();

    @Override
    public InvocationBuffer getToSend() {
        // Nothing is handed out after the end marker or while the in-flight limit is reached.
        if (!m_done && (m_inFlightBuffers.size() < MAX_INFLIGHT_BUFFERS)) {
            InvocationBuffer ib = m_bufferQueue.poll();
            if (ib != null) {
                long m_lastSentRow = ib.endDRId();
                m_inFlightBuffers.offer(m_lastSentRow);
            } else if (doneStreaming() && m_lastAckedRow >= m_lastQueuedRow) {
                ib = createEndOfSnapshotBuffer();
                m_done = true;
            }
            return ib;
        } else {
            return null;
        }
    }

    @Override
    public void ack(long row, boolean recordMetrics) {
        m_lastAckedRow = row;
        Long inFlightBuffer;
        // Retires every in-flight entry at or below the acknowledged row. For example, entries
        // [100, 200, 300] with ack 200 leave [300].
        while ((inFlightBuffer = m_inFlightBuffers.peek()) != null && inFlightBuffer <= row) {
            m_inFlightBuffers.poll();
        }
    }

    @Override
    public long getAcked() {
        return m_lastAckedRow;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_bytesInMemory.get();
    }

    @Override
    public long getTotalBytes() {
        return m_bytesInMemory.get();
    }

    @Override
    public long getTotalBuffers() {
        return m_bufferQueue.size();
    }

    @Override
    public long getLastAckedDRId() {
        return m_lastAckedRow;
    }

    @Override
    public boolean isEmpty() {
        return m_bufferQueue.isEmpty();
    }

    @Override
    public void clear() {
        delete();
    }

    @Override
    public void discard() {
        delete();
    }

    @Override
    public void delete() {
        // Only queued buffers are discarded; buffers already handed out are left to their holders.
        for (InvocationBuffer ib : m_bufferQueue) {
            ib.discard();
        }
        m_bufferQueue.clear();
    }

    @Override
    public long getNextDrId() {
        InvocationBuffer ib = m_bufferQueue.peek();
        // Long.MIN_VALUE stands for an empty queue.
        return ib == null ? Long.MIN_VALUE : ib.startDRId();
    }

    @Override
    public long getDelayNanos() {
        return -1;
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void pause() {
    }

    @Override
    public void notifyOfUpdatedLastCommandLoggedUniqueIds() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void resetToDRId(long drId, boolean is_switching) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long debugGetOldestAvailable() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    public long getLastQueuedRow() {
        return m_lastQueuedRow;
    }

    long getRowsConverted() {
        return 0L;
    }
}
