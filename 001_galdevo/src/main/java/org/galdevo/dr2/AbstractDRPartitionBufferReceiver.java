/*
 * Receives invocation buffers from one producer partition of one producer cluster and replays them
 * through subclass hooks, running every step as a task on the receiver's executor. offer wraps
 * each buffer in a task. processBuffer asks preprocessBuffer to split the buffer into logical
 * stored procedures and passes them to replicateFromInvocation, or, when none come back, only
 * enqueues the ack task. Subclasses share per-destination queues of in-progress and completed
 * procedures, keyed by consumer partition index and by the MP initiator id. Blocking queries run
 * their Unsafe variant as a task and wait for it. Shutdown sets a flag that turns every later task
 * into a no-op.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.VoltTable;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;

public abstract class AbstractDRPartitionBufferReceiver {

    final static VoltLogger log = new VoltLogger("DRAGENT");
    /**
     * Delay used by scheduleTask before a RetryableReceiverTask whose preconditions failed runs
     * again.
     */
    final static int RETRY_TASK_INTERVAL = 1; // in seconds

    final int m_producerPartitionId;
    final int m_producerClusterId;

    final DRConsumerStats m_stats;
    /**
     * Stats source for this producer partition, created or fetched from m_stats in the
     * constructor; startReceiverShutdown removes it again.
     */
    final DRConsumerPartitionStatsSource m_partitionStats;
    final DRConsumerDispatcher m_dispatcher;
    final ScheduledExecutorService m_es;
    /**
     * One shared instance, so the enqueue guard in ReceiverTaskWithIdentity collapses repeated ack
     * requests into one pending run.
     */
    final ReceiverTaskWithIdentity m_ackTask;

    /**
     * processBuffer's trace output reads the MP unique id for MP_LSP and the SP unique id for the
     * other two kinds.
     */
    enum LSPType {
        SP_LSP,
        RUN_EVERYWHERE_LSP,
        MP_LSP,
    }

    // Basic task for all receiver's functions
    abstract class ReceiverTask implements Runnable {
        @Override
        public void run() {
            // Checked again when the task runs, not only at submission, because shutdown or an
            // unrecoverable dispatcher error may have happened while the task waited in the queue.
            if (!checkPreconditions()) {
                return;
            }
            execute();
        }

        final boolean checkPreconditions() {
            return !m_isShutdown && !m_dispatcher.m_encounteredUnrecoverable;
        }

        abstract void execute();
    }


    // A task that is not submitted again while it is still waiting in the queue
    abstract class ReceiverTaskWithIdentity extends ReceiverTask {
        /**
         * True from enqueue until execute finishes. While it is set, further enqueue calls are
         * dropped, so three buffers processed before the ack task runs cause only one ack run. If
         * run() skips execute after shutdown, the flag stays set and the task is not submitted
         * again.
         */
        boolean m_enqueued = false;

        ReceiverTaskWithIdentity() {}

        void enqueue() {
            if (m_enqueued) {
                return;
            }
            m_enqueued = true;
            submitTask(this);
        }

        @Override
        void execute() {
            if (preconditions()) {
                executeImpl();
            }
            // Cleared whether or not preconditions held, so the next enqueue can submit the task
            // again.
            m_enqueued = false;
        }

        boolean preconditions() {
            return true;
        }

        abstract void executeImpl();
    }


    // A task that will be retried later if preconditions are not met
    abstract class RetryableReceiverTask extends ReceiverTaskWithIdentity {
        RetryableReceiverTask() {}

        @Override
        void execute() {
            // Unlike the parent class, the flag is cleared only after a successful run. While the
            // task waits for its retry, the flag stays set and enqueue cannot add a second copy.
            if (preconditions()) {
                executeImpl();
                m_enqueued = false;
            } else {
                // Retried every RETRY_TASK_INTERVAL seconds until preconditions hold. scheduleTask
                // returns null and drops the task once the receiver is shut down.
                scheduleTask(this);
            }
        }

        @Override
        abstract boolean preconditions();

        @Override
        abstract void executeImpl();
    }


    // A logical procedure contains multiple physical procedures (SP/MPs).
    public static class LogicalStoredProcedure {
        public static final byte EXTRA_ELASTIC_CHANGE = 1;
        public static final byte EXTRA_CATALOG_UPDATE = 2;

        private final int m_producerClusterId;
        private byte m_protocolVersion;
        private final int m_producerPartitionCount;

        // Destination partitions are different per logical procedure (SP/MP),
        // but same for the physical procedures within the LSP
        private final int m_srcPartitionId;
        private final int m_dstPartitionId;

        private long[] m_nextSendLogIds;
        private final LSPType m_lspType;
        private final String m_procName;
        private final DRConsumerDrIdTracker m_idTracker;
        private ByteBuffer m_binaryLog;

        private final String m_tableName;
        private final VoltTable m_voltTable;

        private byte m_extraOption;
        private byte[] m_extraParameters;

        public long m_submissionTime;
        public long m_overhead;

        /**
         * Fixed at construction as overhead plus the binary log's limit. For example, an overhead
         * of 40 and a limit of 1000 give 1040. It keeps that value after nullifyBinaryLog.
         */
        private final long m_trackingSize;

        public static class Builder {
            /**
             * Defaults that build() keeps when a setter is not called: cluster id -1, protocol
             * version -1, source partition -1, and type SP_LSP.
             */
            private int m_producerClusterId = -1;
            private byte m_protocolVersion = -1;
            private int m_producerPartitionCount;
            private int m_srcPartitionId = -1;
            private int m_dstPartitionId;
            private LSPType m_lspType = LSPType.SP_LSP;
            private final String m_procName;
            private DRConsumerDrIdTracker m_idTracker = null;
            private ByteBuffer m_binaryLog = null;
            private String m_tableName;
            private VoltTable m_voltTable;

            private long m_ibOverhead;

            public Builder(String procName) {
                m_procName = procName;
                m_ibOverhead = 0;
            }

            public Builder producerClusterId(int clusterId) {
                m_producerClusterId = clusterId;
                return this;
            }

            public Builder producerPartitionCount(int partitionCount) {
                m_producerPartitionCount = partitionCount;
                return this;
            }

            public Builder producerPartitionId(int partitionId) {
                m_srcPartitionId = partitionId;
                return this;
            }

            public Builder consumerPartitionId(int partitionId) {
                m_dstPartitionId = partitionId;
                return this;
            }

            public Builder lspType(LSPType type) {
                m_lspType = type;
                return this;
            }

            public Builder drIdTracker(DRConsumerDrIdTracker tracker) {
                // The non-empty check applies only when assertions are enabled; otherwise an empty
                // tracker is accepted.
                assert(tracker.size() > 0);
                m_idTracker = tracker;
                return this;
            }

            public Builder binaryLog(ByteBuffer drLog) {
                m_binaryLog = drLog;
                return this;
            }

            public Builder tableName(String tableName) {
                m_tableName = tableName;
                return this;
            }

            public Builder voltTable(VoltTable table) {
                m_voltTable = table;
                return this;
            }

            public Builder ibOverhead(long ibOverhead) {
                m_ibOverhead = ibOverhead;
                return this;
            }

            public Builder protocolVersion(byte protocolVersion) {
                m_protocolVersion = protocolVersion;
                return this;
            }

            public LogicalStoredProcedure build() { return new LogicalStoredProcedure(this); }
        }

        private LogicalStoredProcedure(Builder builder) {
            m_producerClusterId = builder.m_producerClusterId;
            m_protocolVersion = builder.m_protocolVersion;
            m_producerPartitionCount = builder.m_producerPartitionCount;
            m_srcPartitionId = builder.m_srcPartitionId;
            m_dstPartitionId = builder.m_dstPartitionId;
            m_lspType = builder.m_lspType;
            m_procName = builder.m_procName;
            m_idTracker = builder.m_idTracker;
            m_binaryLog = builder.m_binaryLog;
            m_tableName = builder.m_tableName;
            m_voltTable = builder.m_voltTable;

            m_overhead = builder.m_ibOverhead;
            // Uses limit(), not remaining(), so the whole written extent of the buffer counts
            // regardless of its position.
            m_trackingSize = m_overhead + ((m_binaryLog == null) ? 0 : m_binaryLog.limit());
        }

        public int getProducerClusterId() { return m_producerClusterId; }

        public byte getProtocolVersion() {
            return m_protocolVersion;
        }

        public int getProducerPartitionId() {
            return m_srcPartitionId;
        }

        public int getConsumerPartitionId() {
            return m_dstPartitionId;
        }

        // Return a long array storing DR IDs of DR log in whole number of operations (MP/SP)
        public long[] getNextSendLogIds() {
            return m_nextSendLogIds;
        }

        public LSPType getType() {
            return m_lspType;
        }

        public boolean isReset() {
            // Compares by value, so a null name yields false rather than an exception.
            return "@ResetDR".equals(m_procName);
        }

        public void setNextSendLogIds(long[] nextSendLogIds) {
            m_nextSendLogIds = nextSendLogIds;
        }

        public String getName() {
            return m_procName;
        }

        public DRConsumerDrIdTracker getTracker() {
            return m_idTracker;
        }

        public ByteBuffer getBinaryLog() {
            return m_binaryLog;
        }

        public int getProducerPartitionCount() {
            return m_producerPartitionCount;
        }

        public void setExtraOption(byte extraOption) {
            m_extraOption = extraOption;
        }

        public byte getExtraOption() {
            return m_extraOption;
        }

        public void setExtraParameters(byte[] extraParameters) {
            m_extraParameters = extraParameters;
        }

        public byte[] getExtraParameters() {
            return m_extraParameters;
        }

        /**
         * Lets the buffer be released while the LSP object stays queued. getTrackingSize still
         * reports the size computed at construction.
         */
        void nullifyBinaryLog() {
            m_binaryLog = null;
        }

        public String getTableName() {
            return m_tableName;
        }

        public VoltTable getVoltTable() {
            return m_voltTable;
        }

        // Number of bytes buffered pending ack.
        public long getTrackingSize() {
            return m_trackingSize;
        }

        // Number of bytes buffered prior to filtering
        public long getOverhead() {
            return m_overhead;
        }

        @Override
        public String toString() {
            StringBuilder output = new StringBuilder();
            // Calls toString on the tracker, so it needs a tracker supplied through drIdTracker;
            // the builder's default is null.
            output.append("from PC")
                    .append(getProducerClusterId())
                    .append("P")
                    .append(getProducerPartitionId())
                    .append(" to target partition ")
                    .append(getConsumerPartitionId())
                    .append(" name ")
                    .append(getName())
                    .append(" type ")
                    .append(getType())
                    .append(" tracker ")
                    .append(getTracker().toString());

            if (getNextSendLogIds() != null) {
                output.append("nextSendLogIds [");
                for (long logId : getNextSendLogIds()) {
                    output.append(logId).append(", ");
                }
                output.append("]");
            }

            return output.toString();
        }
    }


    /**
     * Pairs a logical procedure with a local unique id; these are the element type of
     * m_completedQueues.
     */
    public static class ConsumerDRTrackingValues {
        final LogicalStoredProcedure lsp;
        final long localUniqueId;

        public ConsumerDRTrackingValues(LogicalStoredProcedure lsp, long localUniqueId) {
            this.lsp = lsp;
            this.localUniqueId = localUniqueId;
        }

        @Override
        public String toString() {
            return "localUniqueId: " + localUniqueId + "\n" + lsp;
        }
    }

    // Tracker from producer side
    DRConsumerDrIdTracker m_tracker = null;

    // LogicalStoredProcedure tracker map: <dstPartitionId, trackerQueue>
    // dstPartitionId = 16383 is reserved for multi-partition procedures
    Map<Integer, Queue<LogicalStoredProcedure>> m_inProgressQueues = new HashMap<>();
    /**
     * Holds the same keys as m_inProgressQueues: every consumer partition index plus the MP
     * initiator id.
     */
    Map<Integer, Queue<ConsumerDRTrackingValues>> m_completedQueues = new HashMap<>();

    DRInvocationAdapter m_invocationAdapter;
    int m_adapterReceiverIndex;

    boolean m_heterogeneousMode;

    // Log prefix
    final String m_logStr;

    // This is the stored value of the last acked DRId.
    volatile long m_lastAckedDRId;

    // Set once the receiver starts shutting down; queued tasks are skipped afterwards
    protected volatile boolean m_isShutdown = false;

    /**
     * Builds the log prefix and the per-partition queues. For producer cluster 2 and partition 5
     * the prefix is "PC2P5". With 4 consumer partitions, the queue maps get keys 0 to 3 plus
     * MpInitiator.MP_INIT_PID.
     */
    public AbstractDRPartitionBufferReceiver(int producerPartitionId, int producerClusterId,
            DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        m_logStr = "PC" + producerClusterId + "P" + producerPartitionId;
        m_producerPartitionId = producerPartitionId;
        m_producerClusterId = producerClusterId;
        m_stats = stats;
        m_partitionStats = stats.getOrInitStatsSourceForPartition(m_producerPartitionId);
        m_dispatcher = dispatcher;

        for (int i = 0; i < m_dispatcher.getConsumerPartitionCount(); ++i) {
            Queue<LogicalStoredProcedure> inProgressQueue = new ArrayDeque<>();
            m_inProgressQueues.put(i, inProgressQueue);

            Queue<ConsumerDRTrackingValues> completedQueue = new ArrayDeque<>();
            m_completedQueues.put(i, completedQueue);
        }

        // reserved for multi-partition operations
        Queue<LogicalStoredProcedure> inProgressQueue = new ArrayDeque<>();
        m_inProgressQueues.put(MpInitiator.MP_INIT_PID, inProgressQueue);

        Queue<ConsumerDRTrackingValues> completedQueue = new ArrayDeque<>();
        m_completedQueues.put(MpInitiator.MP_INIT_PID, completedQueue);

        m_es = DRConsumerTaskUtils.getScheduledExecutorService("DRPartitionBufferReceiver " + m_logStr, dispatcher);
        m_ackTask = new ReceiverTaskWithIdentity() {
            @Override
            void executeImpl() {
                // Acks only when the ack point moved strictly forward, so runs that advance
                // nothing send no duplicate ack.
                long ackableDrId = advanceAckPointIfPossible();
                if (ackableDrId > m_lastAckedDRId) {
                    sendAck(ackableDrId);
                }
            }
        };
    }

    /**
     * Defaults for receivers without a bounded buffer. Only the used counts reach the dispatcher,
     * through sendAck.
     */
    int getConsumerBufferUsed() {
        return 0;
    }

    int getConsumerBufferMax() {
        return Integer.MAX_VALUE;
    }

    int getConsumerBufferAvailable() {
        return Integer.MAX_VALUE;
    }

    int getConsumerBufferBytesUsed() {
        return 0;
    }

    int getConsumerBufferBytesMax() {
        return Integer.MAX_VALUE;
    }

    /**
     * This is the main "put" method for addressing a receiver-targeted task to it. Even if the logic of the task
     * requires it to be shutdown, you should use this "put" method to put it in the queue and let it shut down in
     * order.
     */
    Future<?> submitTask(final ReceiverTask task) {
        // Returns an already completed future instead of queuing. Callers that block on get()
        // therefore return at once after shutdown, and the task never runs.
        if (!task.checkPreconditions()) {
            return Futures.immediateFuture( null );
        }
        return m_es.submit(task);
    }

    ScheduledFuture<?> scheduleTask(final ReceiverTask task) {
        if (!task.checkPreconditions()) {
            return null;
        }
        return m_es.schedule(task, RETRY_TASK_INTERVAL, TimeUnit.SECONDS);
    }

    /** Puts an invocation buffer in the buffer queue. It will be processed by the buffer processor eventually. */
    public void offer(final InvocationBuffer ib) {
        // The Future from submit is discarded, so exceptions are caught here and handed to the
        // dispatcher instead of being lost inside the future.
        submitTask(new ReceiverTask() {
            @Override
            public void execute() {
                try {
                    processBuffer(ib);
                } catch (Exception e) {
                    m_dispatcher.unrecoverable(e);
                }
            }
        });
    }

    public long getLastAckedDRId() {
        if (log.isTraceEnabled()) {
            // The DR id is converted only for the log message; the raw stored value is returned.
            log.trace(String.format("Getting lastAckedDRId(=%d) for " + m_logStr,
                    DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_lastAckedDRId)));
        }
        return m_lastAckedDRId;
    }

    // Shuts down the receiver
    public abstract CompletableFuture<Void> shutdown();

    public void resetUsedLimits() { }

    void shutdownInternal(boolean waitTermination) {
        // The flag is set before the executor shuts down, so tasks still in its queue return at
        // their precondition check instead of doing work.
        m_isShutdown = true;
        m_es.shutdown();
        if (waitTermination) {
            try {
                // Essentially blocks until the ack task is finished and executor is terminated
                m_es.awaitTermination(365, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for DR partition buffer receiver " + m_logStr + "'s shutdown", e);
            }
        }
    }

    public void startReceiverShutdown() {
        // Runs as a queued task, so the subclass preparation and the stats removal happen on the
        // executor like all other receiver work. Failures are reported to the dispatcher as
        // unrecoverable.
        submitTask(new ReceiverTask() {
            @Override
            public void execute() {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Migrating receiver for P" + m_producerPartitionId);
                    }
                    prepareForReceiverShutdown();
                    m_stats.removeStatsSourceForPartition(m_producerPartitionId);
                } catch (Exception e) {
                    m_dispatcher.unrecoverable(e);
                }
            }
        });
    }

    private void processBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {
        if (log.isDebugEnabled()) {
            log.debug(m_logStr + " deserializing from cluster " + DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()) +
                    " [" + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.startDRId()) + "," +
                    DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.endDRId()) + "] spUniqueId=" +
                    ib.endSpUniqueId() + " (" + UniqueIdGenerator.toShortString(ib.endSpUniqueId()) + ")" +
                    " , mpUniqueId=" + ib.endMpUniqueId() + " (" + UniqueIdGenerator.toShortString(ib.endMpUniqueId()) + ") " +
                    (ib.isEventBuffer() ? ", event buffer " + ib.event().m_type : ""));
        }

        List<LogicalStoredProcedure> logicalInvocations = preprocessBuffer(ib);
        // Null means no logical procedures to replicate. The ack task is still enqueued so
        // advanceAckPointIfPossible gets a chance to move the ack point.
        if (logicalInvocations == null) {
            m_ackTask.enqueue();
            return;
        }

        if (log.isTraceEnabled()) {
            StringBuilder str = new StringBuilder("Processing LSPs for ProdPartition ")
                    .append(m_producerPartitionId).append(" :");
            for (LogicalStoredProcedure lsp : logicalInvocations) {
                // MP procedures are identified by the tracker's last MP unique id, the others by
                // the last SP unique id.
                if (lsp.getType() == LSPType.MP_LSP) {
                    long id = lsp.getTracker().getLastMpUniqueId();
                    str.append(" mpId=").append(id)
                       .append("(").append(UniqueIdGenerator.toShortString(id)).append("),");
                } else {
                    long id = lsp.getTracker().getLastSpUniqueId();
                    str.append(" spId=").append(id)
                       .append("(").append(UniqueIdGenerator.toShortString(id)).append("),");
                }
            }
            log.trace(str.toString());
        }

        replicateFromInvocation(logicalInvocations);
    }

    void sendAck(long ackDRId) {
        // Stored before the dispatcher call, so the next ack task compares against this value and
        // does not resend it.
        m_lastAckedDRId = ackDRId;
        m_dispatcher.ack(
                m_producerPartitionId, ackDRId,
                averageRowLatencyNanos(),
                getConsumerBufferUsed(), getConsumerBufferBytesUsed());
    }

    /**
     * Default -1 for subclasses that do not override it; the value is passed with every ack.
     */
    long averageRowLatencyNanos() {
        return -1;
    }


    abstract void updateLocalCatalog(int catalogVersion);
    abstract void swapLocalTables(Set<Pair<String, Long>> replicableTables);
    abstract List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib) throws DRConsumerException, IOException;
    abstract void replicateFromInvocation(List<LogicalStoredProcedure> logicalInvocations);
    abstract void prepareForReceiverShutdown();

    protected abstract boolean hasUnackedBuffersUnsafe();

    protected abstract boolean hasReceivedStreamStartUnsafe();

    /**
     * Runs the subclass check as a task so receiver state is read on the executor rather than the
     * caller's thread; the caller blocks until it finishes. After shutdown the task is not run and
     * the result stays false. Interrupt or execution failure also yields false.
     */
    public final boolean hasUnackedBuffers() {
        AtomicBoolean result = new AtomicBoolean(false);
        try {
            submitTask(
                    new ReceiverTask() {
                        @Override
                        void execute() {
                            result.set(hasUnackedBuffersUnsafe());
                        }
                    }
            ).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
        return result.get();
    }

    public boolean hasReceivedStreamStart() {
        // Same blocking pattern as hasUnackedBuffers. It returns false after shutdown or on
        // interrupt or task failure.
        AtomicBoolean result = new AtomicBoolean(false);
        try {
            submitTask(
                    new ReceiverTask() {
                        @Override
                        void execute() {
                            result.set(hasReceivedStreamStartUnsafe());
                        }
                    }
            ).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
        return result.get();
    }

    abstract long advanceAckPointIfPossible();
    abstract void processClientResponse(int partitionId, ClientResponseImpl response) throws DRConsumerException;
    abstract void notifyOfPartitionLeaderPromotion(int partitionId);

    protected abstract long getLastSeenDRIdUnsafe();

    public final long getLastSeenDRId() {
        // After shutdown the task does not run and this returns the initial 0. On interrupt or
        // task failure it returns the initial ack DR id for the producer cluster instead.
        AtomicLong drId = new AtomicLong(0);
        try {
            submitTask(
                    new ReceiverTask() {
                        @Override
                        void execute() {
                            drId.set(getLastSeenDRIdUnsafe());
                        }
                    }
            ).get();
        } catch (InterruptedException | ExecutionException e) {
            return DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);
        }
        return drId.get();
    }
}
