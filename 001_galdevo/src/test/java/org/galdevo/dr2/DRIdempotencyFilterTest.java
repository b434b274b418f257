/*
 * Feeds header-only buffers of partition 0 to a filter whose receive tracker has already seen up
 * to sequence 10 with a known SP unique id. The tests check each decision: a buffer ending at a
 * seen DR id with the same SP id is dropped and counted as a retransmission; the same DR id with a
 * different SP id throws; a buffer that skips sequence 11 is held back and leaves the safe point
 * unmoved.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.voltcore.memory.DBBPool;
import org.galdevo.DRConsumerDrIdTracker;

/** The filter's decisions on buffers already seen or arriving ahead of the stream. */
class DRIdempotencyFilterTest {
    static final long SP = DRBufferParserTest.SP_ID;

    static long drId(long seq) {
        // Uses the same DR id encoding as the truncator tests, so ids built here compare directly
        // with those in the tracker.
        return InvocationBufferTruncatorTest.drId(seq);
    }

    /** A buffer of P0 as a consumer receives it (header only: the filter does not read further). */
    static InvocationBuffer buffer(long start, long end, long endSp) {
        // Only the metadata is allocated: partition 0, the start and end DR ids, the end SP unique
        // id, MP id 0 and type NORMAL.
        ByteBuffer b = ByteBuffer.allocate(InvocationBuffer.metadataSize());
        InvocationBuffer.writeMetadata(b, 0, drId(start), drId(end), endSp, 0, InvocationBuffer.Type.NORMAL);
        b.flip();
        return new InvocationBuffer(DBBPool.wrapBB(b), false, "127.0.0.1:5555");
    }

    static DRIdempotencyFilter filterSeenUpTo(long seq) {
        // The receive tracker starts with its last DR id at drId(seq) and SP_ID as its unique id.
        DRConsumerDrIdTracker seen = DRConsumerDrIdTracker.createBufferReceiverTracker(drId(seq), SP, 0, 0);
        return new DRIdempotencyFilter(null, null, seen, new DRConsumerPartitionStatsSource());
    }

    @Test
    void dropsABufferAlreadyAppliedAndCountsTheResend() throws Exception {
        DRIdempotencyFilter filter = filterSeenUpTo(10);
        // Buffer 5-10 ends at the last seen DR id with the same SP id, so it returns null, is
        // marked APPLIED and counts as one retransmission.
        assertNull(filter.filterForIdempotency(buffer(5, 10, SP)));
        assertEquals(DRIdempotencyTracker.IdempotencyStatus.APPLIED, filter.getLastStatus());
        assertEquals(1, filter.m_partitionStats.getRetransmittedCount());
        assertTrue(filter.isStreamContiguous());
    }

    @Test
    void refusesTheSameDrIdFromAnotherTransaction() {
        DRIdempotencyFilter filter = filterSeenUpTo(10);
        DRConsumerException e = assertThrows(DRConsumerException.class,
                () -> filter.filterForIdempotency(buffer(5, 10, SP + 1)));
        assertTrue(e.getMessage().startsWith("Master and replica databases do not agree"), e.getMessage());
    }

    @Test
    void holdsBackABufferAfterAGapUntilTheStreamIsContiguous() throws Exception {
        DRIdempotencyFilter filter = filterSeenUpTo(10);
        // Buffer 12-15 skips sequence 11, so it is not passed on, the stream is marked
        // non-contiguous and the safe point stays at drId(10).
        assertNull(filter.filterForIdempotency(buffer(12, 15, SP + 5)));
        assertEquals(DRIdempotencyTracker.IdempotencyStatus.OUT_OF_SEQUENCE, filter.getLastStatus());
        assertFalse(filter.isStreamContiguous());
        assertEquals(drId(10), filter.getLastSeenTracker().getSafePointDrId());
    }
}
