package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFutureTask;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.PersistentBinaryDeque;
import org.galdevo.utils.VoltTrace;

/**
 * The implementation of {@link DRPartitionStreamWriter} that writes binary log buffers of a
 * partition stream to a {@link PersistentBinaryDeque}.
 */
class DRBinaryLogDataWriter implements DRPartitionStreamWriter {
    private final static VoltLogger drLog = new VoltLogger("DR");
    /**
     * Guards replacing m_persistentStorage and reading or setting m_isClosed. Offers, syncs, reset
     * and close therefore never overlap.
     */
    private final Object m_persistentStorageLock = new Object();
    private PersistentBinaryDeque<?> m_persistentStorage;
    private volatile boolean m_isClosed = false;
    private final DRPartitionStream m_partitionStream;
    /**
     * Executor that writes the buffers of this partition to persistent storage.
     */
    private final ExecutorService m_compressionExecutor;
    /**
     * Maximum DRLogSegmentId in any InvocationBuffer queued to the compression thread for this
     * partition.
     */
    private final DRLogSegmentId.MutableBinaryLogInfo m_maxQueuedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();

    private final ExecutorService m_compressionCallbackExecutor;

    private FutureCallback<Integer> m_compressionCallback;

    private final DRPartitionStreamStats m_partitionStreamStats;

    /**
     * Constructor.
     *
     * @param partitionStream Underlying provider of binary logs
     * @param persistentStorage Storage for persisting generated binary logs
     * @param callbackQueue Queue on which the compression callbacks are run
     * @param partitionStreamStats Stats of the partition stream
     */
    DRBinaryLogDataWriter(DRPartitionStream partitionStream,
            PersistentBinaryDeque<?> persistentStorage, Queue<Runnable> callbackQueue,
            DRPartitionStreamStats partitionStreamStats) {
        m_partitionStream = partitionStream;
        m_persistentStorage = persistentStorage;
        // Obtained by partition id; writes and syncs both run on it.
        m_compressionExecutor =
                DRProducer.getCompressionExecutor(partitionStream.getPartitionId());
        m_compressionCallbackExecutor = CoreUtils.getQueueingExecutorService(callbackQueue);
        m_partitionStreamStats = partitionStreamStats;
    }

    @Override
    public int getPartitionId() {
        return m_partitionStream.getPartitionId();
    }

    void setCompressionCallback(FutureCallback<Integer> compressionCallback) {
        m_compressionCallback = compressionCallback;
    }

    @Override
    public boolean isEmpty() throws IOException {
        synchronized (m_persistentStorageLock) {
            return m_persistentStorage.getBufferCountAndSize().getFirst() == 0;
        }
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        // Runs on the compression executor, like the writes. If the executor runs tasks in order,
        // a sync follows writes queued earlier.
        ListenableFutureTask<Void> fut = ListenableFutureTask.create(() -> {
            if (!nofsync) {
                synchronized (m_persistentStorageLock) {
                    // After close the sync is skipped, but the callback still sees success.
                    if (!m_isClosed) {
                        m_persistentStorage.sync();
                    }
                }
            }
            // Let the caller's callback do something with the futures if it needs to.
            return null;
        });
        // The callback runs on the thread that completed the task. With nofsync it fires without
        // touching storage.
        Futures.addCallback(fut, syncCallback, CoreUtils.SAMETHREADEXECUTOR);
        m_compressionExecutor.submit(fut);
    }

    /**
     * Record the last queued transaction. The DR id is replaced, the unique ids only move forward.
     *
     * @param drId DR id of the last queued buffer
     * @param spUniqueId sp unique id of the last queued buffer
     * @param mpUniqueId mp unique id of the last queued buffer
     */
    @Override
    public void setLastQueuedTxn(long drId, long spUniqueId, long mpUniqueId) {
        // The DR id is overwritten even if it is lower. The unique ids only ever grow.
        m_maxQueuedSegmentId.drId = drId;
        m_maxQueuedSegmentId.spUniqueId = Math.max(m_maxQueuedSegmentId.spUniqueId, spUniqueId);
        m_maxQueuedSegmentId.mpUniqueId = Math.max(m_maxQueuedSegmentId.mpUniqueId, mpUniqueId);
    }

    /**
     * Queue a buffer to be written to persistent storage. Catalog update events received before
     * the integrity check are ignored.
     *
     * @return false if the buffer was ignored
     */
    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer ds) {
        // Dropped catalog updates queue no task and leave the max queued segment unchanged.
        if (ds.metadata().type() == InvocationBuffer.Type.EVENT &&
                m_partitionStream.isAwaitingIntegrityCheck() &&
                ds.metadata().event().m_type == ExecutionEngine.EventType.CATALOG_UPDATE) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("BinaryLogWriter for P" + getPartitionId()
                        + " is ignoring CATALOG UPDATE EVENT before integrity check");
            }
            return false;
        }
        if (drLog.isDebugEnabled() && m_partitionStream.isAwaitingIntegrityCheck()) {
            drLog.debug("Got Invocation Buffer[" + ds.metadata()
                    + "] before integrity check was performed");
        }
        if (drLog.isTraceEnabled()) {
            drLog.trace("Adding Buffer for P" + getPartitionId() + ": " + ds);
        }

        final InvocationBuffer metadata = ds.metadata();
        // Recorded before the write is queued, so the last queued ids cover buffers still in
        // flight.
        setLastQueuedTxn(metadata.endDRId(), metadata.endSpUniqueId(),
                         metadata.endMpUniqueId());
        ListenableFutureTask<Integer> fut = ListenableFutureTask.create(() -> {
                synchronized (m_persistentStorageLock) {
                    // Close may happen after queueing. The buffer is then cancelled, and the
                    // callback receives -1 instead of a byte count.
                    if (m_isClosed) {
                        ds.cancel();
                        return -1;
                    }

                    VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
                    if (traceLog != null) {
                        traceLog.add(() -> VoltTrace.beginDuration("writeBinLog",
                                                                   "partition", getPartitionId(),
                                                                   "startDRID", DRLogSegmentId.getDebugStringFromDRId(metadata.startDRId()),
                                                                   "endDRID", DRLogSegmentId.getDebugStringFromDRId(metadata.endDRId()),
                                                                   "lastSpUniqueId", UniqueIdGenerator.toShortString(metadata.endSpUniqueId()),
                                                                   "lastMpUniqueId", UniqueIdGenerator.toShortString(metadata.endMpUniqueId())));
                    }
                    final int written = m_persistentStorage.offer(ds);
                    // The value returned by offer is added to the on-disk stats.
                    m_partitionStreamStats.incOnDisk(written);
                    m_partitionStreamStats.setWrittenProtocolVersion(m_partitionStream.getProtocolVersion());
                    if (traceLog != null) {
                        traceLog.add(VoltTrace::endDuration);
                    }

                    return written;
                }
            });
        // Guava rejects a null callback, so setCompressionCallback must run before the first add.
        // The callback runs on the queueing executor fed by the callback queue.
        Futures.addCallback(fut, m_compressionCallback, m_compressionCallbackExecutor);
        m_compressionExecutor.submit(fut);
        return true;
    }

    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector)
            throws IOException {
        m_persistentStorage.parseAndTruncate(ibCollector);
    }

    @Override
    public long getLastQueuedDRId() {
        if (m_maxQueuedSegmentId != null) {
            return m_maxQueuedSegmentId.drId;
        }
        return -1;
    }

    /**
     * Get the later of the timestamps of the last queued sp and mp unique ids.
     *
     * @return timestamp
     */
    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        // The later of the two timestamps is returned, so either an sp or an mp transaction can
        // set it.
        long lastQueuedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(
            m_maxQueuedSegmentId.spUniqueId);
        long lastQueuedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(
            m_maxQueuedSegmentId.mpUniqueId);
        return Math.max(lastQueuedSpTimestamp, lastQueuedMpTimestamp);
    }

    public PersistentBinaryDeque<?> getPersistentBinaryDeque() {
        return m_persistentStorage;
    }

    /**
     * Reset the persistent storage of stream, i.e. its associated
     * {@link PersistentBinaryDeque}, to a new, empty {@code PersistentBinaryDeque}
     */
    PersistentBinaryDeque<?> resetPersistentStorage(String pbdNonce, File drLogDir) throws IOException {
        synchronized (m_persistentStorageLock) {
            // The old deque is closed and deleted before the new one is built. The lock keeps
            // queued writes and syncs from reaching either deque in between.
            m_persistentStorage.closeAndDelete();
            m_persistentStorage = PersistentBinaryDeque.builder(pbdNonce, drLogDir, drLog)
                    .build();
            return m_persistentStorage;
        }
    }

    /**
     * Marks the writer as closed. Buffers queued after this point are cancelled instead of
     * written, and syncs are skipped.
     */
    public void close() {
        synchronized (m_persistentStorageLock) {
            // Tasks already queued check this flag when they run, then cancel their buffers or
            // skip the sync.
            m_isClosed = true;
        }
    }

    DRLogSegmentId.MutableBinaryLogInfo getMaxQueuedSegmentId() {
        // Returns the live mutable object, which later adds keep changing.
        return m_maxQueuedSegmentId;
    }
}
