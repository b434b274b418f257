/* Stands in for the server core: DR ids and the last position of a binary log stream.
 * A DR id holds the producer's cluster id above a 55-bit sequence number. The two sequence
 * numbers before 0 are sentinels: -2 for a stream that never had data (empty) and -1 for the
 * point just before the first buffer (initial ack). */
package org.galdevo;

public class DRLogSegmentId {
    public static final int SEQUENCE_BITS = 55;
    static final long EMPTY_SEQ = -2L;
    static final long INITIAL_ACK_SEQ = -1L;
    /** The largest sequence number that still reads back with its own cluster id. */
    public static final long MAX_SEQUENCE_NUMBER = (1L << SEQUENCE_BITS) - 1 + EMPTY_SEQ;

    public final long drId;
    public final long spUniqueId;
    public final long mpUniqueId;

    public DRLogSegmentId(long drId, long spUniqueId, long mpUniqueId) {
        this.drId = drId;
        this.spUniqueId = spUniqueId;
        this.mpUniqueId = mpUniqueId;
    }

    public static long makeDRIdFromComponents(int clusterId, long sequenceNumber) {
        return ((long) clusterId << SEQUENCE_BITS) + sequenceNumber;
    }

    public static int getClusterIdFromDRId(long drId) {
        return (int) ((drId - EMPTY_SEQ) >> SEQUENCE_BITS);
    }

    public static long getSequenceNumberFromDRId(long drId) {
        return drId - ((long) getClusterIdFromDRId(drId) << SEQUENCE_BITS);
    }

    /** The sequence number, or -1/-2 for the initial-ack/empty sentinels. */
    public static long getSentinelOrSeqNumFromDRId(long drId) {
        return getSequenceNumberFromDRId(drId);
    }

    public static String getDebugStringFromDRId(long drId) {
        long seq = getSequenceNumberFromDRId(drId);
        String seqStr = seq == EMPTY_SEQ ? "EMPTY" : (seq == INITIAL_ACK_SEQ ? "INITIAL_ACK" : Long.toString(seq));
        return getClusterIdFromDRId(drId) + ":" + seqStr;
    }

    public static long makeEmptyDRId(int clusterId) {
        return makeDRIdFromComponents(clusterId, EMPTY_SEQ);
    }

    public static boolean isEmptyDRId(long drId) {
        return getSequenceNumberFromDRId(drId) == EMPTY_SEQ;
    }

    public static long makeInitialAckDRId(int clusterId) {
        return makeDRIdFromComponents(clusterId, INITIAL_ACK_SEQ);
    }

    public static boolean isInitialAckDRId(long drId, int clusterId) {
        return drId == makeInitialAckDRId(clusterId);
    }

    public static boolean seqIsBeforeZero(long drId, int clusterId) {
        return drId < makeDRIdFromComponents(clusterId, 0);
    }

    public static boolean isMaxDrIdForCluster(long drId, int clusterId) {
        return drId == makeDRIdFromComponents(clusterId, MAX_SEQUENCE_NUMBER);
    }

    @Override
    public String toString() {
        return "DRLogSegmentId[" + getDebugStringFromDRId(drId) + ", sp " + spUniqueId + ", mp " + mpUniqueId + "]";
    }

    /** A position that is updated in place; every field starts unset (Long.MIN_VALUE). */
    public static class MutableBinaryLogInfo {
        public long drId;
        public long spUniqueId;
        public long mpUniqueId;

        public MutableBinaryLogInfo() {
            reset();
        }

        public void reset() {
            drId = Long.MIN_VALUE;
            spUniqueId = Long.MIN_VALUE;
            mpUniqueId = Long.MIN_VALUE;
        }

        @Override
        public String toString() {
            return "MutableBinaryLogInfo[" + getDebugStringFromDRId(drId) + ", sp " + spUniqueId + ", mp " + mpUniqueId + "]";
        }
    }
}
