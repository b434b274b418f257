/*
 * Manages one partition's DR binary log on the producer side. It owns a persistent binary deque on
 * disk, one writer that appends serialized invocation buffers to it, and one reader per consumer
 * cluster, all sharing that deque. The constructor reopens or recreates the deque based on the
 * start mode. When existing files are kept on recover or rejoin, an integrity check stays pending
 * until truncateLogForRestore, performIntegrityCheck or clear resolves it. The last durable SP and
 * MP unique ids are tracked and raised as command logging advances, and readers are notified of
 * each raise. Writer compression results fan out to every reader and then to the caller's
 * callback.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.dr2.metrics.DRProducerPartitionMetricRecorder;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

class DRBinaryLogPartitionStream implements DRPartitionStream {

    /**
     * Recorder handed to each reader created by addDRStreamReader.
     */
    private final DRProducerPartitionMetricRecorder drProducerPartitionRecorder;

    /**
     * Gathers results across one parseAndTruncate pass: the total bytes kept and the highest SP
     * and MP unique ids seen, with -1 meaning none was seen.
     */
    private static final class TruncationResponseCallback
        implements PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback {
        private long m_spUniqueId = -1;
        private long m_mpUniqueId = -1;
        private long m_bytesWritten;

        @Override
        public void bytesWritten(int bytes) {
            m_bytesWritten += bytes;
        }

        /**
         * Keeps the maximum of each id and ignores nulls; for example, calls with (5, null) then
         * (3, 7) leave sp 5 and mp 7.
         */
        void setUniqueIds(Long spUniqueId, Long mpUniqueId) {
            if (spUniqueId != null && m_spUniqueId < spUniqueId) {
                m_spUniqueId = spUniqueId;
            }
            if (mpUniqueId != null && m_mpUniqueId < mpUniqueId) {
                m_mpUniqueId = mpUniqueId;
            }
        }
    }

    /**
     * Starts at -1 so the first non-negative handle is accepted; advanceTruncationHandle only lets
     * it grow.
     */
    private long m_lastTruncationHandle = -1;
    private final int m_partitionId;
    private final File m_drLogDir;
    /**
     * Cursor name used for the placeholder opened by addSyncSnapshotPlaceholder and closed by
     * removeSyncSnapshotPlaceholder.
     */
    private static final String SNAPSHOT_PLACEHOLDER_CURSOR_ID = "snapshot_placeholder";
    private BinaryDequeReader<?> m_snapshotPlaceholder;
    /**
     * Keyed by consumer cluster id; addDRStreamReader rejects a second reader for the same id.
     */
    private final Map<Byte, DRBinaryLogPartitionStreamReader> m_readers = new HashMap<>();
    private final DRBinaryLogDataWriter m_writer;
    /**
     * Not final because clear() swaps in a new deque, which must then be handed to each reader.
     */
    private PersistentBinaryDeque<?> m_pbd;
    private final byte m_producerClusterId;
    private final ProducerDRGateway.Mode m_mode;
    private final String m_pbdNonce;
    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;
    private final DRPartitionStreamStats m_partitionStreamStats;
    /**
     * Set only when the deque was built from existing files in RECOVER or REJOIN mode; cleared by
     * performIntegrityCheck, truncateLogForRestore or clear.
     */
    private boolean m_awaitingIntegrityCheck;
    private static final VoltLogger drLog = new VoltLogger("DR");
    private int m_protocolVersion;

    DRBinaryLogPartitionStream(
            int partitionId,
            byte producerClusterId,
            ProducerDRGateway.Mode mode,
            long lastDurableSpUniqueId,
            long lastDurableMpUniqueId,
            LinkedBlockingQueue<Runnable> taskQueue,
            File drLogDir,
            final FutureCallback<Integer> callback,
            int agreedProtocolVersion,
            DRProducerPartitionMetricRecorder drProducerPartitionRecorder) throws IOException {
        m_partitionId = partitionId;
        m_producerClusterId = producerClusterId;
        m_mode = mode;

        // These checks run only when assertions are enabled; otherwise negative ids are stored
        // unchecked.
        assert(lastDurableSpUniqueId >= 0);
        assert(lastDurableMpUniqueId >= 0);
        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        if (drLog.isDebugEnabled()) {
            drLog.debug("Last durable command logged (before init) for P" + m_partitionId + " is SpUniqueId "
                    + UniqueIdGenerator.toShortString(lastDurableSpUniqueId) + " MpUniqueId "
                    + UniqueIdGenerator.toShortString(lastDurableMpUniqueId));
        }

        m_drLogDir = drLogDir;
        m_snapshotPlaceholder = null;

        // The nonce, built from cluster and partition, names this deque's files inside the DR log
        // directory, so each partition reopens its own files.
        m_pbdNonce = DRProducer.createPBDNonce(m_producerClusterId, m_partitionId);
        m_pbd = PersistentBinaryDeque.builder( m_pbdNonce, new File( m_drLogDir.getAbsolutePath()), drLog).build();
        // Recover and rejoin keep old data for a later check; any other mode deletes it and builds
        // an empty deque under the same nonce.
        if (m_pbd.initializedFromExistingFiles()) {
            if (m_mode == ProducerDRGateway.Mode.RECOVER || m_mode == ProducerDRGateway.Mode.REJOIN) {
                m_awaitingIntegrityCheck = true;
            } else {
                drLog.info("Clearing the pre-existing DR log data due to CREATE/JOIN start action");
                //if running new cluster, clear the existing DR log data
                m_pbd.closeAndDelete();
                m_pbd = PersistentBinaryDeque.builder(m_pbdNonce, new File(m_drLogDir.getAbsolutePath()), drLog)
                    .build();
            }
        }

        // Stats are seeded from whatever the deque holds now, so reopened data is counted from the
        // start.
        final Pair<Integer, Long> countAndSize = m_pbd.getBufferCountAndSize();
        m_partitionStreamStats = new DRPartitionStreamStats(countAndSize.getFirst(), countAndSize.getSecond(), agreedProtocolVersion);
        m_writer = new DRBinaryLogDataWriter(this, m_pbd, taskQueue, m_partitionStreamStats);
        // Readers are notified before the caller's callback, in the same order on success and on
        // failure.
        m_writer.setCompressionCallback(new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer bytesWritten) {
                for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                    reader.getCompressionCallback().onSuccess(bytesWritten);
                }
                callback.onSuccess(bytesWritten);
            }
            @Override
            public void onFailure(Throwable t) {
                for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                    reader.getCompressionCallback().onFailure(t);
                }
                callback.onFailure(t);
            }
        });
        m_protocolVersion = agreedProtocolVersion;
        this.drProducerPartitionRecorder = drProducerPartitionRecorder;
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) throws IOException {
        if (m_readers.containsKey(consumerClusterId)) {
            throw new RuntimeException("DRPartitionStreamReader was already set up for consumer cluster " + consumerClusterId);
        }
        final DRBinaryLogPartitionStreamReader reader =
            new DRBinaryLogPartitionStreamReader(
                    m_producerClusterId, m_partitionId, consumerClusterId, consumerCreationId,
                    this, m_pbd, drProducerPartitionRecorder);
        m_readers.put(consumerClusterId, reader);
        return reader;
    }

    /**
     * Insert a new cursor at the current PBD tail, preventing truncation before this cursor's read offset.
     * The cursor start at this tail memorized point so it can distinguish snapshot data from regular data
     * coming from the iv2 mailbox.
     * @throws IOException
     */
    public void addSyncSnapshotPlaceholder() throws IOException {
        // Only one placeholder cursor may exist at a time; a second call throws instead of
        // replacing it.
        if (m_snapshotPlaceholder != null) {
            throw new RuntimeException("A sync snapshot placeholder cursor was already added");
        }
        m_snapshotPlaceholder = m_pbd.openForRead(SNAPSHOT_PLACEHOLDER_CURSOR_ID);
    }

    /**
     * Does nothing if no placeholder is open, so it can be called more than once.
     */
    public void removeSyncSnapshotPlaceholder() {
        if (m_snapshotPlaceholder != null) {
            m_pbd.closeCursor(SNAPSHOT_PLACEHOLDER_CURSOR_ID, true);
            m_snapshotPlaceholder = null;
        }
    }

    @Override
    public boolean removeDRStreamReader(byte consumerClusterId) {
        // Discards the removed reader, if any, and reports whether no readers remain, even when
        // the id was never registered.
        DRBinaryLogPartitionStreamReader reader = m_readers.remove(consumerClusterId);
        if (reader != null) {
            reader.discard();
        }
        return m_readers.isEmpty();
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return m_readers.isEmpty();
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public DRBinaryLogPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        return m_readers.get(consumerClusterId);
    }

    @Override
    public DRBinaryLogDataWriter getDRStreamWriter() {
        return m_writer;
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer) {
        return m_writer.add(serializer);
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // Takes the larger of the writer's highest queued ids and the stored ones; for example,
        // queued sp 120 with stored 100 leaves 120.
        DRLogSegmentId.MutableBinaryLogInfo maxQueuedSegmentId = m_writer.getMaxQueuedSegmentId();
        m_lastDurableSpUniqueId = Math.max(maxQueuedSegmentId.spUniqueId, m_lastDurableSpUniqueId);
        m_lastDurableMpUniqueId = Math.max(maxQueuedSegmentId.mpUniqueId, m_lastDurableMpUniqueId);
        if (drLog.isDebugEnabled()) {
            drLog.debug("Last durable transaction for P" + m_partitionId + " after recover is DR Seq Num "
                    + DRLogSegmentId.getDebugStringFromDRId(maxQueuedSegmentId.drId)
                    + " (SpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId)
                    + " MpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId) + ")");
        }
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        if (m_lastDurableSpUniqueId < spUniqueId) {
            m_lastDurableSpUniqueId = spUniqueId;
            if (m_lastDurableMpUniqueId < mpUniqueId) {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for P" + m_partitionId
                            + " is SpUniqueId " + UniqueIdGenerator.toShortString(spUniqueId)
                            + " MpUniqueId " + UniqueIdGenerator.toShortString(mpUniqueId));
                }
                m_lastDurableMpUniqueId = mpUniqueId;
            } else {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for P" + m_partitionId
                            + " is SpUniqueId " + UniqueIdGenerator.toShortString(spUniqueId));
                }
            }
            for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                reader.notifyOfUpdatedLastCommandLoggedUniqueIds();
            }
        } else if (m_lastDurableMpUniqueId < mpUniqueId) {
            if (drLog.isTraceEnabled()) {
                drLog.trace("Last durable command logged for P" + m_partitionId
                        + " is MpUniqueId " + UniqueIdGenerator.toShortString(mpUniqueId));
            }
            m_lastDurableMpUniqueId = mpUniqueId;
            for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                reader.notifyOfUpdatedLastCommandLoggedUniqueIds();
            }
        }
    }

    @Override
    public void advanceTruncationHandle(long truncationHandle) {
        // Older or equal handles are ignored, so the stored handle never moves backward.
        if (m_lastTruncationHandle < truncationHandle) {
            if (drLog.isTraceEnabled()) {
                drLog.trace("Advances truncationHandle  from " + m_lastTruncationHandle + " to " + truncationHandle);
            }
            m_lastTruncationHandle = truncationHandle;
        }
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    public long getLastTruncationHandle() {
        return m_lastTruncationHandle;
    }

    public DRPartitionStreamStats getPartitionStreamStats() {
        return m_partitionStreamStats;
    }

    /**
     * Assigns directly, bypassing the only-grow check in updateLastCommandLoggedUniqueIds, so it
     * can lower the id.
     */
    void debugForceCommandLoggedSpUniqueId(long spUniqueId) {
        m_lastDurableSpUniqueId = spUniqueId;
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        m_writer.sync(nofsync, syncCallback);
    }

    @Override
    public void truncateLogForRestore(Long snapshotRestoreSequenceNumber) throws Exception {
        if (!isAwaitingIntegrityCheck()) {
            return;
        }

        // Only a recover with a known restore sequence number truncates; otherwise just check integrity
        if (snapshotRestoreSequenceNumber == null || m_mode != ProducerDRGateway.Mode.RECOVER) {
            performIntegrityCheck();
            return;
        }

        // A negative restore sequence number means no DR data survives, so the whole log is
        // cleared.
        if (snapshotRestoreSequenceNumber < 0) {
            clear();
        } else {
            long truncationDRId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, snapshotRestoreSequenceNumber);
            if (drLog.isDebugEnabled()) {
                drLog.debug("Truncating all dr transactions for P" + m_partitionId + " after drId "
                        + snapshotRestoreSequenceNumber);
            }
            AtomicReference<Exception> errorRef = new AtomicReference<>();
            TruncationResponseCallback dsCallback = new TruncationResponseCallback();
            // The lambda runs once per buffer; errorRef carries the first exception out because
            // the callback cannot throw it.
            m_pbd.parseAndTruncate((bb) -> {
                // After the first failure, later buffers are left untouched by returning no
                // truncator response.
                if (errorRef.get() != null) {
                    return null;
                }
                try {
                    // Size is read before truncation, since the truncator may consume the buffer.
                    int inputBufSize = bb.b().remaining();
                    final InvocationBufferTruncator.TruncationResult retval =
                            InvocationBufferTruncator.truncateToDRId(bb, truncationDRId, dsCallback);
                    dsCallback.setUniqueIds(retval.spUniqueId, retval.mpUniqueId);
                    if (retval.truncatorResponse == null) {
                        // no truncator response: count the whole input buffer
                        dsCallback.bytesWritten(inputBufSize);
                    }
                    return retval.truncatorResponse;
                } catch (Exception e) {
                    errorRef.set(e);
                    return null;
                }
            });
            // Cleared before the error is rethrown, so a failed truncation is not retried by a
            // later call.
            m_awaitingIntegrityCheck = false;
            Exception e = errorRef.get();
            if (e != null) {
                throw e;
            }

            // Stats are overwritten with the surviving buffer count and the bytes kept, replacing
            // the values counted at open.
            final int numPBDObjects = m_pbd.getBufferCountAndSize().getFirst();
            m_partitionStreamStats.set(numPBDObjects, dsCallback.m_bytesWritten);
            // Raises the durable ids only if the truncated data holds newer ones; -1 from an empty
            // log changes nothing.
            updateLastCommandLoggedUniqueIds(dsCallback.m_spUniqueId, dsCallback.m_mpUniqueId);
            m_writer.setLastQueuedTxn(truncationDRId, dsCallback.m_spUniqueId, dsCallback.m_mpUniqueId);
        }
        // Reached after a clear or a truncation, but not after the integrity-check-only path,
        // which returns earlier.
        for (final DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.fillAllSendQueueWithPersistentBuffer();
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the writer before the deque it writes to, then discards readers while leaving
        // them in the map.
        m_writer.close();
        m_pbd.close();
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.discard();
        }
    }

    /**
     * This method will empty the on-disk data and allow to start replicating new transactions.
     * It will delete the on-disk files and replace the PersistentBinaryDeque, without closing
     * the DRBinaryLogDataWriter
     */
    @Override
    public void clear() throws IOException {
        // The writer builds the replacement deque. Each reader is pointed at it before its own
        // clear, so no reader keeps the deleted one.
        File drLogDir = new File( m_drLogDir.getAbsolutePath());
        m_pbd = m_writer.resetPersistentStorage(m_pbdNonce, drLogDir);
        m_awaitingIntegrityCheck = false;
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.setPersistentBinaryDeque(m_pbd);
            reader.clear();
        }
    }

    @Override
    public void delete() throws IOException {
        // Removes the files and resets stats; readers are deleted but stay in the map.
        m_writer.close();
        m_pbd.closeAndDelete();
        m_partitionStreamStats.clear();
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.delete();
        }
    }

    @Override
    public void performIntegrityCheck() throws IOException {
        if (!isAwaitingIntegrityCheck()) {
            return;
        }
        // Perform an integrity check on the pbds. The offset isn't useful here.
        m_pbd.scanEntries((b) -> -1);
        m_awaitingIntegrityCheck = false;
    }

    @Override
    public boolean isAwaitingIntegrityCheck() {
        return m_awaitingIntegrityCheck;
    }

    public DRRoundTripTimeStats getDRRoundTripTimeStats(int clusterId) {
        // The int is cast to byte to match the map's keys, so 200 looks up key -56, as it does
        // when the reader is added. An unknown id yields empty stats.
        if (m_readers.containsKey((byte)clusterId)) {
            return m_readers.get((byte)clusterId).getDRRoundTripTimeStats();
        }
        return DRRoundTripTimeStats.createEmpty();
    }

    @Override
    public DRPartitionStream setProtocolVersion(int version) {
        // The new version also goes to the stats as the written protocol version; the stream is
        // returned for chaining.
        m_protocolVersion = version;
        if (m_partitionStreamStats != null) {
            m_partitionStreamStats.setWrittenProtocolVersion(m_protocolVersion);
        }
        return this;
    }

    @Override
    public int getProtocolVersion() {
        return m_protocolVersion;
    }
}
