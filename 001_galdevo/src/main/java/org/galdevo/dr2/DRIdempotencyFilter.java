package org.galdevo.dr2;

import java.util.List;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;

/**
 * Per-partition filter that sorts each incoming buffer as new, duplicate, partially duplicate, or
 * ahead of the stream. Only new data is turned into invocations.
 */
public class DRIdempotencyFilter {
    private final static VoltLogger log = new VoltLogger("DRAGENT");

    private DRIdempotencyTracker m_idempotencyTracker;
    private final DRConsumerDispatcher m_dispatcher;
    private final DRNormalPartitionBufferReceiver m_partitionBufferReceiver;
    private DRIdempotencyTracker.IdempotencyStatus m_lastStatus;

    final DRConsumerPartitionStatsSource m_partitionStats;

    DRIdempotencyFilter(DRConsumerDispatcher dispatcher,
                        DRNormalPartitionBufferReceiver partitionBufferReceiver,
                        DRConsumerDrIdTracker lastSeenTracker,
                        DRConsumerPartitionStatsSource partitionStats) {
        m_idempotencyTracker = new DRIdempotencyTracker(lastSeenTracker);
        m_dispatcher = dispatcher;
        m_partitionBufferReceiver = partitionBufferReceiver;
        m_partitionStats = partitionStats;
    }

    /**
     * Read from the dispatcher on every call, so it follows later changes to the agreed version.
     */
    public int getActiveProtocolVersion() {
        return m_dispatcher.m_agreedProtocolVersion;
    }

    /**
     * Returns null if the invocation sequence is not contiguous or if the invocation is a duplicate.
     */
    List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> filterForIdempotency(final InvocationBuffer ib)
        throws DRConsumerException {

        // Captured before compare, so a change in contiguity caused by this buffer can be logged
        // below.
        boolean wasStreamContiguous = m_idempotencyTracker.isStreamContiguous();

        // The status is kept for getLastStatus, including for buffers that are dropped.
        m_lastStatus = m_idempotencyTracker.compare(ib.startDRId(), ib.endDRId());

        final DRConsumerDrIdTracker lastSeenTracker = m_idempotencyTracker.getLastSeenTracker();
        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> logicalInvocations;

        switch (m_lastStatus) {
            case OK:
                // Buffer follows what was seen so far; convert it for processing
                if (ib.isEventBuffer()) {
                    logicalInvocations = DRBufferSplitter.convertEventIB(ib,
                        getActiveProtocolVersion(), lastSeenTracker, m_partitionBufferReceiver);
                } else
                // Split the buffer in heterogeneous mode or when it carries MP transactions
                if (m_partitionBufferReceiver.m_heterogeneousMode || ib.endMpUniqueId() != 0) {
                    // Whole buffers are split only in heterogeneous mode or when they carry MP
                    // work; otherwise the buffer is converted in one piece.
                    logicalInvocations = DRBufferSplitter.splitNormalIB(m_dispatcher, ib,
                        lastSeenTracker, m_partitionBufferReceiver);
                }
                else {
                    logicalInvocations = DRBufferSplitter.convertNormalIB(ib, lastSeenTracker, m_partitionBufferReceiver);
                }
                break;
            case OUT_OF_SEQUENCE:
                // Buffer too far in the future, there are missing pieces of data that must arrive before we accept this data
                if (log.isDebugEnabled() && wasStreamContiguous) {
                    // Logged only when the stream was contiguous before, so a gap is reported once
                    // rather than once per later buffer. The expected id is the safe point plus
                    // one, for example 41 + 1 = 42.
                    long expectedDrId = lastSeenTracker.getSafePointDrId()+1;
                    log.debug("Received out of sequence binary log invocation from " +
                            "P" + ib.partitionId() + ". Expected sequence number " +
                            DRLogSegmentId.getSentinelOrSeqNumFromDRId(expectedDrId) +
                            ", but received " +
                            DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.startDRId()));
                }
                // Dropped; it is accepted only after the missing data arrives and it is sent
                // again.
                return null;
            case APPLIED:
                // Buffer has already been seen before
                if  (ib.endDRId() == lastSeenTracker.getLastDrId()) {
                    // Check unique ids consistency if defined
                    if ((ib.endSpUniqueId() != 0 && ib.endSpUniqueId() != lastSeenTracker.getLastSpUniqueId())
                        || (ib.endMpUniqueId() != 0 && ib.endMpUniqueId() != lastSeenTracker.getLastMpUniqueId())) {
                        // Same end DR id but a nonzero unique id that differs from the recorded
                        // one means two transactions share a sequence number. Zero ids are not
                        // compared.
                        throwInconsistentSequenceException(DRLogSegmentId.getClusterIdFromDRId(ib.endDRId()),
                            ib.endDRId(), lastSeenTracker.getLastSpUniqueId(), ib.endSpUniqueId(), lastSeenTracker.getLastMpUniqueId(),
                            ib.endMpUniqueId(), ib.endDRId(), false, lastSeenTracker);
                    }
                }

                // Drop the old data and return null to indicate that there is nothing to do anymore
                if (m_partitionStats != null && ib.isNormalBuffer()) {
                    // Only normal buffers are counted as retransmitted; event buffers are not.
                    m_partitionStats.incrementRetransmittedCount();
                }
                return null;
            // Always split, whatever the mode, so the already applied prefix is left out.
            case PARTIALLY_APPLIED:
                // Part of this buffer has been applied before; split it so the previously seen parts are left out
                logicalInvocations = DRBufferSplitter.splitNormalIB(m_dispatcher, ib,
                    lastSeenTracker, m_partitionBufferReceiver);

                if (log.isTraceEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Received partially applied buffer ").append(ib).append("\n");
                    for (AbstractDRPartitionBufferReceiver.LogicalStoredProcedure invocation : logicalInvocations) {
                        sb.append(invocation.toString()).append("\n");
                    }
                    log.trace(sb.toString());
                }
                break;
            default:
            // This indicates that DRIdempotencyTracker.compare returned an IdempotencyStatus
            // not covered by the cases above
                throw new RuntimeException("Unexpected DR idempotency status: " + m_lastStatus);
        }

        if (log.isDebugEnabled() && !wasStreamContiguous && m_idempotencyTracker.isStreamContiguous()) {
            // Report when stream becomes contiguous again
            log.debug("Stream contiguity from P" + ib.partitionId() +
                    " has been restored. Continuing replication");
        }
        return logicalInvocations;
    }

    /**
     * Replaces the idempotency tracking with the given last applied tracker.
     */
    public void notifyOfLastAppliedLogSegment(DRConsumerDrIdTracker appliedTracker) {

        // Trust that this came from a valid source, blindly apply anything we are told here
        m_idempotencyTracker = new DRIdempotencyTracker(appliedTracker);

    }

    boolean isStreamContiguous() {
        return m_idempotencyTracker.isStreamContiguous();
    }

    DRConsumerDrIdTracker getLastSeenTracker() {
        return m_idempotencyTracker.getLastSeenTracker();
    }

    DRIdempotencyTracker.IdempotencyStatus getLastStatus() {
        return m_lastStatus;
    }

    /**
     * Always throws after logging. The caller in this class passes the end DR id both as the
     * sequence number and as drId.
     */
    static void throwInconsistentSequenceException(int clusterId, long lastSeenSequenceNumber, long expectedSpUniqueId, long actualSpUniqueId,
                                                   long expectedMpUniqueId, long actualMpUniqueId, long drId, boolean hasMP, DRConsumerDrIdTracker tracker)
        throws DRConsumerException {
        log.error("For cluster " + clusterId + ", received sequence number "
            + lastSeenSequenceNumber + " twice attached to data from different transactions.\n"
            + "Original spUnique ID: " + UniqueIdGenerator.toShortString(expectedSpUniqueId) + ", Duplicate spUnique ID: " +
                 UniqueIdGenerator.toShortString(actualSpUniqueId) + " Original mpUnique ID: " + UniqueIdGenerator.toShortString(expectedMpUniqueId) +
                 ", Duplicate mpUnique ID: " + UniqueIdGenerator.toShortString(actualMpUniqueId) +
            ", drId: " + drId + ", HasMP: " + hasMP + ", Tracker: " + tracker.toShortString());
        throw new DRConsumerException("Master and replica databases do not agree - "
            + "Replica is ahead of master. Transactions may have been lost during master crash "
            + "and recover. Replication stopped.");
    }
}
