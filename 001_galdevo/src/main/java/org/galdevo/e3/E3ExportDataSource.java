/*
 * Collects export buffers for one table and partition, appends them to a persistent block queue
 * and wakes the attached readers. Most state changes run as tasks on a per-partition executor.
 * Public calls such as pushExportBuffer, truncateExportToSeqNo, updateCatalog, applyTopic and the
 * shutdown methods mostly just queue such a task, so callers see the effects later or through a
 * returned future. An E3ExportCoordinator, created over ZooKeeper, tracks leadership, mastership
 * and the start sequence number; its callbacks move readers forward, delete old queue entries and
 * turn topic retention on or off. For topics the source also applies retention policies, builds
 * stats rows and exchanges gap-fill messages with replicas to copy missing ranges into the queue.
 * The expected order is construct, createCoordinator, optional truncation or recovery, then
 * setReadyForPolling, whose task initializes the coordinator once.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.GaldeVo;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Topic;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.topics.EncodedTopicGapSlicer;
import org.galdevo.e3.topics.OpaqueTopicGapSlicer;
import org.galdevo.e3.topics.TopicRetention;
import org.galdevo.e3.topics.TopicStatsSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.MigrateRowsDeleter;
import org.galdevo.export.StreamBlock;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.DurableCursor;

/**
 * The data source for a single partition/table pair of an E3 stream.
 */
public class E3ExportDataSource implements Comparable<E3ExportDataSource> {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    /**
     * Used where messages could otherwise repeat for every pushed buffer, such as buffers pushed
     * to a closed source; it logs at WARN at most once per 60000 ms interval.
     */
    private final RateLimitedLogger exportLogLimited = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1),
            exportLog, Level.WARN);
    private final String m_tableName;
    private final int m_partitionId;
    private final int m_siteId;
    /**
     * Bounds the pushes in flight to 16. pushExportBuffer acquires a permit before queuing a task,
     * and the task's finally block or the rejection handler returns it, so a seventeenth caller
     * blocks until an earlier buffer has been processed.
     */
    private final Semaphore m_bufferPushPermits = new Semaphore(16);
    /**
     * Obtained for this partition id in the constructor and handed back through freeExecutor in
     * onCoordinatorShutdown; after that, queued work cannot be relied on to run.
     */
    private final ListeningExecutorService m_es;
    /**
     * Holds both sides of gap filling: serving ranges to replicas that ask for them and requesting
     * ranges this queue lacks.
     */
    private final GapFillManager m_gapFillManager;
    /**
     * Accumulates FetchStats deltas through a synchronized update; getTopicStatsRow locks it so
     * the fields it reads form one consistent snapshot.
     */
    private final AccumulatedFetchStats m_fetchStats = new AccumulatedFetchStats();
    /**
     * Persistent queue of StreamBlocks, named after table and partition; reader creation, gap
     * writers, retention, truncation and deletion all go through it.
     */
    private final E3StreamBlockQueue m_committedBuffers;

    // Current generation id
    private volatile long m_currentGenerationId;
    /**
     * Set to true by closeAndDelete and shutdown before their executor task is queued, so pushes
     * and catalog updates arriving afterwards are dropped instead of touching a closing queue.
     */
    private volatile boolean m_closed = false;
    private volatile boolean m_isLocalPartition;
    /**
     * Checked first by startStopTopicRetention; while false, retention enforcement is neither
     * started nor stopped.
     */
    private volatile boolean m_readyForPolling; // Only set in the context of the ES

    // The topic this data source represents, if any
    private volatile E3Topic m_topic;

    // Table migration-associated state
    private class E3MigrateRowsDeleter extends MigrateRowsDeleter {
        /**
         * Decides whether pushExportBufferImpl deletes migrated rows as buffers arrive; only topic
         * targets trigger the deletion there.
         */
        private final boolean m_isTopicTarget;

        E3MigrateRowsDeleter(String tableName, int partitionId, boolean isTopicTarget) {
            super(tableName, partitionId);
            m_isTopicTarget = isTopicTarget;
        }

        boolean isTopicTarget() {
            return m_isTopicTarget;
        }
    }

    /**
     * Null until setupMigrateRowsDeleter runs; pushExportBufferImpl checks for null before use.
     */
    private volatile E3MigrateRowsDeleter m_migrateRowsDeleter;

    // The coordinator for this source
    volatile E3ExportCoordinator m_coordinator;
    /**
     * Kept with m_hostId only to build the coordinator in createCoordinator.
     */
    private volatile ZooKeeper m_zk;
    private volatile Integer m_hostId;

    // The initial sequence number this source should start delivering from
    private volatile long m_initialSeqNo = 1L;

    // Highest released sequence number during rejoin/recovery
    private volatile long m_recoveredSeqNo = -1L;

    // Cached first seqNo and its timestamp
    private long m_firstSeqNo;
    /**
     * Refreshed only when the queue reports a different first sequence number, so repeated stats
     * requests don't re-read the timestamp from the queue.
     */
    private long m_firstSeqNoTimestamp;
    /**
     * Set by setReadyForPolling and written through updateDurableCursor, which on local topic
     * partitions records the deletion point before old entries are removed.
     */
    private DurableCursor m_durableCursor;
    /**
     * Looked up lazily on the first cursor update and reused afterwards, so the slot search runs
     * only once per source.
     */
    private Integer m_durableCursorSlot;
    /**
     * Holds the newest requested delete point; each queued task compares against it so stale
     * requests are skipped.
     */
    private volatile long m_lastDeletePoint;

    // The status of this export stream
    public enum StreamStatus {
        ACTIVE, // Enabled and exporting
        DROPPED, // Dropped by user
        BLOCKED // Exporting has been blocked by export gap
    }
    /**
     * Changed only through the synchronized setStatus; read without locking by getStatus and
     * toString.
     */
    private volatile StreamStatus m_status = StreamStatus.ACTIVE;

    // Last queued timestamp (in microseconds)
    private volatile long m_lastQueuedTimestamp = 0;

    // Tuple counter to assign locally to export buffers
    private volatile long m_tupleCount = 0;

    // The readers
    private final Map<String, E3ExportDataSourceReader> m_readers = new ConcurrentHashMap<>();

    /**
     * Ranges of sequence numbers present in the queue. It is rebuilt by the constructor and after
     * stale-block purging, extended on every push, cut back on truncation, and passed to the
     * coordinator when it is initialized.
     */
    private ExportSequenceNumberTracker m_initialTracker = new ExportSequenceNumberTracker();

    // Current topic retention rules
    private TopicRetention m_topicRetention = new TopicRetention();
    /**
     * applyTopicImpl compares a new effective limit with this cached value to decide whether
     * retention must be reset.
     */
    private long m_topicRetentionLimit = m_topicRetention.getEffectiveLimit(); // Cached for ease of checking

    /**
     * Registered against this source and the fetch stats by registerMetrics and deregistered when
     * the source is closed and deleted.
     */
    private final TopicMetricsRecorder topicMetricsRecorder = TopicMetricsRecorder.create();

    /**
     * Opens or creates the queue, builds the initial tracker from a gap scan of the existing data,
     * then gets the executor and gap-fill manager. No coordinator exists yet; createCoordinator
     * must run before any method that dereferences m_coordinator.
     */
    public E3ExportDataSource(
            String name,
            int partitionId,
            int siteId,
            long genId,
            String directory,
            boolean isLocalPartition,
            boolean isNew,
            E3Messenger messenger) throws IOException {
        m_tableName = name;
        m_currentGenerationId = genId;
        m_partitionId = partitionId;
        m_siteId = siteId;

        // The queue name joins table and partition, e.g. table ORDERS on partition 3 gives
        // ORDERS_3, so each pair has its own files in the shared directory.
        String nonce = m_tableName + "_" + partitionId;
        m_committedBuffers = new E3StreamBlockQueue(
                directory, nonce, m_tableName, partitionId, genId, isNew);
        // Replaces the empty tracker from the field initializer with the ranges actually found on
        // disk, so the coordinator learns about data that existed before this run.
        m_initialTracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " reading from initial PBD:" + m_initialTracker.toString());
        }

        m_isLocalPartition = isLocalPartition;
        m_es = GaldeVo.getE3ExecutorFactory().getExecutor(m_partitionId);
        // GapFillManager's constructor passes m_es to its server session manager, so it must be
        // created after m_es is assigned on the line above.
        m_gapFillManager = new GapFillManager(messenger);
    }

    /**
     * Deregistering first keeps repeated topic applications from leaving an earlier registration
     * behind; applyTopic calls this after every apply.
     */
    private void registerMetrics() {
        topicMetricsRecorder.deregister();
        topicMetricsRecorder.register(this, m_fetchStats);
    }

    /**
     * Create and register coordinator
     * @param zk The ZooKeeper
     * @param hostId The host id
     */
    public void createCoordinator(ZooKeeper zk, int hostId) {
        m_zk = zk;
        m_hostId = hostId;
        m_coordinator = new E3ExportCoordinator(m_zk, "/db/export_coordination", m_hostId, this);
    }

    public E3ExportCoordinator getCoordinator() {
        assert (m_coordinator != null);
        return m_coordinator;
    }

    /**
     * Set the ready-for-polling flag and the durable cursor; on the ES, start or stop
     * topic retention and initialize the coordinator if not yet initialized.
     */
    public void setReadyForPolling(boolean readyForPolling, DurableCursor durableCursor) {
        m_durableCursor = durableCursor;
        m_committedBuffers.setUpDeferredDeleter(this.isTopic()
                ? this::saveRetentionPoint : durableCursor);
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                m_readyForPolling = readyForPolling;
                startStopTopicRetention();
                if (!m_coordinator.isCoordinatorInitialized()) {
                    m_coordinator.initialize(m_recoveredSeqNo, m_initialSeqNo, m_initialTracker);
                }
            }
        });
    }

    /**
     * Set the last delete point
     * @param lastDeletePoint The last delete point
     */
    public void setLastDeletePoint(long lastDeletePoint) {
        assert lastDeletePoint > 0;
        m_lastDeletePoint = lastDeletePoint;
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                if (m_lastDeletePoint == lastDeletePoint) {
                    m_coordinator.onReleasedSeqNo(m_lastDeletePoint);
                }
            }
        });
    }

    /**
     * Save the retention deletion point as the last delete point when retention is enabled
     *
     * @param deleteAction
     */
    private void saveRetentionPoint(Runnable deleteAction) {
        setLastDeletePoint(m_committedBuffers.getRetentionDeletionPoint());
    }
    /**
     * Records cursorPoint in this source's slot and then gives deleteAction to the cursor's
     * execute, so the recorded point is updated before the deletion is handed over.
     */
    private void updateDurableCursor(long cursorPoint, Runnable deleteAction) {
        if (m_durableCursorSlot == null) {
            m_durableCursorSlot = m_durableCursor.slotForBlockId(getPartitionId(), getTableName());
        }
        m_durableCursor.updateCursor(m_durableCursorSlot, cursorPoint);
        m_durableCursor.execute(deleteAction);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + ": updated durable cursor to "  + cursorPoint);
        }

    }
    /**
     * Start or stop topic retention enforcement depending on my role
     * and my state wrt recovery.
     * Must be called on ES
     */
    private void startStopTopicRetention() {
        if (!m_readyForPolling) {
            return;
        }
        if (!m_coordinator.isCoordinatorInitialized()) {
            return;
        }
        if (m_topicRetention == null) {
            // No retention policy set yet
            return;
        }

        if (m_coordinator.isPartitionLeader() ||
                m_topicRetention.getPolicy() == TopicRetention.Policy.COMPACT) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": starting retention policy enforcement");
            }
            m_committedBuffers.startRetentionPolicyEnforcement();
        }
        else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": stopping retention policy enforcement");
            }
            m_committedBuffers.stopRetentionPolicyEnforcement();
        }
    }

    /**
     * Called on leadership changes so that only the new leader, or any replica under COMPACT,
     * keeps enforcing retention; ignored once closed.
     */
    void onPartitionLeaderChanged() {
        if (isClosed()) {
            return;
        }
        if (exportLog.isDebugEnabled() && m_coordinator.isPartitionLeader()) {
            exportLog.debugFmt("%s became partition leader", this);
        }
        startStopTopicRetention();
    }

    /**
     * Only non-topic streams react: when this replica becomes master, every reader resumes
     * polling. Topic streams just log.
     */
    void onMastershipChanged() {
        if (isClosed()) {
            exportLog.infoFmt("%s is closed, ignoring mastership change", this);
            return;
        }
        if (exportLog.isDebugEnabled() && m_coordinator.isMaster()) {
            exportLog.debugFmt("%s became partition master", this);
        }
        if (!isTopic() && m_coordinator.isMaster()) {
            // As master of a non-topic stream, resume polling on all readers
            for (E3ExportDataSourceReader reader : m_readers.values()) {
                reader.resumePolling();
            }
        }
    }

    /**
     * Moves every reader to the new start and, for topics, deletes entries below it. Example:
     * startSeqNo 101 deletes through entry 100. Local partitions record the point in the durable
     * cursor first; other partitions delete at once.
     */
    public void onStartSeqNoUpdated(long startSeqNo) {
        if (isClosed()) {
            return;
        }
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.updateStartSeqNo(startSeqNo);
        }

        if (isTopic()) {
            long entryToDelete = startSeqNo - 1;

            if (isLocalPartition()) {
                updateDurableCursor(entryToDelete,
                        () -> deleteToEntryId(entryToDelete));
            }
            else {
                deleteToEntryId(entryToDelete);
            }
        }
    }

    /**
     * Failures are logged and swallowed so a failed file deletion does not interrupt the caller's
     * start-seqNo update.
     */
    private void deleteToEntryId(long entryId) {
        try {
            m_committedBuffers.deleteToEntryId(entryId);
        }
        catch (Throwable t) {
            exportLog.warn("Unexpected error trying to delete old PBD files based on update from remote leader", t);
        }
    }

    /**
     * Return the first seq no currently available
     * @return Pair containing seqNo and timestamp
     * @throws IOException
     */
    Pair<Long, Long> getFirstSeqNoAndTimestamp() throws IOException {

        long newSeqNo = m_committedBuffers.getFirstSeqNo();
        if (newSeqNo != m_firstSeqNo) {
            m_firstSeqNoTimestamp = m_committedBuffers.getFirstSeqNoTimestamp();
            m_firstSeqNo = newSeqNo;
        }
        return new Pair<>(m_firstSeqNo, m_firstSeqNoTimestamp);
    }
    /**
     * Return the bytes present on disk for this source
     * @return bytes on disk
     * @throws IOException
     */
    public long getBytesOnDisk() throws IOException {
        return m_committedBuffers.getBytesOnDisk();
    }

    /**
     * @return The local partition flag
     */
    public boolean isLocalPartition() {
        return m_isLocalPartition;
    }

    /**
     * @return A flag indicating this data source is closed
     */
    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Set the status of this stream
     * @param status The new status
     */
    public synchronized void setStatus(StreamStatus status) {
        m_status = status;
    }

    /**
     * @return The status for this stream
     */
    public StreamStatus getStatus() {
        return m_status;
    }

    /**
     * @return The active seqNo
     * @throws IOException
     */
    public long getFirstSeqNo() throws IOException {
        return m_coordinator.getStartSeqNo();
    }

    /**
     * @return The timestamp (in microseconds) of the last buffer pushed.
     */
    public long getLastQueuedTimestamp() {
        return m_lastQueuedTimestamp;
    }

    /**
     * @return The tuple count
     */
    public long getTupleCount() {
        return m_tupleCount;
    }

    /**
     * Process a stream control operation. On RELEASE, releases the gap of every blocked reader.
     * @param operation The control operation
     * @return true if any reader was released
     */
    public boolean processExportControl(StreamControlOperation operation) {
        boolean released = false;
        switch (operation) {
        case RELEASE:
            for (E3ExportDataSourceReader reader : m_readers.values()) {
                if (reader.isBlocked()) {
                    reader.releaseGap();
                    released = true;
                }
            }
            break;
        default:
            break;
        }
        return released;
    }

    /**
     * Non-topics and operations other than RELEASE complete the future exceptionally at once;
     * RELEASE completes it later on the executor.
     */
    public CompletableFuture<Boolean> processTopicControl(StreamControlOperation operation) {
        CompletableFuture<Boolean> fut = new CompletableFuture<>();
        if (!isTopic()) {
            fut.completeExceptionally(new IllegalArgumentException(this+ " is not a topic"));
            return fut;
        }
        switch (operation) {
        case RELEASE:
            doTopicRelease(fut);
            break;
        default:
            fut.completeExceptionally(new IllegalArgumentException(
                    this + " received an unsupported control operation " + operation));
            break;
        }
        return fut;
    }

    /**
     * Only the partition leader releases gaps, and the future carries the coordinator's result;
     * replicas, or a source without a coordinator, complete with false.
     */
    private void doTopicRelease(final CompletableFuture<Boolean> fut) {
        m_es.execute(new Runnable() {
            public void run() {
                if (m_coordinator != null && m_coordinator.isPartitionLeader()) {
                    fut.complete(m_coordinator.releaseGaps());
                }
                else {
                    fut.complete(false);
                }
            }
        });
    }

    /**
     * Make this source's coordinator the partition leader. Asynchronous call
     * executed on the ES.
     */
    public void becomeLeader() {
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                if (m_coordinator == null || m_coordinator.isPartitionLeader()) {
                    return;
                }

                try {
                    if (m_es.isShutdown() && m_closed) {
                        return;
                    }
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this + " becoming partition leader");
                    }
                    m_coordinator.becomeLeader();
                }
                catch (Exception e) {
                    exportLog.error(E3ExportDataSource.this + ": Error in becoming leader", e);
                }
            }
        });
    }

    /**
     * Create a new reader, against the stream location in the file system.
     * @param readerId
     * @param targetName
     * @param isCoordinated
     * @return The reader
     * @throws IOException
     */
    public E3ExportDataSourceReader openForRead(String readerId, String targetName, boolean isCoordinated) throws IOException {
        return openForRead(readerId, targetName, isCoordinated, null);
    }

    /**
     * The reader is keyed by readerId in m_readers and registered with the messenger so it can
     * receive messages; removeReader undoes both. A null data sink is accepted, as the shorter
     * overload shows.
     */
    public E3ExportDataSourceReader openForRead(
            String readerId,
            String targetName,
            boolean isCoordinated,
            E3DataSink clientDataSink) throws IOException {
        E3ExportDataSourceReader reader = new E3ExportDataSourceReader(
                    readerId,
                    targetName,
                    this,
                    m_committedBuffers,
                    isCoordinated,
                    clientDataSink);
        m_readers.put(readerId, reader);
        E3ExportManager.getMessenger().registerEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " added reader " + readerId + "(" + m_readers.size() + " readers)");
        }
        return reader;
    }

    /**
     * Close the specified reader.
     * @param readerId
     * @throws IOException
     */
    void removeReader(String readerId) throws IOException {
        E3ExportDataSourceReader reader = m_readers.remove(readerId);
        if (reader == null) {
            throw new IllegalArgumentException("No E3ExportDataSourceReader for " + readerId);
        }
        E3ExportManager.getMessenger().unRegisterEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " removed reader " + readerId + "(" + m_readers.size() + " readers)");
        }
    }

    /**
     * Indicate that data is available in the source for the specified range of sequence numbers
     * @param startSeqNo
     * @param lastSeqNo
     */
    private void kickReaders(long startSeqNo, long lastSeqNo) {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.onData(startSeqNo, lastSeqNo);
        }
    }

    /**
     * Does this source have any active readers
     * @return a flag
     */
    public boolean hasReaders() {
        return m_readers.size() > 0;
    }

    /**
     * Forward the last committed sequence number on all the readers
     */
    public void forwardLastCommittedSequenceNumbers() {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.forwardLastCommittedSequenceNumber();
        }
    }
    /**
     * @return the table name
     */
    public String getTableName() {
        return m_tableName;
    }

    /**
     * @return the partition id
     */
    public int getPartitionId() {
        return m_partitionId;
    }

    /**
     * @return the site id
     */
    public int getSiteId() {
        return m_siteId;
    }

    /**
     * @return the generation id created
     */
    public long getGenerationIdCreated() {
        return m_committedBuffers.getGenerationIdCreated();
    }

    /**
     * @return the current generation id
     */
    public long getGeneration() {
        return m_currentGenerationId;
    }

    /**
     * Compare this source to another
     */
    @Override
    public int compareTo(E3ExportDataSource o) {
        int result = m_partitionId - o.m_partitionId;
        if (result != 0) {
            return result;
        }
        result = m_tableName.compareTo(o.m_tableName);
        if (result != 0) {
            return result;
        }

        return 0;
    }

    /**
     * Compare this to an object for equality
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof E3ExportDataSource)) {
            return false;
        }

        return compareTo((E3ExportDataSource) o) == 0;
    }

    /**
     * Return the hash code for this object
     */
    @Override
    public int hashCode() {
        int result = 0;
        result += m_tableName.hashCode();
        result += m_partitionId;
        return result;
    }

    /**
     * Lowest non-zero last released seq number across all the readers.
     * @return the seq number, or 0 if none
     */
    private long getMinReleasedSeqNo() {
        long min = Long.MAX_VALUE;
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            long readerMin = reader.getLastReleasedSeqNo();
            min = readerMin == 0 ? min : Math.min(min, readerMin);
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    /**
     * The range is inclusive, e.g. start 10 with 5 tuples ends at 14.
     */
    private long calcEndSequenceNumber(long startSeq, int tupleCount) {
        return startSeq + tupleCount - 1; // count 1 for the initial row.
    }

    /**
     * A released value of 0 means nothing is acknowledged. Example: with 14 released, seqNo 12 is
     * acked and seqNo 15 is not.
     */
    private boolean isAcked(long seqNo, long releasedSeqNo) {
        return releasedSeqNo > 0 && seqNo <= releasedSeqNo;
    }

    /**
     * Runs on the executor for each pushed buffer. A non-local partition discards the buffer.
     * Otherwise it advances the tuple count, wraps the buffer as a block, marks parts already
     * released by every reader, records the range, offers the block to the queue and wakes the
     * readers. For topic migration targets it then deletes migrated rows. An IOException stops the
     * local node, because data could not reach disk.
     */
    private void pushExportBufferImpl(
            long startSequenceNumber,
            long committedSequenceNumber,
            int tupleCount,
            long uniqueId,
            long committedSpHandle,
            DBBPool.BBContainer cont) throws Exception
    {
        long lastSequenceNumber = calcEndSequenceNumber(startSequenceNumber, tupleCount);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " pushing export buffer [" + startSequenceNumber + "," + lastSequenceNumber + "]");
        }

        ByteBuffer buffer = cont.b();
        assert(buffer.capacity() > 28);
        if (!isLocalPartition()) {
            // Not a local partition: drop the buffer
            exportLog.warn(
                    this + " not in catalog, dropping buffer.  Buffer info: ["
                            + startSequenceNumber + "," + lastSequenceNumber + "]"
                            + " Size: " + tupleCount);
            cont.discard();
            return;
        }

        // The byte order is set before the buffer is wrapped as a StreamBlock, so the block reads
        // its header fields little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Invariant that no rows go backwards
        assert(lastSequenceNumber > m_tupleCount);
        // The tuple count is the last sequence number pushed, not a running sum of tupleCount
        // arguments.
        m_tupleCount = lastSequenceNumber;
        long releasedSeqNo = getMinReleasedSeqNo();

        try {
            StreamBlock sb = new StreamBlock(
                    BinaryDequeReader.Entry.wrap(cont),
                    startSequenceNumber,
                    committedSequenceNumber,
                    tupleCount,
                    uniqueId);
            // Example: block [10,14] with 12 released by all readers is marked released to 12;
            // block [15,20] is left alone.
            if (isAcked(sb.startSequenceNumber(), releasedSeqNo)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " setting releaseSeqNo as " + releasedSeqNo + " for SB ["
                            +  sb.startSequenceNumber() + ","  + sb.lastSequenceNumber() +"]");
                }
                sb.releaseTo(releasedSeqNo);
            }
            // The whole block range goes into the tracker even when part of it is already
            // released, since the rows are present in the queue.
            m_initialTracker.addRange(startSequenceNumber, lastSequenceNumber);
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " appends [" + sb.unreleasedSequenceNumber() + "," + lastSequenceNumber + "] to tracker.");
            }
            m_lastQueuedTimestamp = sb.getTimestampMicroSeconds();
            m_committedBuffers.offer(sb);
            kickReaders(startSequenceNumber, lastSequenceNumber);

            // A committedSpHandle of 0 or less means nothing to delete, and only a topic-target
            // deleter removes rows here; other deleters are not used by this method.
            if (committedSpHandle > 0 && m_migrateRowsDeleter != null && m_migrateRowsDeleter.isTopicTarget()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debugFmt("%s deletes migrated rows to %d, tuple count: %d",
                            this, committedSpHandle, m_tupleCount);
                }
                m_migrateRowsDeleter.delete(committedSpHandle);
            }

        } catch (IOException e) {
            // this is pretty severe. if we can't get data to disk, kill the node.
            GaldeVo.crashLocalGaldeVo("Unable to write to export overflow on " + this, true, e);
        }
    }

    /**
     * Hand off the specified data to the export source
     * Asynchronous call executed on the internal ES.
     * @param startSequenceNumber
     * @param committedSequenceNumber
     * @param tupleCount
     * @param uniqueId
     * @param committedSpHandle
     * @param cont
     */
    public void pushExportBuffer(
            final long startSequenceNumber,
            final long committedSequenceNumber,
            final int tupleCount,
            final long uniqueId,
            final long committedSpHandle,
            final DBBPool.BBContainer cont) {

        // Nothing to push
        if (cont == null) {
            return;
        }

        try {
            m_bufferPushPermits.acquire();
        } catch (InterruptedException e) {
            cont.discard();
            throw new RuntimeException(e);
        }

        if (m_closed) {
            exportLogLimited.log(
                    this + " is closed: ignoring export buffer with " + tupleCount + " rows",
                    EstTime.currentTimeMillis());
            cont.discard();
            m_bufferPushPermits.release();
            return;
        }

        try {
            m_es.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!m_closed) {
                            pushExportBufferImpl(
                                    startSequenceNumber,
                                    committedSequenceNumber,
                                    tupleCount,
                                    uniqueId,
                                    committedSpHandle,
                                    cont);
                        } else {
                            cont.discard();
                        }
                    } catch (Throwable t) {
                        GaldeVo.crashLocalGaldeVo("Error pushing export  buffer on " + E3ExportDataSource.this, true, t);
                    } finally {
                        m_bufferPushPermits.release();
                    }
                }
            });
        } catch(RejectedExecutionException rej) {
            m_bufferPushPermits.release();
            cont.discard();
            exportLog.info("Error pushing export  buffer on " + this, rej);
        } catch (Throwable t) {
            m_bufferPushPermits.release();
            cont.discard();
            throw t;
        }
    }

    /**
     * Truncate export data after the sequence number.
     * @param action     The stream start action
     * @param sequenceNumber The last sequence number preserved in the snapshot
     * @param generationIdCreated The generation id the stream was created in
     */
    public ListenableFuture<?> truncateExportToSeqNo(
            final ExportDataSource.StreamStartAction action,
            final long sequenceNumber,
            final long generationIdCreated) {
        return m_es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    assert(action != ExportDataSource.StreamStartAction.RECOVER || m_readyForPolling == false);

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(
                                E3ExportDataSource.this
                                + " truncating for " + action + ", "
                                + "on sequence number " + sequenceNumber + ", "
                                + "initial generation ID " + m_committedBuffers.getGenerationIdCreated());
                    }

                    if (sequenceNumber < 0) {
                        if (sequenceNumber == -1 && m_partitionId != 0 && m_initialTracker.isEmpty()) {
                            // No truncation point and no local data for this partition
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(E3ExportDataSource.this
                                        + " ignoring truncation for partition " + m_partitionId);
                            }
                            return;
                        }
                        exportLog.error("Snapshot does not include valid truncation point for "
                                + E3ExportDataSource.this.toString() + ", partition " + m_partitionId);
                        return;
                    }

                    // Any difference in either direction replaces the queue's creation generation
                    // with the snapshot's value.
                    if (generationIdCreated != m_committedBuffers.getGenerationIdCreated()) {

                        // Reset the initial generation id
                        // regardless of if it is bigger or smaller
                        m_committedBuffers.setInitialGenerationId(generationIdCreated);
                    }

                    // Stale blocks are not deleted for opaque topics
                    if (!isOpaque() && m_committedBuffers.deleteStaleBlocks(generationIdCreated)) {
                        // Stale blocks were dropped: rescan the queue for the tracker
                        m_initialTracker = new ExportSequenceNumberTracker(
                                m_committedBuffers.scanForGap());
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this
                                    + " reading from PBD after purging stale data:" + m_initialTracker.toString());
                        }
                    }

                    // Truncate the internal tracker when recovering or this is a topic source
                    if (action == ExportDataSource.StreamStartAction.RECOVER || isTopic()) {
                        m_committedBuffers.truncateToSequenceNumber(sequenceNumber);
                        m_initialTracker.truncateAfter(sequenceNumber);
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this
                                    + " truncated PBD to:" + m_initialTracker.toString());
                        }
                    }

                    // Example: RECOVER or REJOIN at 500 sets the tuple count to 500 and the
                    // initial seqNo to 501, so delivery resumes after the snapshot. Other actions
                    // reset the count to 0 and keep the previous initial seqNo.
                    m_tupleCount = 0;
                    // In the case of recovering or rejoining, use the truncation point as
                    // the tuple count. In the other cases, tuple count should be zero.
                    if (action == ExportDataSource.StreamStartAction.RECOVER
                            || action == ExportDataSource.StreamStartAction.REJOIN) {
                        m_tupleCount = sequenceNumber;
                        m_initialSeqNo = m_tupleCount + 1;
                    }
                } catch (Throwable t) {
                    GaldeVo.crashLocalGaldeVo("Error while trying to truncate export to seq " + sequenceNumber + " on "
                            + E3ExportDataSource.this, true, t);
                }
            }
        });
    }

    /**
     * Runnable to sync export data to disk
     */
    private class SyncRunnable implements Runnable {
        @Override
        public void run() {
            if (m_closed) {
                return;
            }
            try {
                m_committedBuffers.sync();
            } catch (IOException e) {
                exportLog.error(E3ExportDataSource.this + " failed to sync export overflow", e);
            }
        }
    }

    /**
     * Sync the export data to disk on the ES
     */
    public ListenableFuture<?> sync() {
        return m_es.submit(new SyncRunnable());
    }

    /**
     * This will forcefully flush and delete all of the queue's underlying storage
     */
    public void closeAndDelete() {
        m_closed = true;
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    topicMetricsRecorder.deregister();
                    m_committedBuffers.closeAndDelete();
                    if (m_coordinator != null) {
                        m_coordinator.shutdown();
                    }
                    else {
                        onCoordinatorShutdown();
                    }

                    exportLog.info("Closed and deleted " + E3ExportDataSource.this);
                } catch (Exception e) {
                    exportLog.rateLimitedLog(60, Level.WARN,
                            e, "Error closing commit buffers on " + E3ExportDataSource.this);
                }
            }
        });
    }

    /**
     * This will forcefully flush and close the queue's underlying storage
     */
    public ListenableFuture<?> shutdown() {
        m_closed = true;
        return m_es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    m_committedBuffers.close();
                    if (m_coordinator != null) {
                        m_coordinator.shutdown();
                    }
                    else {
                        onCoordinatorShutdown();
                    }

                    exportLog.info("Closed " + E3ExportDataSource.this);
                } catch (Exception e) {
                    exportLog.error(E3ExportDataSource.this  + ": shutdown failed", e);
                }
            }
        });
    }

    /**
     * Gives the partition's executor back to the factory and tells the export manager this table
     * and partition are closed; after this, tasks queued on m_es cannot be relied on to run.
     */
    public void onCoordinatorShutdown() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Freeing executor");
        }
        GaldeVo.getE3ExecutorFactory().freeExecutor(m_partitionId);
        GaldeVo.getExportManager().onClosedSource(m_tableName, m_partitionId);
    }

    /**
     * Set up the deleter of migrated rows for this data source. When the target is a topic,
     * migrated rows are deleted up to the committed SP handle as buffers are pushed.
     */
    public void setupMigrateRowsDeleter(int partitionId, boolean isTopicTarget) {
        m_migrateRowsDeleter = new E3MigrateRowsDeleter(m_tableName, partitionId, isTopicTarget);
        if (exportLog.isDebugEnabled()) {
            exportLog.debugFmt("MigrateRowsDeleter initialized for table: %s partition: %d, isTopicTarget: %b",
                    m_tableName, partitionId, isTopicTarget);
        }
    }

    /**
     * Get the Migrate Rows Deleter associated with this data source. Can be null.
     */
    MigrateRowsDeleter getMigrateRowsDeleter() {
        return m_migrateRowsDeleter;
    }

    /**
     * Update the schema relative to which successive buffers are interpreted,
     * at the specified generation. Asynchronous call executed on the ES.
     * @param table
     * @param genId
     */
    void updateCatalog(Table table, long genId) {
        updateCatalog(table, null, genId); // convenience overload without a topic
    }
    /**
     * Ignored after close. On the executor it records the generation and persists new metadata
     * carrying the created and current generation ids. A non-null topic here is only written into
     * that metadata and does not set m_topic, which only applyTopic does; a null topic on a topic
     * source stops enforcement and restores default retention. An IOException stops the node.
     */
    public void updateCatalog(Table table, Topic topic, long genId) {
        if (m_closed) {
            return;
        }
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    m_currentGenerationId = genId;
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this + ": Updating schema to generation: " + genId);
                    }

                    // topic must match table if they're both provided
                    assert(table == null || topic == null || topic.getTypeName().equalsIgnoreCase(table.getTopicname()));

                    m_committedBuffers.updateSchema(new PersistedMetadata(
                            table, topic, m_partitionId, m_committedBuffers.getGenerationIdCreated(), genId));

                    // Apply topic-only changes
                    if (topic == null && m_topic != null) {
                        // The topic was removed: stop retention (if in progress)
                        // and reset the retention to the defaults
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + " removing topic: " + m_topic);
                        }
                        if (m_committedBuffers.isRetentionPolicyEnforced()) {
                            m_committedBuffers.stopRetentionPolicyEnforcement();
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(E3ExportDataSource.this + ": stopped retention ("
                                        + m_topicRetention + ")");
                            }
                        }
                        m_topic = null;
                        m_topicRetention = new TopicRetention();
                        m_topicRetentionLimit = m_topicRetention.getEffectiveLimit();
                    }
                } catch (IOException e) {
                    GaldeVo.crashLocalGaldeVo("Failed to update catalog on " + E3ExportDataSource.this, true, e);
                }
            }
        });
    }

    /**
     * Update the generation id in this data source. Asynchronous call executed on the ES.
     */
    public void updateGenerationId(long genId) {
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                m_currentGenerationId = genId;
            }
        });
    }

    /**
     * @return a String representation of this object
     */
    @Override
    public String toString() {
        StreamStatus status = getStatus();
        String role = " undefined";
        if (m_coordinator != null) {
            role = m_coordinator.isPartitionLeader() ? ", leader" : ", replica";
        }
        return "E3 Source " + getTableName() + ":" + getPartitionId() + " (" + status + role + ")";
    }

    /**
     * @return The executor service
     */
    public ListeningExecutorService getExecutorService() {
        return m_es;
    }

    /**
     * Return a duplicate of the initial tracker this data source was initialized with
     * @return The tracker
     */
    public ExportSequenceNumberTracker getInitialTracker() {
        return m_initialTracker.duplicate();
    }

    /**
     * Set the recovered highest released seqNo. Must be called before the coordinator is initialized.
     * @param recoveredSeqNo The recovered seqNo
     */
    public void setRecoveredSeqNo(long recoveredSeqNo) {
        assert(!m_coordinator.isCoordinatorInitialized());

        m_recoveredSeqNo = recoveredSeqNo;
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " recovered seqNo = " + m_recoveredSeqNo);
        }
    }

    /**
     * @return true if this source is a topic
     */
    public boolean isTopic() {
        return m_topic != null;
    }

    public boolean isOpaque() {
        return m_topic != null && m_topic.isOpaque();
    }

    public boolean isSinglePartition() {
        return m_topic != null && m_topic.isSinglePartition();
    }

    public E3TopicPartition getTopicPartition() {
        // Really only meaningful if isTopic()==true
        return new E3TopicPartition(m_tableName, m_partitionId);
    }

    public String getTopicName() {
        assert(isTopic());
        return m_topic.getTypeName();
    }

    /**
     * Non-topics return null rather than an empty list.
     */
    public List<String> getRoles() {
        return isTopic() ? m_topic.getRoles() : null;
    }

    /**
     * Non-topics are not access-checked and always return Errors.NONE.
     */
    public Errors checkAllowedTopic(AuthUser authUser) {
        return isTopic() ? m_topic.checkRoles(authUser) : Errors.NONE;
    }


    /**
     * Restores the topic reference without touching retention, so the current policy stays in
     * place.
     */
    public void recoverTopic(E3Topic topic) {
        applyTopic(topic, false, null);
    }

    /**
     * Both the apply and the metrics re-registration run on the executor, and registration happens
     * whether or not retention is applied.
     */
    public void applyTopic(E3Topic topic, boolean applyRetention,
            Supplier<BinaryDeque.EntryUpdater<? super PersistedMetadata>> topicCompactor) {
        m_es.execute(new Runnable() {
            public void run() {
                applyTopicImpl(topic, applyRetention, topicCompactor);
                registerMetrics();
            }
        });
    }

    /**
     * Always sets m_topic. When retention is applied and either the policy or the effective limit
     * differs from the cached values, it stops any running enforcement, installs the new policy
     * and limit in the queue, caches them, and lets startStopTopicRetention restart enforcement
     * where the role allows. Any exception stops the node.
     */
    private void applyTopicImpl(
            E3Topic topic,
            boolean applyRetention,
            Supplier<BinaryDeque.EntryUpdater<? super PersistedMetadata>> topicCompactor) {
        assert topic != null;
        try {
            m_topic = topic;
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " applying topic only: " + m_topic);
            }
            if (!applyRetention) {
                return;
            }
            TopicRetention retention = m_topic.getRetention();
            long newLimit = retention.getEffectiveLimit();

            // Only modifications require resetting the policy
            if (m_topicRetention.getPolicy() == retention.getPolicy()
                    && m_topicRetentionLimit == newLimit) {

                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": unchanged retention ("
                            + retention + ")");
                }
                return;
            }
            StringBuilder sb = new StringBuilder(toString())
                    .append(" changing retention from ")
                    .append(m_topicRetention.toString())
                    .append(" to ").append(retention.toString());
            exportLog.info(sb.toString());

            // Policy changes require halting/resuming
            // the enforcement
            if (m_committedBuffers.isRetentionPolicyEnforced()) {
                m_committedBuffers.stopRetentionPolicyEnforcement();
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": stopped retention (" + m_topicRetention.toString() + ")");
                }
            }
            BinaryDeque.RetentionPolicyType policy = convertPolicy(retention.getPolicy());
            // Only the compacting policy takes the compactor supplier; time and size policies need
            // only the limit.
            if (policy == BinaryDeque.RetentionPolicyType.UPDATE) {
                assert topic.isOpaque();
                m_committedBuffers.setRetentionPolicy(policy, topicCompactor, newLimit);
            }
            else {
                m_committedBuffers.setRetentionPolicy(policy, newLimit);
            }
            m_topicRetention = retention;
            m_topicRetentionLimit = newLimit;
            startStopTopicRetention();
        }
        catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Unable to apply topic profile on " + this, true, ex);
        }
    }

    /**
     * Runs on the caller's thread, not the executor.
     */
    public void updateEntries(BinaryDeque.EntryUpdater<? super PersistedMetadata> updater)
            throws IOException {
        m_committedBuffers.updateEntries(updater);
    }

    public long newEligibleUpdateBlocks() {
        return m_committedBuffers.newEligibleUpdateBlocks();
    }

    public boolean usesCompactRetention() {
        return m_topicRetention.getPolicy() == TopicRetention.Policy.COMPACT;
    }

    void handleGapFillMessage(GapFillMessage message) {
        m_gapFillManager.handleMessage(message);
    }

    boolean canRequestGapFill() {
        return m_gapFillManager.canMakeRequest();
    }

    void requestGapFill(Collection<Integer> hostIds, Collection<Range<Long>> gaps) {
        m_gapFillManager.requestGapFill(hostIds, gaps);
    }

    /**
     * Non-local partitions are ORPHANED. Local ones are STABLE without gaps and BACKFILLING with
     * gaps while a gap-fill session runs. With gaps and no session, canMakeRequest is true and the
     * status becomes BLOCKED. An ORPHANED source never becomes BLOCKED.
     */
    TopicStatus getTopicStatus() {
        TopicStatus status = TopicStatus.STABLE;
        if (isLocalPartition()) {
            if (m_coordinator != null && m_coordinator.hasGaps()) {
                status = TopicStatus.BACKFILLING;
            }
        }
        else {
            status = TopicStatus.ORPHANED;
        }

        if (status == TopicStatus.BACKFILLING && m_gapFillManager.canMakeRequest()) {
            status = TopicStatus.BLOCKED;
        }

        return status;
    }

    /**
     * Gets the current retention policy
     * @return a string representing the topic "profile" policy
     */
    String getRetentionPolicyString() {
        return m_topicRetention.toString();
    }

    /**
     * TIME maps to TIME_MS, SIZE to MAX_BYTES, COMPACT to UPDATE; any other value throws, which
     * applyTopicImpl turns into a node stop.
     */
    private BinaryDeque.RetentionPolicyType convertPolicy(
            TopicRetention.Policy deploymentPolicy) {
        switch (deploymentPolicy) {
        case TIME:
            return BinaryDeque.RetentionPolicyType.TIME_MS;
        case SIZE:
            return BinaryDeque.RetentionPolicyType.MAX_BYTES;
        case COMPACT:
            return BinaryDeque.RetentionPolicyType.UPDATE;
        default:
            throw new RuntimeException("Unsupported retention policy \""
                    + deploymentPolicy + "\"");
        }
    }

    /**
     * User-friendlier names of the E3ExportCoordinator/ExportDataSource status
     */
    public enum TopicStatus {
        STABLE,         // Firing on all cylinders
        BACKFILLING,    // There are active gaps in the stream
        BLOCKED,        // There are active gaps and no gap fill session in progress
        ORPHANED;       // Not a local partition
    }

    /**
     * Built on the executor so it does not interleave with pushes. Values of 0 become null; the
     * first offset becomes null at 0 or below. Requires a coordinator, because getCoordinator
     * asserts one exists.
     */
    public ListenableFuture<TopicStatsSource.StatsRow> getTopicStatsRow() {
        assert(isTopic()) : this + " should be a topic";
        return m_es.submit(new Callable<TopicStatsSource.StatsRow>() {
            @Override
            public TopicStatsSource.StatsRow call() throws Exception {
                Pair<Long, Long> firstOffset = getFirstSeqNoAndTimestamp();
                TopicStatus status = getTopicStatus();

                TopicStatsSource.StatsRow row;
                synchronized (m_fetchStats) {
                    row = new TopicStatsSource.StatsRow(
                            getSiteId(),
                            m_topic.getTypeName(),
                            getPartitionId(),
                            firstOffset.getFirst() <= 0 ? null : firstOffset.getFirst(),
                            getTupleCount() == 0 ? null : getTupleCount(),
                            firstOffset.getSecond() == 0 ? null : firstOffset.getSecond(),
                            getLastQueuedTimestamp() == 0  ? null : getLastQueuedTimestamp(),
                            getBytesOnDisk(),
                            m_fetchStats.getBytesFetched(),
                            status.name(),
                            Boolean.toString(getCoordinator().isMaster()),
                            m_topicRetention.toString(),
                            m_fetchStats.getSkippedRows(),
                            m_fetchStats.getErrorOffset(),
                            m_fetchStats.getErrorMessage());
                }
                return row;
            }
        });
    }

    /**
     * Thread-safe through AccumulatedFetchStats' synchronized update, which also locks the
     * incoming stats.
     */
    public void updateFetchStats(FetchStats stats) {
        m_fetchStats.update(stats);
    }

    /**
     * Per-session counters; the fields are protected so AccumulatedFetchStats can read another
     * instance's values directly.
     */
    public static abstract class FetchStats {
        protected long m_bytesFetched = 0;
        protected long m_highestOffset = 0;
        protected long m_errorOffset = 0;
        protected long m_skippedRows = 0;
        protected String m_errorMessage = "";

        public long getBytesFetched() {
            return m_bytesFetched;
        }
        public long getHighestOffset() {
            return m_highestOffset;
        }
        public long getErrorOffset() {
            return m_errorOffset;
        }
        public long getSkippedRows() {
            return m_skippedRows;
        }
        public String getErrorMessage() {
            return m_errorMessage;
        }
    }

    /**
     * Accumulates fetch session deltas
     */
    private class AccumulatedFetchStats extends FetchStats {
        /**
         * Locks this then the delta. Bytes and skipped rows are added; highest and error offsets
         * keep the maximum. The error stays only while it lies past the highest offset. Example:
         * highest 100 and a delta error at 120 keep the message; a later delta reaching 150 resets
         * the error to 0 and "".
         */
        public synchronized void update(FetchStats stats) {
            assert !(stats instanceof AccumulatedFetchStats) : " Illegal update ";
            synchronized (stats) {
                m_bytesFetched += stats.m_bytesFetched;
                m_highestOffset = Math.max(m_highestOffset, stats.m_highestOffset);
                m_errorOffset = Math.max(m_errorOffset, stats.m_errorOffset);
                m_skippedRows += stats.m_skippedRows;
                if (m_errorOffset > m_highestOffset) {
                    m_errorMessage = stats.m_errorMessage;
                }
                else {
                    // Reset on progress
                    m_errorOffset = 0;
                    m_errorMessage = "";
                }
            }
        }
    }

    /**
     * Encapsulates gap fill session management
     */
    private final class GapFillManager {
        private final E3Messenger m_messenger;
        private final E3ServerGapSessionManager m_serverManager;
        /**
         * Non-null while a request made by this replica is running; the gap writer's close clears
         * it, which lets canMakeRequest return true again.
         */
        private volatile E3ClientGapSession m_clientSession;

        /**
         * The server manager shares this source's executor and GaldeVo's scheduled executor with
         * the client sessions.
         */
        GapFillManager(E3Messenger messenger) {
            m_messenger = messenger;
            m_serverManager = new E3ServerGapSessionManager(
                    m_es, GaldeVo.instance().getSES(false), m_messenger);
        }

        /**
         * Dispatches on message type. A request opens a queue reader named after the sender's HSId
         * and starts a server session with the topic's slicer, replying with an error if the
         * reader cannot open. A continue resumes a server session. A response goes to the active
         * client session, or is logged when none exists. Any other type stops the node.
         */
        void handleMessage(GapFillMessage message) {
            assert(m_tableName.equals(message.getStreamName()) &&
                    m_partitionId == message.getPartitionId());
            if (message instanceof GapFillRequest) {
                try {
                    String readerId = CoreUtils.hsIdToString(message.m_sourceHSId);
                    E3StreamBlockQueueReader reader = m_committedBuffers.openForRead(readerId, true);
                    m_serverManager.createSession(reader, (GapFillRequest)message, getSlicer());
                }
                catch (IOException e) {
                    exportLog.warn(E3ExportDataSource.this + ": Error opening stream block reader", e);
                    E3ServerGapSession.sendErrorResponse(m_messenger, message);
                }
            }
            else if (message instanceof GapFillContinue) {
                m_serverManager.continueSession((GapFillContinue)message);
            }
            else if (message instanceof GapFillResponse) {
                if (m_clientSession == null) {
                    exportLog.info(E3ExportDataSource.this +
                            ": Received response message when there is no client session: "
                            + CoreUtils.hsIdToString(message.m_sourceHSId));
                }
                else {
                    m_clientSession.handleResponse((GapFillResponse)message);
                }
            }
            else {
                GaldeVo.crashLocalGaldeVo(E3ExportDataSource.this +
                        ": Received unsuported gap fill message: " + message);
            }

        }

        /**
         * Precondition: no client session is active. Host ids are mapped to this partition's
         * replica HSIds, and hosts without a replica are skipped. If none remain, the request is
         * dropped with a log entry and canMakeRequest stays true.
         */
        void requestGapFill(Collection<Integer> hostIds, Collection<Range<Long>> ranges) {
            assert (m_clientSession == null);

            // Translate host ids to the HSIds of the partition replicas
            Map<Integer, Long> hostToHsid = m_messenger.getReplicasFor(m_partitionId)
                    .stream()
                    .collect(Collectors.toMap(CoreUtils::getHostIdFromHSId, Function.identity()));
            ArrayList<Long> hsIds = new ArrayList<>(hostIds.size());
            for (Integer hostId : hostIds) {
                Long hsId = hostToHsid.get(hostId);
                if (hsId != null) {
                    hsIds.add(hsId);
                }
            }
            if (hsIds.isEmpty()) {
                // No replica found on the requested hosts
                exportLog.info(E3ExportDataSource.this + ": Could not find any hsIds to send a gap fill request to: " + hostIds);
                return;
            }

            E3GapWriter writer;
            try {
                // Wraps the queue's gap writer. offer drops a block only if it ends before the
                // coordinator's start: with start 100, [90,99] is dropped while [95,105] is
                // written whole. Each written block's range is reported to the coordinator as
                // filled.
                writer = new E3GapWriter() {
                    E3GapWriter m_writer = m_committedBuffers.openGapWriter();

                    @Override
                    public void updateMetadata(PersistedMetadata metadata) throws IOException {
                        m_writer.updateMetadata(metadata);
                    }

                    @Override
                    public void offer(StreamBlock block) throws IOException {
                        if (m_coordinator.getStartSeqNo() > block.lastSequenceNumber()) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(E3ExportDataSource.this +
                                        ": Received block that is before first sequence number " + m_coordinator.getStartSeqNo()
                                        + ": " + block);
                            }
                        }
                        else {
                            if (exportLog.isTraceEnabled()) {
                                exportLog.trace(E3ExportDataSource.this + ": Filling gap with:  " + block);
                            }
                            m_writer.offer(block);

                            // Inform the coordinator of the filled rows
                            m_coordinator.onFillRows(block.startSequenceNumber(), block.lastSequenceNumber());
                        }
                    }

                    // Clears the session first so a new request can follow, then closes the
                    // writer, wakes readers for the newly filled data and asks the coordinator to
                    // refresh its trackers.
                    @Override
                    public void close() throws IOException {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + ": Closing gap writer");
                        }
                        m_clientSession = null;
                        m_writer.close();
                        // Notify attached readers that there is data to read
                        m_readers.values().forEach(E3ExportDataSourceReader::onGapFillCompletion);
                        // Ask the coordinator to refresh the trackers
                        m_coordinator.requestTrackers();
                    }
                };
            }
            catch (IOException e) {
                // No session is created on failure, so canMakeRequest stays true and a later
                // request can try again.
                exportLog.warn(E3ExportDataSource.this + ": Failed to open a new gap writer", e);
                return; // Aborting
            }

            // The client session owns the writer, and the writer's close clears this field when
            // the session finishes with it.
            m_clientSession = new E3ClientGapSession(
                    m_es, GaldeVo.instance().getSES(false), m_messenger, writer, m_tableName, m_partitionId, hsIds, ranges);
            m_clientSession.start();
        }

        boolean canMakeRequest() {
            return m_clientSession == null;
        }

        /**
         * Reads m_topic once so a concurrent topic change cannot mix checks. Opaque wins over
         * encoded, and a non-topic or plain topic gets ExportGapSlicer.
         */
        private GapSlicer getSlicer() {
            E3Topic topic = m_topic;
            if (topic != null) {
                if (topic.isOpaque()) {
                    return OpaqueTopicGapSlicer.INSTANCE;
                }
                else if (topic.isEncoded()) {
                    return EncodedTopicGapSlicer.INSTANCE;
                }
            }
            return ExportGapSlicer.INSTANCE;
        }
    }

    /**
     * Applied straight to the queue on the caller's thread, not through the executor.
     */
    public void setSegmentRollTimeLimit(long limit) {
        m_committedBuffers.setSegmentRollTimeLimit(limit);
    }
}
