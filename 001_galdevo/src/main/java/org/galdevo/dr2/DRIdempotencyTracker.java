package org.galdevo.dr2;

import org.galdevo.DRConsumerDrIdTracker;

/**
 * Compares the DR ids of an incoming buffer with what has been seen of a producer partition's
 * stream. The seen tracker is kept contiguous (only accepted buffers are added to it), so its
 * safe point is the last DR id seen.
 */
public class DRIdempotencyTracker {

    public enum IdempotencyStatus {
        /** The buffer follows what was seen. */
        OK,
        /** Everything in the buffer was seen before. */
        APPLIED,
        /** The buffer starts with DR ids seen before and goes on past them. */
        PARTIALLY_APPLIED,
        /** DR ids are missing between what was seen and the buffer. */
        OUT_OF_SEQUENCE
    }

    private final DRConsumerDrIdTracker m_lastSeenTracker;
    private boolean m_streamContiguous = true;

    public DRIdempotencyTracker(DRConsumerDrIdTracker lastSeenTracker) {
        m_lastSeenTracker = new DRConsumerDrIdTracker(lastSeenTracker);
    }

    public IdempotencyStatus compare(long startDRId, long endDRId) {
        final long safePoint = m_lastSeenTracker.getSafePointDrId();
        IdempotencyStatus status;
        if (endDRId <= safePoint) {
            return IdempotencyStatus.APPLIED;
        } else if (startDRId == safePoint + 1) {
            status = IdempotencyStatus.OK;
        } else if (startDRId <= safePoint) {
            status = IdempotencyStatus.PARTIALLY_APPLIED;
        } else {
            m_streamContiguous = false;
            return IdempotencyStatus.OUT_OF_SEQUENCE;
        }
        m_streamContiguous = true;
        return status;
    }

    /** False from an out-of-sequence buffer until the next buffer that follows the seen ones. */
    public boolean isStreamContiguous() {
        return m_streamContiguous;
    }

    public DRConsumerDrIdTracker getLastSeenTracker() {
        return m_lastSeenTracker;
    }
}
