package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.Level;
import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CommandLog;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRIdempotencyResult;
import org.galdevo.DRLogSegmentId;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.SpScheduler;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.MiscUtils;

/**
 * Consume binary log from upstream cluster. There is one buffer receiver per upstream partition.
 *
 * Incoming buffers are filtered for idempotency and turned into logical stored procedures (LSPs), which are either
 * multipart or single part. LSPs are scheduled in replication order:
 * 1) SP transactions are sent through the invocation adapter to the consumer partition.
 * 2) MP transactions are sent to the multipart coordinator.
 * Each sent LSP is recorded in the in-progress queue of its consumer partition and marked completed when the
 * client response arrives.
 */
public class DRNormalPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver
    implements SpScheduler.DurableUniqueIdListener, DRNormalBufferReceiver.DRAppliedBufferTracker, DRConsumerBufferTracker {

    /**
     * Used to de-dup buffers being received. It is created from the snapshot state or when the DR_STREAM_START
     * event is seen, and replaced when the receiver is reset.
     */
  DRIdempotencyFilter m_idempotencyFilter;

    private long m_lastDurableSpUniqueId = -1;
    private long m_lastDurableMpUniqueId = -1;
    // track the latest MP transaction executed at consumer site.
    private long m_lastExecutedMpUniqueId = Long.MIN_VALUE;
    // count of rows applied to consumer site per ack. Used to calculate average row latencies which is reported back to producer.
    private long m_rowCountSinceLastAck = 0;
    private long m_totalLatencyNanosSinceLastAck = 0;

    // Reports a gap in the buffer stream to the dispatcher once all received buffers are acked.
    private final ReceiverTaskWithIdentity m_reportGapTask;

  private int m_consumerBuffersUsed;
  private int m_consumerBufferBytesUsed = 0;
  private int m_consumerBufferBytesPendingRelease = 0;
  private int m_lastAppliedProtocolVersion = 0;

  private boolean m_hasDroppedBuffers;
  // The source host of the buffer that showed a gap, and of the last gap reported
  private String m_gapFromHost;
  private String m_hostWithLastReportedGap;
  private int m_countReleasedForSubscribe;

  // Maps the end DR id of each buffer to its start DR id and the number of its invocations still awaiting a response.
  // A buffer is ackable only once all of its invocations have completed.
  private final NavigableMap<Long, Map.Entry<Long, Integer>> m_bufferClientResponseCounter = new TreeMap<>();

  /** True, if this partition receiver is registered to a listener */
  boolean m_registeredDurabilityUniqueIdListener = false;
  private final int m_consumerPartitionCount;

  // tracks the last type of LSP that is sent. This is used to schedule next call.
  private LSPType m_currentTxnType;
  private final Deque<LogicalStoredProcedure> m_pendingLogicalStoredProcedures = new LinkedList<>();

  private final Map<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> m_rateLimitQueues = new HashMap<>();


  // Used to track the previous invocation logId
  private final Map<Integer, Long> m_previousInvocationLogIds = new HashMap<>();
  // the local partition Id of the last sp lsp executed
  private int m_lastSpLSPConsumerPartitionId = 0;

    /* Variables for swap table */

    // Used to track both table in the most recent SWAP TABLE event
    private LogicalStoredProcedure m_remoteSwapTableEvent = null;
    private Set<Pair<String, Long>> m_remoteSwappedTables = null;
    // Used to track the drId of the most recent SWAP TABLE event that is expected to be executed at consumer site.
    private long m_remoteSwapTableEventDRId = -1;

  // Task and event for a pending DR_STREAM_END
    private RetryableReceiverTask m_resetTask;
    private LogicalStoredProcedure m_resetEvent;

  // Producer partition count; updated on DR_ELASTIC_CHANGE events
  private int m_producerPartitionCount;

  private TheHashinator m_hashinator;
  private Map<Integer, byte[]> m_partitionKeys;
  // the logId of the most recent successful executed LSP
  private final Map<Integer, Long> m_lastExecutedInvocationLogIds = new HashMap<>();
  private DRConsumerDrIdTracker m_appliedInvocationTracker = null;

  private final CompletableFuture<Void> m_shutdownFuture = new CompletableFuture<>();

  private volatile State m_state = State.RUNNING;
  private int m_hashNotFoundCatVer = -1;
  // used to determine whether to unpause replication if hash is not found
    private int m_localCatUpdateCatVer = -1;

  // Whether this stream ends because of the partition is removed during elastic shrink.
  private boolean m_streamEnded = false;

  /**
   * Receiver states.
   * MISPARTITIONED:  remote partitioning does not match local cluster. like SP transaction needs to be executed in
   *                  a partition other than where it was originally executed.
   * TABLE_HASH_NOT_FOUND: received binary log with a schema that doesn't match the local catalog.
   */
  private enum State {
     RUNNING,
     MISPARTITIONED,
     TABLE_HASH_NOT_FOUND,
     SHUTTING_DOWN,
     SHUTDOWN
  }

  DRNormalPartitionBufferReceiver(int producerPartitionId, int producerClusterId, int producerPartitionCount,
      DRConsumerStats stats, DRConsumerDispatcher dispatcher, TheHashinator hashinator) {
    super(producerPartitionId, producerClusterId, stats, dispatcher);

    m_hashinator = hashinator;
    m_partitionKeys = MiscUtils.getBinaryPartitionKeys(m_hashinator);
    m_producerPartitionCount = producerPartitionCount;
    // identify and assign a dedicated adapter to process this receiver
    Pair<DRInvocationAdapter, Integer> adapterAndIndex = m_dispatcher.findAdapterForPartition(producerPartitionId, this);
    m_invocationAdapter = adapterAndIndex.getFirst();
    m_adapterReceiverIndex = adapterAndIndex.getSecond();

    m_consumerBuffersUsed = 0;
      m_consumerBufferBytesUsed = 0;
      m_consumerBufferBytesPendingRelease = 0;

    if (log.isDebugEnabled()) {
      log.debug("Creating NormalPartitionBufferReceiver for " + m_logStr);
    }

    m_consumerPartitionCount = dispatcher.getConsumerPartitionCount();
    // initialize tracker
    m_currentTxnType = LSPType.SP_LSP;
    m_lastAckedDRId = DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);
    Pair<DRLogSegmentId, Long[]> snapshotState = dispatcher.getSiteStateFromSnapshot(producerPartitionId);
    initializeLastDRIdsAndTrackers(snapshotState);

    setHeterogeneousMode(m_dispatcher.isUpstreamHeterogeneous());

    m_reportGapTask = new ReceiverTaskWithIdentity() {
      @Override
      boolean preconditions() {
        // Reports only a gap from a host that has not been reported yet, and only once every
        // received buffer is acked, so the restart point is the last ack.
        return m_gapFromHost != null
            && !m_gapFromHost.equals(m_hostWithLastReportedGap)
            && !hasUnackedBuffersUnsafe();
      }

      @Override
      void executeImpl() {
        // The stream should resume at the first DR id after the last ack.
        m_dispatcher.reportBufferStreamGap(m_producerPartitionId, m_lastAckedDRId+1);
        m_hostWithLastReportedGap = m_gapFromHost;
      }
    };

    // One rate limiter per consumer partition, each with the same byte thresholds. The MP limiter
    // below allows ten times the in-flight count.
    int maxInFlight = Integer.getInteger("DRCONSUMER_MAX_IN_FLIGHT_BUFFERS", 1);
    int defaultCriticalMassThreshold = (int) (0.75 * Math.min(Integer.MAX_VALUE, DRBinaryLogPartitionStreamReader.OVERFLOW_THRESHOLD));
    int criticalMassThreshold = Integer.getInteger("DRCONSUMER_CRITICAL_MASS_BYTES",
                                                          defaultCriticalMassThreshold);
    int targetDrainWhenCriticalSeconds = Integer.getInteger("DRCONSUMER_DRAIN_WHEN_CRITICAL_SECONDS", 5*60);
    int historicalAverageScaleSeconds = Integer.getInteger("DRCONSUMER_HISTORICAL_SCALE_SECONDS", 5 * 60);
    for (int ii=0; ii < m_dispatcher.getConsumerPartitionCount(); ii++) {
      DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = new DRQueueRateLimiter<>(maxInFlight,
          criticalMassThreshold, targetDrainWhenCriticalSeconds, historicalAverageScaleSeconds,
          new DRQueueRateLimiter.Scale<LogicalStoredProcedure>() {
        @Override
        public int weigh(LogicalStoredProcedure lsp, long submissionTime) {
          assert lsp != null;
          // Weighing stamps the submission time on the LSP, which getSubmissionTime later reads
          // back. The weight is the binary log capacity in bytes.
          lsp.m_submissionTime = submissionTime;
          return lsp.getBinaryLog().capacity();
        }

        @Override
        public long getSubmissionTime(LogicalStoredProcedure lsp) {
          return lsp.m_submissionTime;
        }
      }, "DRPartitionBufferReceiver " + m_logStr + "/" + ii, log);
      m_rateLimitQueues.put(ii, rateLimitQueue);
      this.reportBufferStats();
    }

    DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = new DRQueueRateLimiter<>(maxInFlight*10,
        criticalMassThreshold, targetDrainWhenCriticalSeconds, historicalAverageScaleSeconds,
            new DRQueueRateLimiter.Scale<LogicalStoredProcedure>() {
      @Override
      public int weigh(LogicalStoredProcedure lsp, long submissionTime) {
        assert lsp != null;
        lsp.m_submissionTime = submissionTime;
        return lsp.getBinaryLog().capacity();
      }

      @Override
      public long getSubmissionTime(LogicalStoredProcedure lsp) {
        return lsp.m_submissionTime;
      }
    }, "DRPartitionBufferReceiver " + m_logStr + "/" + MpInitiator.MP_INIT_PID, log);
    m_rateLimitQueues.put(MpInitiator.MP_INIT_PID, rateLimitQueue);
  }

    @Override
    int getConsumerBufferBytesUsed() {
        // Bytes whose LSPs have been answered but whose buffer is not yet finished do not count
        // toward the limit, though they are still held in the used total.
        return m_consumerBufferBytesUsed - m_consumerBufferBytesPendingRelease;
    }

    @Override
    int getConsumerBufferBytesMax() {
        return m_dispatcher.getPerPartitionDRBufferConsumerBytesMax();
    }

    boolean isConsumerActive() {
        return !m_dispatcher.isPaused();
    }

    boolean isConsumerOverwhelmed() {
        // Whether the limit counts buffers or bytes depends on the dispatcher's mode.
        if(usePermits()) {
            return getConsumerBufferUsed() >= getConsumerBufferMax();
        } else {
            return getConsumerBufferBytesUsed() >= getConsumerBufferBytesMax();
        }
    }

  @Override
  public void offer(InvocationBuffer ib) {
    Preconditions.checkNotNull(ib);
    Preconditions.checkArgument(ib.partitionId() == m_producerPartitionId);
    super.offer(ib);
  }

  /**
   * Set last seen DrId and initialize trackers based on data in SnapshotTable. The DrId and unique id in snapshot
   * represents the last applied transaction as of snapshot.
   * @param snapshotState
   */
  private void initializeLastDRIdsAndTrackers(Pair<DRLogSegmentId, Long[]> snapshotState) {

    if (snapshotState != null) {
      // Update last acked DRId.
      // An empty DRId from the snapshot means no data in the stream, so the initial ack DRId is used instead.
      DRLogSegmentId lastAckedId = snapshotState.getFirst();
      long lastAckPoint;
      if (DRLogSegmentId.isEmptyDRId(lastAckedId.drId)) {
        lastAckPoint = DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);
      } else {
        lastAckPoint = lastAckedId.drId;
      }
      m_lastAckedDRId = lastAckPoint;

      Long[] initialLogIds = snapshotState.getSecond();
      for (int ii = 0; ii < m_dispatcher.getConsumerPartitionCount(); ii++) {
        // The snapshot array must hold at least one entry per consumer partition.
        m_previousInvocationLogIds.put(ii, initialLogIds[ii]);
      }

      // initialize trackers from the snapshot
      m_tracker = DRConsumerDrIdTracker.createBufferReceiverTracker(lastAckPoint, lastAckedId.spUniqueId,
                                                                    lastAckedId.mpUniqueId, m_producerPartitionId);
      m_appliedInvocationTracker = new DRConsumerDrIdTracker(m_tracker);

      // Create DRIdempotencyFilter with initial state
      m_idempotencyFilter = m_dispatcher.constructIdempotencyFilter(this, m_tracker, m_partitionStats);
    }
  }

  public TheHashinator getHashinator() {
    return m_hashinator;
  }

  private void shutdownInline() {
    // Returns early if already shutting down, so pending and rate-limited work is cleared only
    // once.
    if (!transitionToHigherState(State.SHUTTING_DOWN)) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Shutting down normal partition buffer receiver for PC" + m_producerClusterId + "P" + m_producerPartitionId);
    }
    // Keep waiting for the pending SP transactions to complete before finishing the shutdown.
    checkIfShutdownIsComplete(600);
  }

  /**
   * Retries every 500 ms. A count of 600 reaches zero after about 300 seconds, logs the error
   * once, and keeps polling with negative counts.
   */
  private void checkIfShutdownIsComplete(int count) {
    // MP queues and completed queues are not waited on here, only the SP pending, rate-limited and
    // in-progress work.
    if (isQueueDrained(false, true)) {
        shutDownReceiverStateMachine();
    } else {
      if (count == 0) {
        log.error("Failed to make progress with existing DR transactions. The cluster should be shut down forcefully. Please save " +
                "the log files and contact support. ");
      }
      m_es.schedule(() -> {
        checkIfShutdownIsComplete(count-1);
      }, 500L, TimeUnit.MILLISECONDS);
    }
  }

  private void shutDownReceiverStateMachine() {
    // The state check makes the teardown run only once, from SHUTTING_DOWN, and the future is
    // completed after the state is SHUTDOWN.
    if (m_state == State.SHUTTING_DOWN) {
      unregisterDurabilityUniqueIdListener();
      m_dispatcher.removeAdapterForPartition(m_producerPartitionId, this);
      super.shutdownInternal(false);
      m_state = State.SHUTDOWN;
        m_consumerBuffersUsed = 0;
        m_consumerBufferBytesUsed = 0;
        m_consumerBufferBytesPendingRelease = 0;
      m_shutdownFuture.complete(null);
    }
  }

  @Override
  public synchronized CompletableFuture<Void> shutdown() {
    // Only the first call below SHUTTING_DOWN schedules the shutdown. Every call returns the same
    // future.
    if (m_state.ordinal() < State.SHUTTING_DOWN.ordinal()) {
      try {
        m_es.submit(this::shutdownInline);
      } catch (RejectedExecutionException e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to submit shutdown task. Executor already shutdown: " + m_state);
        }
      }
    }
    return m_shutdownFuture;
  }

  @Override
  public Future<?> restoreLastAppliedTracker(DRDispatcherAdapter.PerProducerTrackerData perProducerTracker) {
    return submitTask(new ReceiverTask() {
      @Override
      public void execute() {
        assert (perProducerTracker.m_tracker != null);
        m_tracker = new DRConsumerDrIdTracker(perProducerTracker.m_tracker);
        m_appliedInvocationTracker = new DRConsumerDrIdTracker(perProducerTracker.m_tracker);
        // An empty safe point is advanced to the initial ack DR id of the producer cluster.
        if (DRLogSegmentId.isEmptyDRId(m_tracker.getSafePointDrId())) {
          // An empty safe point is extended up to the initial ack DR id, so the ack point never
          // reports an empty DR id.
          m_tracker.addRange(m_tracker.getSafePointDrId() + 1, DRLogSegmentId.makeInitialAckDRId(m_producerClusterId));
        }
        m_lastAckedDRId = m_tracker.getSafePointDrId();
        m_lastExecutedMpUniqueId = m_tracker.getLastMpUniqueId();
        // Both maps get the restored ids, so sending resumes after them and a reset rewinds to
        // them.
        m_previousInvocationLogIds.putAll(perProducerTracker.m_lastSentLogIds);
        m_lastExecutedInvocationLogIds.putAll(perProducerTracker.m_lastSentLogIds);
        m_partitionStats.reportAppliedLogSegment(m_tracker.getLastSpUniqueId(), m_tracker.getLastMpUniqueId());
        m_partitionStats.reportReceivedLogSegment(m_tracker.getLastSpUniqueId(), m_tracker.getLastMpUniqueId());
        m_idempotencyFilter.notifyOfLastAppliedLogSegment(m_tracker);
      }
    });
  }

    @Override
    public void incrementBytesQueued(long sz) {
        m_consumerBufferBytesUsed += sz;
        reportBufferStats();
    }

    @Override
    public long decrementBytesQueued(long sz) {
        // The buffer's final LSP size plus every size parked in pending release leaves the used
        // bytes at once. For LSPs of 100, 200 and 300 bytes, pending grows to 300 and then 600
        // bytes are subtracted.
        m_consumerBufferBytesUsed -= sz + m_consumerBufferBytesPendingRelease;
        m_consumerBufferBytesPendingRelease = 0;
        return m_consumerBufferBytesUsed;
    }

    @Override
    public void incrementPendingRelease(long sz) {
        m_consumerBufferBytesPendingRelease += sz;
    }

    public boolean usePermits() {
        return m_dispatcher.usePermits();
    }

    /**
   * Mark buffer dropped if needed and apply buffer permit
   */
  private boolean acquireBufferPermit() {
    // When the queue is full the buffer is refused and the dropped flag set, so later acked
    // releases count toward resubscribing.
    if (isConsumerOverwhelmed()) {
      m_hasDroppedBuffers = true;
      if (m_partitionStats != null) {
        m_partitionStats.incrementDroppedBufferCount();
      }
      if (log.isInfoEnabled()) {
        log.rateLimitedLog(60, Level.INFO, null,
                String.format("DR consumer buffer queue for %s is full. usePermit=%s %d/%d:%d/%d " +
                        "Buffers will be processed once the queue starts to drain", m_logStr,
                     usePermits(),
                        getConsumerBufferUsed(), getConsumerBufferMax(),
                        getConsumerBufferBytesUsed(), getConsumerBufferBytesMax()));
      }
      return false;
    }
    m_consumerBuffersUsed += 1;
    return true;
  }

  /**
   * Release buffer permit and check whether should enable the data stream.
   */
  private void releaseBufferPermits(boolean fromAck, long used) {
    m_consumerBuffersUsed -= 1;
    if (fromAck && m_hasDroppedBuffers) {
      m_countReleasedForSubscribe += 1;
      boolean resubscribe;
      // Resubscribe only after enough acked releases and when usage is below the limit, counted in
      // buffers or in bytes depending on the mode.
      if(usePermits()) {
          resubscribe = (m_countReleasedForSubscribe >= m_dispatcher.getPartitionResubscribeThreshold() &&
                         m_dispatcher.getPerPartitionConsumerBufferMax() > m_consumerBuffersUsed);
      } else {
          resubscribe = (m_countReleasedForSubscribe >= m_dispatcher.getPartitionResubscribeThreshold() &&
                         m_dispatcher.getPerPartitionDRBufferConsumerBytesMax() > used);
      }
      if (resubscribe) {
        m_dispatcher.subscribeToPartition(m_producerPartitionId);
        m_countReleasedForSubscribe = 0;
        m_hasDroppedBuffers = false;
        if (log.isInfoEnabled()) {
          log.rateLimitedLog(60, Level.INFO, null,
                  "DR consumer buffer queue for " + m_logStr + " has freed up space. DR buffers for this " +
                          "partition will be processed again");
        }
      }
    }
  }

  private boolean shouldProcessBuffer(InvocationBuffer ib) throws DRConsumerException {
    // While a swap or reset event is held, new buffers are turned away before a permit is taken.
    // The producer partition is resubscribed later through releaseBufferPermits or resetReceiver.
    if (m_state != State.RUNNING || m_remoteSwapTableEvent != null || m_resetEvent != null) {
      return false;
    }
    m_partitionStats.reportReceivedLogSegment(ib.endSpUniqueId(), ib.endMpUniqueId());
    if (ib.isSnapshotSyncBuffer()) {
      log.warn("Received sync snapshot buffer after snapshot completion from " + m_logStr + ". It will be ignored.");
      return false;
    }
    if (ib.isEventBuffer()) {
      assert(ib.startDRId() == ib.endDRId());
      // A poison pill stops replication by throwing from preprocessing, before any permit is
      // taken.
      if (ib.event().m_type == ExecutionEngine.EventType.POISON_PILL) {
        throw new DRConsumerException(((DRPoisonPillEvent) ib.event()).m_poisonPillCause, true);
      }
    }
    // While the consumer is paused nothing is applied; the buffer is dropped and sent again after
    // the resubscribe on resume, from the last acked DR id.
    if (!isConsumerActive()) {
      m_hasDroppedBuffers = true;
      return false;
    }
    return acquireBufferPermit();
  }

  /**
   * Unregister this receiver as durability listener if it is registered.
   */
  private void unregisterDurabilityUniqueIdListener() {
    if (m_registeredDurabilityUniqueIdListener) {
      GaldeVo.instance().configureDurabilityUniqueIdListener(m_producerPartitionId, this, false);
      m_registeredDurabilityUniqueIdListener = false;
    }
  }

  /**
   * Update consumer into heterogeneous mode. If set, DR acks should be generated from applied data at consumer, otherwise
   * DR acks should be sent out through durability listener.
   * @param heterogeneousMode
   */
  private void setHeterogeneousMode(boolean heterogeneousMode) {
    m_heterogeneousMode = heterogeneousMode;
    if (!m_heterogeneousMode) {
      if (m_registeredDurabilityUniqueIdListener) {
        return;
      }
      CommandLog commandLog = GaldeVo.instance().getCommandLog();
      if (commandLog.isEnabled() && !commandLog.isSynchronous()) {
        GaldeVo.instance().configureDurabilityUniqueIdListener(m_producerPartitionId, this, true);
        // With asynchronous command logging, durability starts unknown at -1 and advances only
        // through lastUniqueIdsMadeDurable notifications.
        m_lastDurableSpUniqueId = -1;
        m_lastDurableMpUniqueId = -1;
        m_registeredDurabilityUniqueIdListener = true;
        return;
      }
    }
    unregisterDurabilityUniqueIdListener();
    // At Long.MAX_VALUE every applied LSP counts as durable at once, so acks follow the applied
    // data directly.
    m_lastDurableSpUniqueId = Long.MAX_VALUE;
    m_lastDurableMpUniqueId = Long.MAX_VALUE;
  }

  /**
   * Preprocess buffer. This includes filtering idempotency, building logical stored procedures and handling in-band events.
   */
  @Override
  List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {
    if (!shouldProcessBuffer(ib)) {
      if (log.isDebugEnabled()) {
        log.debug("preprocessBuffer() rejected buffer : stDrId=" + ib.startDRId() + ", endDrId=" + ib.endDRId()
            + ", endSpId=" + ib.endSpUniqueId() + ", endMpId=" + ib.endMpUniqueId());
      }
      return null;
    }

    // Create DRIdempotencyFilter to initialize trackers
    if (m_idempotencyFilter == null) {
      if (log.isDebugEnabled()) {
        log.debug("idenpotency filter is null : " + ib.endSpUniqueId() + " : " + ib.endMpUniqueId());
      }
      // Data arrived before the stream start event, which is unrecoverable.
      if (! ib.isEventBuffer()) {
        m_dispatcher.unrecoverable(new DRConsumerException(
            "Received binary log data " + ib + " from " + m_logStr +
            " before expected DR_STREAM_START event, event type: " + ib.event().m_type.name())
        );
        // Releases from non-ack paths never trigger a resubscribe, so the byte count passed here
        // is not used for that decision.
        releaseBufferPermits(false, getConsumerBufferBytesUsed());
        if (log.isDebugEnabled()) {
          log.debug("preprocessBuffer() unrecovarable error : " + ib.endSpUniqueId() + " : " + ib.endMpUniqueId());
        }
        return null;
      }

      if (ib.event().m_type != ExecutionEngine.EventType.DR_STREAM_START) {
        if (log.isDebugEnabled()) {
          log.debug("Received " + ib.event().m_type + " event before DR_STREAM_START from "
              + m_logStr + ". Ignoring it.");
        }
        // Events seen before DR_STREAM_START are acked and dropped. The row count of 1 keeps the
        // latency average in sendAck dividing by one row.
        m_rowCountSinceLastAck = 1;
        releaseBufferPermits(false, getConsumerBufferBytesUsed());
        sendAck(ib.endDRId());
        return null;
      }

      // Initialize trackers and DRIdempotencyFilter
      long startSeqNum = DRLogSegmentId.getSequenceNumberFromDRId(ib.startDRId());
      int clusterId = DRLogSegmentId.getClusterIdFromDRId(ib.startDRId());
      // A stream starting at sequence 0 uses the cluster's initial ack DR id. Otherwise the point
      // one before the start DR id is taken as already applied, so the start event itself is not
      // filtered as a duplicate.
      long drId = startSeqNum == 0 ? DRLogSegmentId.makeInitialAckDRId(clusterId)
                                   : ib.startDRId() - 1;
      DRLogSegmentId segmentId = new DRLogSegmentId(drId, Long.MIN_VALUE, Long.MIN_VALUE);
      if (log.isDebugEnabled()) {
        log.debug("preprocessBuffer() Received  DR_STREAM_START event from C" + clusterId + ", initialize " +
                "trackers with:" + segmentId);
      }

      int consumerPartitionCnt = m_dispatcher.getConsumerPartitionCount();
      Long [] logIds = new Long[consumerPartitionCnt];
      // Log ids start at 0 on every consumer partition, so the first LSP sent to each uses 1.
      Arrays.fill(logIds, Long.valueOf(0L));
      initializeLastDRIdsAndTrackers(Pair.of(segmentId, logIds));
    }

    List<LogicalStoredProcedure> logicalInvocations = m_idempotencyFilter.filterForIdempotency(ib);
    // A gap in the stream is remembered by source host and reported once all received buffers are acked.
    if (m_idempotencyFilter.isStreamContiguous()) {
      m_gapFromHost = null;
    } else {
      // The gap is tied to the host that sent this buffer. The task reports it once per host,
      // after all received buffers are acked.
      m_gapFromHost = ib.sourceHost();
      m_reportGapTask.enqueue();
    }

    if (logicalInvocations == null) {
      releaseBufferPermits(false, getConsumerBufferBytesUsed());
      log.debug("preprocessBuffer() invocations are null : " + ib.endSpUniqueId() + " : " + ib.endMpUniqueId());
      return null;
    }

    if (m_streamEnded) {
      log.warn("preprocessBuffer() received data for " + m_logStr + " after its stream ended. Ignoring...");
      releaseBufferPermits(false, getConsumerBufferBytesUsed());
      return null;
    }

    // Keyed by end DR id so that ceilingEntry on a response's DR id finds the buffer containing
    // it. This needs buffers with ranges that do not overlap. The count is taken before
    // handleInbandDREvent may clear the list.
    m_bufferClientResponseCounter.put(ib.endDRId(),
        new AbstractMap.SimpleEntry<>(ib.startDRId(), logicalInvocations.size()));

    if (ib.isEventBuffer()) {
      handleInbandDREvent(ib.event(), logicalInvocations, ib.endDRId());
    }

    if (log.isDebugEnabled()) {
      log.debug("preprocessBuffer() found " + logicalInvocations.size() + "invocations for " + ib.endSpUniqueId() + " : " + ib.endMpUniqueId());
    }
    return logicalInvocations;
  }

  private void handleInbandDREvent(DREvent event, List<LogicalStoredProcedure> eventInvocations, long endDRId) {
    switch(event.m_type) {

    case CATALOG_UPDATE:
      LogicalStoredProcedure invocation = eventInvocations.get(0);
      if (log.isDebugEnabled()) {
        log.debug("Receive catalog update event " + invocation.getTracker().toShortString() + " from " + m_logStr);
      }
      break;

    case DR_STREAM_START:
      // No-op as it is already handled during buffer processing.
      break;

    case SWAP_TABLE:
      if (log.isDebugEnabled()) {
        invocation = eventInvocations.get(0);
        log.debug("Receive swap table event " + invocation.getTracker().toShortString() + " from " + m_logStr);
      }
      DRSwapTableEvent swapTableEvent = (DRSwapTableEvent) event;
      Set<Pair<String, Long>> remoteSwappedTables = swapTableEvent.getSwappedTables();
      Set<Pair<String, Long>> lastLocalSwappedTables = m_dispatcher.getLastLocalSwappedTables();
      if (lastLocalSwappedTables != null && lastLocalSwappedTables.equals(remoteSwappedTables)) {
        // The local swap already matches, so replication continues and only the event's DR id is remembered.
        m_remoteSwapTableEventDRId = eventInvocations.get(0).getTracker().getLastDrId();
      } else {
        m_remoteSwapTableEvent = eventInvocations.get(0);
        m_remoteSwappedTables = remoteSwappedTables;
        Iterator<Pair<String, Long>> it = m_remoteSwappedTables.iterator();
        String tableA = it.next().getFirst().toUpperCase();
        String tableB = it.next().getFirst().toUpperCase();
        log.warn("Received unmatched remote swap table event for table " + tableA + " and table " + tableB);
        // The counter entry above still holds this event's count, so the buffer stays unackable
        // until swapLocalTables replays the held event.
        eventInvocations.clear();
        // If consumer site is idle and producer sends SWAP TABLE event, we can mark the stream to be paused immediately
        // Otherwise, the pending buffers will be drained in advanceAckPointIfPossible to see when the stream can be paused.
        if (isQueueDrained(true, false)) {
          if (log.isDebugEnabled()) {
            log.debug(m_logStr + " no buffer before SWAP_TABLE event, safe to switch IS_PAUSE flag.");
          }
          m_partitionStats.reportStreamIsPaused(true);
        }
      }
      break;

    case DR_STREAM_END:
      long resetEventDRId = endDRId;

      if (log.isDebugEnabled()) {
        invocation = eventInvocations.get(0);
        log.debug("Receive DR_STREAM_END event " + invocation.getTracker().toShortString() + " from " + m_logStr);
      }

      m_resetEvent = eventInvocations.get(0);
      // The reset event is sent once everything before it has been acked
      m_resetTask = new RetryableReceiverTask() {
       @Override
       boolean preconditions() {
         long ackableDrId = DRNormalPartitionBufferReceiver.this.advanceAckPointIfPossible();
         if (log.isDebugEnabled()) {
           log.debug("DRId for DR_STREAM_END: " + resetEventDRId + " ackableDrId:" + ackableDrId);
         }
         // The reset may go out only when everything up to the DR id just before the DR_STREAM_END
         // is ackable. Calling advanceAckPointIfPossible also drains durable completions as a side
         // effect.
         return ackableDrId == resetEventDRId - 1;
       }

       @Override
       void executeImpl() {
         m_dispatcher.getMpCoordinator().sendMultipartTaskMessage(m_resetEvent, m_producerPartitionId,
             (short) m_resetEvent.getProducerPartitionCount(), m_lastExecutedMpUniqueId);
       }
      };
      break;

    case DR_ELASTIC_CHANGE:
      // Update the producer partition count
      DRElasticChangeEvent drElasticChangeEvent = (DRElasticChangeEvent) event;
      if (log.isDebugEnabled()) {
        log.debug("Receive DR_ELASTIC_CHANGE event, old partition count: " + drElasticChangeEvent.getOldPartitionCount()
                + " new partition count: " + drElasticChangeEvent.getNewPartitionCount() +  " from " + m_logStr);
      }
      assert (m_producerPartitionCount == drElasticChangeEvent.getOldPartitionCount());
      int oldCount = m_producerPartitionCount;
      // When a shrink removes this producer partition, later data for it is ignored, and acks from
      // now on come from applied data.
      m_producerPartitionCount = drElasticChangeEvent.getNewPartitionCount();

      // This stream will have no data afterwards when its partition is removed by the shrink.
      if (m_producerPartitionId != MpInitiator.MP_INIT_PID && oldCount > m_producerPartitionCount
              && m_producerPartitionId >= m_producerPartitionCount) {
        m_streamEnded = true;
      }

      // Force the receiver into heterogeneous mode
      setHeterogeneousMode(true);
      break;

    case DR_ELASTIC_REBALANCE:
      if (log.isDebugEnabled()) {
        DRElasticRebalanceEvent drElasticRebalanceEvent = (DRElasticRebalanceEvent) event;
        log.debug("Receive DR_ELASTIC_REBALANCE event, source partition: " + drElasticRebalanceEvent.getSrcPartition()
                + " destination partition: " + drElasticRebalanceEvent.getDestPartition() + " rebalanceId: " +
                drElasticRebalanceEvent.getRebalanceId() + " from " + m_logStr);
      }
      break;

    default:
      assert event.m_type == ExecutionEngine.EventType.NOT_A_EVENT;
      log.info("Received a dr event of unknown type(" + ((DRUnknownEvent)event).ordinal()
          + ") during binary log replication from " + m_logStr);
      break;
    }
  }

  private boolean isQueueDrained(boolean checkCompletedQueues, boolean skipMpQueues) {
    // Checks that the pending, rate limited, in progress and optionally the completed queues are all empty.
    if (!m_pendingLogicalStoredProcedures.isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug("Pending queue not empty");
      }
      return false;
    }
    for (Map.Entry<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> entry : m_rateLimitQueues.entrySet()) {
      // Optionally skip the MP queue
      if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
        continue;
      }
      if (!entry.getValue().isEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("Rate limited queue not empty for: " + entry.getKey());
        }
        return false;
      }
    }
    for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> entry : m_inProgressQueues.entrySet()) {
      // Optionally skip the MP queue
      if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
        continue;
      }
      if (!entry.getValue().isEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("In progress queue not empty for: " + entry.getKey() + ". First entry: " +
                  entry.getValue().peek().getTracker());
        }
        return false;
      }
    }

    if (!checkCompletedQueues) {
      return true;
    }
    // Completed queues have not been cleaned yet.  No good
    for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> entry : m_completedQueues.entrySet()) {
      // Optionally skip the MP queue
      if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
        continue;
      }
      if (!entry.getValue().isEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("Completed queue not empty for: " + entry.getKey());
        }
        return false;
      }
    }
    return true;
  }

  private void rateLimitedDispatch(DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue, int consumerPartitionId) {
    try {
      for (LogicalStoredProcedure lsp;(lsp = rateLimitQueue.poll()) != null;) {
        // Record the current safe point DR id in the lsp tracker.
        long safeAckPoint = m_tracker.getSafePointDrId();
        // Stamps the LSP's tracker with the safe point as of dispatch, before it enters the
        // in-progress queue.
        lsp.getTracker().addRange(safeAckPoint, safeAckPoint);
        m_inProgressQueues.get(consumerPartitionId).offer(lsp);
        sendToClientInterface(lsp);
      }
    } catch (DRConsumerException e) {
      m_dispatcher.unrecoverable(e);
    }
  }

  // Sets log ids and executes the lsp
  private void rateLimitNextLsp(LogicalStoredProcedure lsp) {
    int consumerPartitionId = lsp.getConsumerPartitionId();
    if (consumerPartitionId == MpInitiator.MP_INIT_PID) {
      // An MP LSP takes the next log id on every consumer partition. With previous ids {0:5, 1:7}
      // it is sent with {6, 8}, and an SP LSP for partition 1 after it gets 9.
      long[] allNextSendLogIds = new long[m_consumerPartitionCount];
      for (int ii = 0; ii < m_consumerPartitionCount; ii++) {
        Long nextLogId = m_previousInvocationLogIds.get(ii) + 1;
        allNextSendLogIds[ii] = nextLogId;
        m_previousInvocationLogIds.put(ii, nextLogId);
      }
      lsp.setNextSendLogIds(allNextSendLogIds);
    } else {
      long[] oneNextSendLogId = new long[1];
      Long nextLogId = m_previousInvocationLogIds.get(consumerPartitionId) + 1;
      oneNextSendLogId[0] = nextLogId;
      lsp.setNextSendLogIds(oneNextSendLogId);
      m_previousInvocationLogIds.put(consumerPartitionId, nextLogId);
      m_lastSpLSPConsumerPartitionId = consumerPartitionId;
    }

    DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = m_rateLimitQueues.get(consumerPartitionId);
    rateLimitQueue.offer(lsp);
    rateLimitedDispatch(rateLimitQueue, consumerPartitionId);
  }

  @Override
  void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {
    for (LogicalStoredProcedure lsp: invocations) {
        /* If the pending queue is empty, there is a few cases we can handle.
         * Current LSP is the same as the just completed LSP type, then submit it
         * Current LSP is different LSP type than last executed type, then add it to pending Queue,
         */
      if (m_pendingLogicalStoredProcedures.isEmpty()) {
        // Only non-MP LSPs of the current type go straight through. An MP LSP, or a change of
        // type, is queued and waits until every partition's in-flight and rate-limited work has
        // drained.
        if (m_currentTxnType == lsp.getType() && m_currentTxnType != LSPType.MP_LSP) {
          rateLimitNextLsp(lsp);
        } else {
          m_pendingLogicalStoredProcedures.add(lsp);
          releasePendingOnCompletions();
        }
      }
      else {
        m_pendingLogicalStoredProcedures.add(lsp);
      }
    }
  }

  // Releases any pending LSPs if the conditions are met
  private void releasePendingOnCompletions() {
    if (!m_pendingLogicalStoredProcedures.isEmpty()) {
      for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> e : m_inProgressQueues.entrySet()) {
        // Any LSP still rate limited or awaiting a response blocks the type switch, so work of two
        // types never overlaps.
        if (!e.getValue().isEmpty() || !m_rateLimitQueues.get(e.getKey()).isEmpty()) {
          return;
        }
      }
      // all in progress queues are empty. It is safe to transition any transaction.
      LogicalStoredProcedure transitionTxns = m_pendingLogicalStoredProcedures.poll();
      assert(transitionTxns.getType() != m_currentTxnType || m_currentTxnType == LSPType.MP_LSP);
      m_currentTxnType = transitionTxns.getType();

      rateLimitNextLsp(transitionTxns);

      /* MP LSPs are processed one at a time.
         For other types, submit the following pending LSPs of the same type.
         Otherwise, wait until all the completions for current txn type.
       */
      if (m_currentTxnType != LSPType.MP_LSP) {
        while (!m_pendingLogicalStoredProcedures.isEmpty() &&
            m_pendingLogicalStoredProcedures.peek().getType() == m_currentTxnType) {
          // At this point, it is safe to submit LSPs and mark them inProgress
          transitionTxns = m_pendingLogicalStoredProcedures.poll();
          rateLimitNextLsp(transitionTxns);
        }
      }
    }
  }

  private boolean transitionToHigherState(State state) {
    // States only move to a higher ordinal. Leaving RUNNING drops pending and rate-limited LSPs,
    // but in-progress ones stay so their responses can still drain the queues.
    if (state.ordinal() > m_state.ordinal()) {
      m_state = state;
      m_pendingLogicalStoredProcedures.clear();
      for (DRQueueRateLimiter<LogicalStoredProcedure> que : m_rateLimitQueues.values()) {
        que.reset();
      }
      if (m_state == State.TABLE_HASH_NOT_FOUND) {
        log.warn(m_logStr + ": Received binary log with schema that doesn't match local catalog. "
            + "Pausing this DR stream. Please update local catalog to match remote catalog to unpause DR streams.");
        m_partitionStats.reportStreamIsPaused(true);
      }
      return true;
    }
    return false;
  }

  @Override
  void prepareForReceiverShutdown() {
    shutdownInline();
  }

  @Override
  public void resetUsedLimits () {
    log.info("Resetting used limits as we are reusing an existing receiver.");
      m_consumerBufferBytesPendingRelease = 0;
      m_consumerBufferBytesUsed = 0;
      m_consumerBuffersUsed = 0;
  }

  private void resetReceiver() {
    m_currentTxnType = LSPType.SP_LSP;
    m_lastSpLSPConsumerPartitionId = 0;
    m_gapFromHost = null;
    m_hostWithLastReportedGap = null;
    m_bufferClientResponseCounter.clear();

    m_countReleasedForSubscribe = 0;
    m_hasDroppedBuffers = false;
      m_consumerBuffersUsed = 0;
      m_consumerBufferBytesUsed = 0;
      m_consumerBufferBytesPendingRelease = 0;

    // The filter is rebuilt from what was applied, so buffers after the last applied transaction
    // are accepted again after resubscribe.
    m_idempotencyFilter = m_dispatcher.constructIdempotencyFilter(this, m_appliedInvocationTracker, m_partitionStats);
    // Next send ids restart after the last executed ones, so resent LSPs reuse the ids of those
    // dropped.
    m_previousInvocationLogIds.putAll(m_lastExecutedInvocationLogIds);
    m_state = State.RUNNING;
    m_dispatcher.subscribeToPartition(m_producerPartitionId);
  }

  /*
   * Handles the client response for the head of the in progress queue of a consumer partition.
   */
  @Override
  void processClientResponse(int consumerPartitionId, ClientResponseImpl clientResponse) throws DRConsumerException {
    Queue<LogicalStoredProcedure> targetQueue = m_inProgressQueues.get(consumerPartitionId);
    assert targetQueue != null;
    LogicalStoredProcedure targetInvocation = targetQueue.peek();

    long lspSize = targetInvocation == null ? 0 : targetInvocation.getTrackingSize();

    // With no LSP at the head, the current protocol version and a size of 0 are used.
    int targetProtocolVersion = targetInvocation == null ? DRProtocol.PROTOCOL_VERSION : (int) targetInvocation.getProtocolVersion();
    DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = m_rateLimitQueues.get(consumerPartitionId);
    byte responseStatus = clientResponse.getStatus();

    // The head stays in progress and is not completed. It can be sent again, for example on leader
    // promotion.
    if (responseStatus == -7) {
      // Delivery failed or no response was received; nothing is recorded for this transaction.
      if (log.isTraceEnabled()) {
        log.trace("processClientResponse() Consumer P" +
                consumerPartitionId + " failed to deliver or get response for logical stored procedures " +
                (targetInvocation == null ? "null" : targetInvocation.getTracker()) +
                " from " + m_logStr);
      }
      return;
    }

    // -10: mispartitioned, -12: DR table hash not found
    if (responseStatus == -10 || responseStatus == -12) {
      if (log.isTraceEnabled()) {
        log.trace("processClientResponse() Consumer P" +
                consumerPartitionId + (responseStatus == -10 ? " mispartitioned response " : " DR table hash not found ") +
                (targetInvocation == null ? "null" : targetInvocation.getTracker()) +
                " from " + m_logStr);
      }
      if (responseStatus == -10) {
        Pair<Long, byte[]> hashinatorConfig = clientResponse.getMispartitionedResult();
        // The local hashinator and partition keys are replaced from the config in the response
        // before the receiver enters MISPARTITIONED.
        m_hashinator = TheHashinator.updateHashinator(TheHashinator.getConfiguredHashinatorClass(), hashinatorConfig.getFirst(),
            hashinatorConfig.getSecond(), false).getSecond();
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys(m_hashinator);
      } else {
        VoltTable result = clientResponse.getResults()[0];
        boolean advanced = result.advanceRow();
        assert(advanced);
        // Keeps the highest catalog version that reported a missing hash. Unpausing needs a local
        // catalog update newer than this.
        m_hashNotFoundCatVer = Math.max(m_hashNotFoundCatVer, (int)result.getLong("CATALOG_VERSION"));
        if (log.isDebugEnabled()) {
          log.debug("Set hashNotFoundCatVersion=" + m_hashNotFoundCatVer);
        }
      }
      transitionToHigherState(responseStatus == -10 ? State.MISPARTITIONED : State.TABLE_HASH_NOT_FOUND);
      // Don't advance replay point. Mark completion(so the queue can be drained) and drop on the floor
      completeInProgressProcedure(targetQueue, rateLimitQueue);
      return;
    }

    // Any other status than 1 stops replication.
    if (responseStatus != 1) {
      StringBuilder err = new StringBuilder("Failed to replicate ")
          .append(targetInvocation == null ? "null" : targetInvocation.getTracker());
      err.append(": ")
          .append(clientResponse.getStatusString())
          .append(" (Status=")
          .append(clientResponse.getStatus())
          .append(")");
      err.append('\n').append("Replication will stop because of an unexpected failure. ");
      throw new DRConsumerException(err.toString());
    }

    // Transaction succeeded. The result holds the DR id of the last applied binary log,
    // the local unique id of the transaction and the applied row count.
    VoltTable result = clientResponse.getResults()[0];
    boolean advanced = result.advanceRow();
    assert(advanced);
    long endDRId = result.getLong("END_DRID");
    long localUniqueId = result.getLong("LOCAL_UNIQUEID");
    long rowCount = result.getLong("ROW_COUNT");

    // The app status carries the idempotency result of the apply.
    DRIdempotencyResult idempotencyResult = DRIdempotencyResult.fromID(clientResponse.getAppStatus());
    if (idempotencyResult != DRIdempotencyResult.SUCCESS) {
      if (log.isDebugEnabled()) {
        log.debug("processClientResponse() Idempotency result is " + idempotencyResult + " for " + (targetInvocation == null ? null : targetInvocation.getTracker()));
      }
      // A duplicate that does not match the head's DR id leaves the head in progress and changes
      // nothing.
      if (idempotencyResult == DRIdempotencyResult.DUPLICATE && (targetInvocation == null
              || endDRId != targetInvocation.getTracker().getLastDrId())) {
        if (log.isTraceEnabled()) {
          log.trace("processClientResponse() Consumer P" +
                  consumerPartitionId + " binary log transaction " + UniqueIdGenerator.toShortString(localUniqueId) + " from " +
                  m_logStr + " with " + (targetInvocation == null ? null : targetInvocation.getTracker()) + ", " +
                  UniqueIdGenerator.toShortString(localUniqueId) + " was ignored because the site already has the TXN");
        }
        // Don't advance replay point. we're just a duplicate.
        return;
      }
      if (idempotencyResult == DRIdempotencyResult.GAP) {
        if (log.isTraceEnabled()) {
          final String reasonForGap;
          if (m_state == State.MISPARTITIONED) {
            reasonForGap = " was rejected because one previous @ApplyBinaryLogSP reported mis-partition";
          } else if (rowCount < 0) {
            reasonForGap = " was rejected because of MP result rows were missing";
          } else {
            reasonForGap = " was rejected by site because it is in the future";
          }
          log.info("processClientResponse() Consumer P" +
                  consumerPartitionId + " binary log transaction " + UniqueIdGenerator.toShortString(localUniqueId) + " from " +
                  m_logStr + " with " + targetInvocation.getTracker() + ", " +
                  UniqueIdGenerator.toShortString(localUniqueId) + reasonForGap);
        }
        // This is a gap. We must be stuck on mispartition or a missing table hash.
        assert(m_state == State.MISPARTITIONED || m_state == State.TABLE_HASH_NOT_FOUND);

        // A gap completes the head only when the receiver is already stuck. The replay point is
        // not advanced.
        if (m_state != State.RUNNING) {
          // Don't advance replay point. We skipped one.
          completeInProgressProcedure(targetQueue, rateLimitQueue);
        }
        return;
      }
    } else {
      // Update the rowCount and latencyNanos counts if needed
      if (rowCount >= 0) {
        // A negative row count on success means the transaction should have been restarted, so it
        // is not added to the latency totals.
        m_rowCountSinceLastAck += rowCount;
        m_totalLatencyNanosSinceLastAck += result.getLong("LATENCY_NANOS");
      } else {
        assert (false): "Received a response for a txn that should have been restarted";
      }
    }

    long expectedEndDRId = targetInvocation.getTracker().getLastDrId();
    // Responses must come back in the order of the in-progress queue. A DR id other than the
    // head's stops replication.
    if (endDRId != expectedEndDRId) {
      // Got some data for `target`, but it doesn't look like a response, throw an error
      throw new DRConsumerException(
          String.format("Out of order DR apply binary log response from consumer partition %d for %s. " +
              "Expecting DR ID %s, but received DR ID %s.",
              targetInvocation.getConsumerPartitionId(), m_logStr,
              DRLogSegmentId.getDebugStringFromDRId(expectedEndDRId),
              DRLogSegmentId.getDebugStringFromDRId(endDRId)), true);
    }

    if (log.isTraceEnabled()) {
      log.trace("processClientResponse() Binary log transaction " + UniqueIdGenerator.toShortString(localUniqueId) + " from " +
              m_logStr + " with " + targetInvocation.getTracker() + ", " + UniqueIdGenerator.toShortString(localUniqueId) +
              (idempotencyResult == DRIdempotencyResult.DUPLICATE ? " was duplicated transaction and ignored by site" : " was successfully replicated"));
    }

    // Reset last local swapped table event as well as its DR id if it's executed at consumer
    if (endDRId == m_remoteSwapTableEventDRId) {
      m_dispatcher.resetLastLocalSwappedTables();
      m_remoteSwapTableEventDRId = -1;
    }

    // The log ids that actually ran are kept so that resetReceiver can rewind the next send ids to
    // them.
    if(consumerPartitionId == MpInitiator.MP_INIT_PID) {
      for (int ii = 0; ii < m_consumerPartitionCount; ii++) {
        m_lastExecutedInvocationLogIds.put(ii, targetInvocation.getNextSendLogIds()[ii]);
      }
    } else {
      m_lastExecutedInvocationLogIds.put(consumerPartitionId, targetInvocation.getNextSendLogIds()[0]);
    }

    // Record the applied invocation
    m_appliedInvocationTracker.mergeTracker(targetInvocation.getTracker());

      // decrement the buffer count of in-flight buffer when the last lsp in a buffer is completed.
      int count = 0;
      // Only a completion that keeps the receiver running updates the per-buffer counter; if
      // completeInProgressProcedure reset the receiver, the counter map has already been cleared
      // and count stays 0.
      if(completeInProgressProcedure(targetQueue, rateLimitQueue)) {
          Map.Entry<Long, Map.Entry<Long, Integer>> bufferLastDRId =
                  m_bufferClientResponseCounter.ceilingEntry(endDRId);
          // Every response maps into a recorded buffer whose start DR id is at or below its DR id.
          assert bufferLastDRId != null;
          Map.Entry<Long, Integer> bufferStartDRIdAndCountEntry = bufferLastDRId.getValue();
          assert (bufferStartDRIdAndCountEntry.getKey() <= endDRId);
          count = bufferStartDRIdAndCountEntry.getValue();
          // A response beyond the buffer's LSP count is only logged, and nothing is released
          // twice.
          if (count <= 0) {
              if (log.isDebugEnabled()) {
                  log.debug(String.format("Received client response more than number of logicalInvocations from consumer partition %d for %s. " +
                                  "Received DR ID %s.",
                          targetInvocation.getConsumerPartitionId(), m_logStr,
                          DRLogSegmentId.getDebugStringFromDRId(endDRId)));
              }
          } else {
              // Each response lowers the count for the buffer that holds its DR id. For a buffer
              // of three LSPs the count goes 3, 2, 1, 0, and only the last response releases the
              // buffer and its permit.
              count -= 1;
              bufferStartDRIdAndCountEntry.setValue(count);
              if (count == 0) {
                  long used = decrementBytesQueued(lspSize);
                  releaseBufferPermits(true, used);
                  reportBufferStats();
                  m_lastAppliedProtocolVersion = targetProtocolVersion;
              } else {
                  // The buffer is still partly unanswered, so this LSP's bytes wait in pending
                  // release until the buffer's last response frees them all together.
                  incrementPendingRelease(lspSize);
              }
          }
          // A completion may empty the queues and allow the next pending type to go, then the next
          // rate-limited LSP of this partition is dispatched.
          releasePendingOnCompletions();
          rateLimitedDispatch(rateLimitQueue, consumerPartitionId);
      }

    // Add to the completed Queue
    m_completedQueues.get(consumerPartitionId).offer(
        new ConsumerDRTrackingValues(targetInvocation, localUniqueId));

    // Only MP LSPs whose unique id carries the MP partition id advance the last executed MP id,
    // which must strictly increase.
    if(consumerPartitionId == MpInitiator.MP_INIT_PID &&
        UniqueIdGenerator.getPartitionIdFromUniqueId(targetInvocation.getTracker().getLastMpUniqueId()) == MpInitiator.MP_INIT_PID) {
      // Track the mp unique ID of every MP LSP executed at the consumer cluster.
      // It is sent to a newly promoted MP leader.
      assert (m_lastExecutedMpUniqueId < targetInvocation.getTracker().getLastMpUniqueId()) :
              String.format("last %s new %s", UniqueIdGenerator.toShortString(m_lastExecutedMpUniqueId),
                      UniqueIdGenerator.toShortString(targetInvocation.getTracker().getLastMpUniqueId()));
      m_lastExecutedMpUniqueId = targetInvocation.getTracker().getLastMpUniqueId();
    }

    // Send an ack, only if a buffer has been successfully applied at the replica
    if(count == 0) {
      // Count is 0 when a buffer finished here, and also when the receiver was just reset, so an
      // ack is attempted in both cases.
      m_ackTask.enqueue();
    }
  }

  private boolean completeInProgressProcedure(
          Queue<LogicalStoredProcedure> inProgressQueue,
          DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue) {
    LogicalStoredProcedure lsp = inProgressQueue.poll();
    // Acking the rate limiter frees an in-flight slot for the next dispatch, and the binary log
    // reference is dropped now that the LSP is answered.
    rateLimitQueue.ack(lsp);
    lsp.nullifyBinaryLog();

    // Reset the receiver once drained if mispartitioned, or if paused due to hash not found and we can handle it
    if ((m_state == State.MISPARTITIONED || (m_state == State.TABLE_HASH_NOT_FOUND && shouldUnpause())) &&
        isQueueDrained(false, false)) {
      if (m_state == State.TABLE_HASH_NOT_FOUND) {
        m_partitionStats.reportStreamIsPaused(false);
        log.info(m_logStr + ": Unpausing stream local catalog update after reset");
      }
      resetReceiver();
      return false;
    } else {
      checkIfShutdownIsComplete(600);
    }
    return true;
  }

  /**
   * Unpause only after a local catalog update newer than the catalog version that reported the missing table hash.
   */
  private boolean shouldUnpause() {
    return m_localCatUpdateCatVer > m_hashNotFoundCatVer;
  }

  @Override
  public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
    // A notification with both ids at Long.MAX_VALUE is ignored and leaves the durable points
    // unchanged.
    if (spUniqueId == Long.MAX_VALUE && mpUniqueId == Long.MAX_VALUE) return;
    submitTask(new ReceiverTask() {
      @Override
      void execute() {
        boolean shouldAck = false;
        // Durable points only move forward. The partition that the SP unique id encodes decides
        // which completed queue is checked.
        if (m_lastDurableSpUniqueId < spUniqueId) {
          m_lastDurableSpUniqueId = spUniqueId;
          int consumerPartitionId = UniqueIdGenerator.getPartitionIdFromUniqueId(spUniqueId);
          if (haveDurableAcksAvailable(consumerPartitionId)) {
            shouldAck = true;
          }
        }

        if (m_lastDurableMpUniqueId < mpUniqueId) {
          m_lastDurableMpUniqueId = mpUniqueId;
          if (haveDurableAcksAvailable(MpInitiator.MP_INIT_PID)) {
            shouldAck = true;
          }
        }
        if (shouldAck) {
          m_ackTask.enqueue();
        }
      }
    });
  }

  private boolean haveDurableAcksAvailable(int consumerPartitionId) {
    // Only the head is checked: completed queues are in apply order, so if the oldest entry is not
    // durable, none after it can be acked either.
    ConsumerDRTrackingValues oldestAppliedUnacked = m_completedQueues.get(consumerPartitionId).peek();
    if (oldestAppliedUnacked != null) {
      if (isAlreadyDurable(oldestAppliedUnacked.localUniqueId)) {
        if (log.isTraceEnabled()) {
          log.trace("Checking durability on " + m_logStr + " for sequenceNumber=" +
                  oldestAppliedUnacked.lsp.getTracker() + ", uniqueId=" + UniqueIdGenerator.toShortString(oldestAppliedUnacked.localUniqueId)
                  + "(lastDurableSpUniqueId=" + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId) + ", lastDurableMpUniqueId=" + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId));
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The partition id encoded in the unique id picks which durable point applies.
   */
  private boolean isAlreadyDurable(long uniqueId) {
    if (UniqueIdGenerator.getPartitionIdFromUniqueId(uniqueId) == MpInitiator.MP_INIT_PID) {
      return uniqueId <= m_lastDurableMpUniqueId;
    } else {
      return uniqueId <= m_lastDurableSpUniqueId;
    }
  }

  @Override
  long averageRowLatencyNanos() {
    // The average is taken per ack and the totals then restart. For example, 900 ns over 3 rows
    // gives 300.
    long averageNanos = (long) ((double) m_totalLatencyNanosSinceLastAck / m_rowCountSinceLastAck);
    m_totalLatencyNanosSinceLastAck = 0;
    m_rowCountSinceLastAck = 0;
    return averageNanos;
  }
  /*
   * Sends the task to a site using the ClientInterface API. SP LSPs go through the invocation adapter,
   * MP LSPs go to the multipart coordinator.
   */
  private void sendToClientInterface(LogicalStoredProcedure lsp) throws DRConsumerException {

    if (lsp.getType() != LSPType.MP_LSP) {
      while (true) {
        try {
          m_invocationAdapter.replicateFromLSP(lsp, m_adapterReceiverIndex, m_partitionKeys);
          break;
        } catch (DRConsumerException e) {
          // A mapping failure refreshes the partition keys without arguments and retries. The loop
          // ends only on success or on another error.
          if (e.getMessage().startsWith("Failed to map")) {
            // Refresh outdated hashinator and try again
            m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
          } else {
            throw e;
          }
        }
      }
      if (log.isTraceEnabled()) {
        long spId = lsp.getTracker().getLastSpUniqueId();
        StringBuilder str = new StringBuilder("sendToClientInterface() P ")
                .append(lsp.getConsumerPartitionId())
                .append("logId=").append(lsp.getNextSendLogIds())
                .append("mpId= ").append(spId)
                .append(" (").append(UniqueIdGenerator.toShortString(spId)).append(")");
        log.trace(str.toString());
      }
    }
    else {
      // The reset LSP is not sent here. Its task sends it to the multipart coordinator once its
      // preconditions hold.
      if (lsp.isReset()) {
        m_resetTask.enqueue();
        return;
      }
      if (log.isTraceEnabled()) {
        long mpId = lsp.getTracker().getLastMpUniqueId();
        StringBuilder str = new StringBuilder("sendToClientInterface() P ")
                .append(lsp.getConsumerPartitionId())
                .append("logId=").append(lsp.getNextSendLogIds())
                .append("mpId= ").append(mpId)
                .append(" (").append(UniqueIdGenerator.toShortString(mpId)).append(")");
        log.trace(str.toString());
      }
      m_dispatcher.getMpCoordinator().sendMultipartTaskMessage(lsp, m_producerPartitionId, (short) lsp.getProducerPartitionCount(),
              m_lastExecutedMpUniqueId);
    }
  }

  /**
   * Remove buffers that have been fully processed and ack them to the producer.
   * @param ackDRId  The DR id of a binary log entry at the end of a complete binary log chunk that has been
   *                 fully released.
   */
  @Override
  void sendAck(long ackDRId) {
    // This is the last ACK that we sent back to the producer.
    m_lastAckedDRId = ackDRId;
    int numBuffers = 0;
    Iterator<Map.Entry<Long, Map.Entry<Long, Integer>>> itr = m_bufferClientResponseCounter.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry<Long, Map.Entry<Long, Integer>> entry = itr.next();
      assert entry.getValue().getValue() >= 0;
      // Buffers leave the map only as an in-order prefix: the walk stops at the first buffer that
      // ends after the ack point or still waits for responses, so a later finished buffer is never
      // acked ahead of an earlier one.
      if (entry.getKey() > ackDRId || entry.getValue().getValue() > 0) {
        break;
      }
      numBuffers++;
      itr.remove();
    }
    // The producer hears an ack only when at least one whole buffer was retired, and that
    // retirement is also the moment a pending gap report can go out.
    if (numBuffers > 0) {
      m_dispatcher.ack(m_producerPartitionId, ackDRId, averageRowLatencyNanos(),
          getConsumerBufferUsed(), getConsumerBufferBytesUsed());
      m_reportGapTask.enqueue();
    }
  }

  @Override
  long advanceAckPointIfPossible() {
    // Before the stream has started there is no tracker, and the last acked DR id is the ack
    // point.
    if (m_tracker == null) {
      return m_lastAckedDRId;
    }
    long safeSpUniqueId = Long.MIN_VALUE;
    long safeMpUniqueId = Long.MIN_VALUE;
    for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> e : m_completedQueues.entrySet()) {
      // Drains each completed queue while its head is durable and merges it into the ack tracker.
      // Entries stay queued until durability reaches them.
      while (haveDurableAcksAvailable(e.getKey())) {
        ConsumerDRTrackingValues oldestAppliedUnacked = e.getValue().poll();
        m_tracker.mergeTracker(oldestAppliedUnacked.lsp.getTracker());
        // Unique ids are reported only for LSPs whose DR range the safe point already covers.
        // Ranges beyond a gap do not count as applied.
        if (m_tracker.getSafePointDrId() >= oldestAppliedUnacked.lsp.getTracker().getLastDrId()) {
          safeSpUniqueId = Math.max(safeSpUniqueId, oldestAppliedUnacked.lsp.getTracker().getLastSpUniqueId());
          safeMpUniqueId = Math.max(safeMpUniqueId, oldestAppliedUnacked.lsp.getTracker().getLastMpUniqueId());
        }
      }
    }
    // With a single contiguous range, use the tracker's last unique ids
    if (m_tracker.size() == 1) {
      safeSpUniqueId = m_tracker.getLastSpUniqueId();
      safeMpUniqueId = m_tracker.getLastMpUniqueId();
    }
    m_partitionStats.reportAppliedLogSegment(safeSpUniqueId, safeMpUniqueId);
    m_partitionStats.reportLastAppliedProtocolVersion(m_lastAppliedProtocolVersion);

    // We've processed all buffers before swap table event and no new SP/MP is ready to be executed either
    // So it is safe to pause the stream.
    if (m_remoteSwapTableEvent != null && isQueueDrained(true, false)) {
      if (log.isDebugEnabled()) {
        log.debug(m_logStr + " all buffers before SWAP_TABLE event are executed by site.");
      }
      m_partitionStats.reportStreamIsPaused(true);
    }

    return m_tracker.getSafePointDrId();
  }

  @Override
  void notifyOfPartitionLeaderPromotion(final int partitionId) {
    submitTask(new ReceiverTask() {
      @Override
      void execute() {
        try {
          // The new MP leader learns the last executed MP unique id before any in-progress MP LSP
          // is sent to it again.
          if (partitionId == MpInitiator.MP_INIT_PID) {
            // First of all notify the new MP leader of the last MP unique ID it has executed.
            // Do it before re-sending the in-progress MP LSP task.
            m_dispatcher.getMpCoordinator().sendLastExecutedMPUniqueIDMessage(
                    m_dispatcher.getProducerClusterId(), m_producerPartitionId,
                    (short) 0, m_lastExecutedMpUniqueId);
          }

          final Queue<LogicalStoredProcedure> inProgressQueue = m_inProgressQueues.get(partitionId);
          if (inProgressQueue != null) {
            if (log.isDebugEnabled()) {
              log.debug(String.format("Resubmitting %d transactions from %s to consumer partition %d",
                  inProgressQueue.size(), m_logStr, partitionId));
            }
            // In-progress LSPs are resent in queue order and stay queued until their responses
            // arrive.
            for (LogicalStoredProcedure lsp : inProgressQueue) {
              sendToClientInterface(lsp);
            }
          }
        } catch (DRConsumerException e) {
          m_dispatcher.unrecoverable(e);
        }
      } });
  }

  @Override
  protected long getLastSeenDRIdUnsafe() {
      return m_idempotencyFilter == null ? -1 : m_idempotencyFilter.getLastSeenTracker().getSafePointDrId();
  }

  @Override
  protected boolean hasUnackedBuffersUnsafe() {
    // Unacked buffers exist when the filter's last seen safe point is beyond the last ack.
    return getLastSeenDRIdUnsafe() > m_lastAckedDRId;
  }

  @Override
  protected boolean hasReceivedStreamStartUnsafe() {
      return m_idempotencyFilter != null;
  }

    @Override
    int getConsumerBufferUsed() {
        return m_consumerBuffersUsed;
    }

    @Override
    int getConsumerBufferMax() {
        return m_dispatcher.getPerPartitionConsumerBufferMax();
    }

    @Override
    int getConsumerBufferAvailable() {
        return m_dispatcher.getPerPartitionConsumerBufferMax() - m_consumerBuffersUsed;
    }

  int getLastSpLSPConsumerPartitionId() {
    return m_lastSpLSPConsumerPartitionId;
  }

  int getProducerPartitionCount() {
    return m_producerPartitionCount + 1; // to get the real partition count, we have to +1
  }

  @Override
  void updateLocalCatalog(int catalogVersion) {
    submitTask(new ReceiverTask() {
      @Override
      void execute() {
        if (log.isDebugEnabled()) {
          log.debug("Processing local catalog update to version " + catalogVersion + ". Receiver state=" + m_state);
        }
        m_localCatUpdateCatVer = catalogVersion;
        reportBufferStats();
        // Unpausing needs the missing-hash state, a strictly newer local catalog and no
        // in-progress or rate-limited work.
        if (m_state == State.TABLE_HASH_NOT_FOUND && shouldUnpause() && isQueueDrained(false, false)) {
          // Unpause only if the hash not found was the failure we got and the catalog was updated after it.
          resetReceiver();
          // unpause the stream
          m_partitionStats.reportStreamIsPaused(false);
          log.info(m_logStr + ": Unpausing stream on local catalog update");
        }
      }
    });
  }

  @Override
  void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
    submitTask(new ReceiverTask() {
      @Override
      void execute() {
        // Resume replication when the local swap matches the pending remote swap
          if (m_remoteSwappedTables != null && m_remoteSwappedTables.equals(swappedTables)) {
            m_partitionStats.reportStreamIsPaused(false);
            log.info("Local table swap matches remote table swap from " + m_logStr);
            // The held event's DR id is recorded before it is replayed, so its response clears the
            // local swap record.
            m_remoteSwapTableEventDRId = m_remoteSwapTableEvent.getTracker().getLastDrId();
            List<LogicalStoredProcedure> wrapper = new LinkedList<>();
            wrapper.add(m_remoteSwapTableEvent);
            replicateFromInvocation(wrapper);
            // The held event is cleared only after it is queued, so shouldProcessBuffer keeps
            // refusing buffers until then.
            m_remoteSwapTableEvent = null;
            m_remoteSwappedTables = null;
          }
      }
    });
  }

  void stuckLog() {
    // The message is built on the receiver's executor, so debug() reads the queues on the thread
    // that changes them.
    m_es.execute(() ->
        log.warn("No new DR transactions have been processed on NormalPartitionBufferReceiver for " + m_logStr +
            " in the last " + DRConnectionService.DETECT_DR_STUCK_INTERVAL + " seconds.\n" + debug()));
  }

  StringBuilder debug() {
    StringBuilder logMsgBuilder = new StringBuilder();
    String sep = System.lineSeparator();
    logMsgBuilder.append("Number of used permits: ").append(getConsumerBufferUsed()).append(sep)
                 .append("Current transaction type: ").append(m_currentTxnType).append(sep)
                 .append("Current state: ").append(m_state).append(sep)
                 .append("Pending Queue size: ").append(m_pendingLogicalStoredProcedures.size()).append(sep)
                 .append("Buffer Used: ").append(m_consumerBufferBytesUsed).append(sep)
                 .append("Buffer Max: ").append(m_dispatcher.getPerPartitionDRBufferConsumerBytesMax()).append(sep);
    if (m_pendingLogicalStoredProcedures.size() > 0) {
      logMsgBuilder.append("First Pending Queue element: ").append(m_pendingLogicalStoredProcedures.getFirst()).append(sep);
    }
    for (Map.Entry<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> entry : m_rateLimitQueues.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        logMsgBuilder.append("Rate limited queue not empty for partition: ").append(entry.getKey()).
            append(". First entry: ").append(entry.getValue().peek()).append(sep);
      }
      if (!entry.getValue().inFlightEmpty()) {
        logMsgBuilder.append("Rate limited in flight queue not empty for partition: ").append(entry.getKey()).
            append(". First entry: ").append(entry.getValue().inflightPeek()).append(sep);
      }
    }
    for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> entry : m_inProgressQueues.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        logMsgBuilder.append("In progress queue not empty for partition: ").append(entry.getKey()).
                append(". First entry: ").append(entry.getValue().peek() != null ? entry.getValue().peek().getTracker() : null).append(sep);
      }
    }
    for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> entry : m_completedQueues.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        logMsgBuilder.append("Completed queue not empty for partition: ").append(entry.getKey()).
                append(". First entry: ").append(entry.getValue().peek()).append(sep);
      }
    }
    return logMsgBuilder;
  }

    private void reportBufferStats() {
        if(m_partitionStats != null) {
            m_partitionStats.reportBufferStats((usePermits() ? "BUFFERS" : "BYTES"),
                                               getConsumerBufferMax() - getConsumerBufferUsed(),
                                               getConsumerBufferBytesMax() - getConsumerBufferBytesUsed());
        }
    }


}
