/* Stands in for the server core: unique ids of transactions (a millisecond timestamp, a counter
 * and the partition id in the low 14 bits). */
package org.galdevo.iv2;

public class UniqueIdGenerator {
    static final int PARTITIONID_BITS = 14;
    static final int COUNTER_BITS = 9;
    static final int TIMESTAMP_BITS = 40;
    static final long PARTITIONID_MAX_VALUE = (1L << PARTITIONID_BITS) - 1;
    static final long COUNTER_MAX_VALUE = (1L << COUNTER_BITS) - 1;
    /** Timestamps count milliseconds from this epoch (2008-01-01 UTC). */
    public static final long VOLT_EPOCH = 1199145600000L;

    private final int m_partitionId;
    private long m_lastTime = 0;
    private long m_counter = 0;

    /**
     * This stub ignores the second argument, so ids follow the system clock alone; the server
     * core's generator adds it to the clock as an offset.
     */
    public UniqueIdGenerator(int partitionId, long unused) {
        m_partitionId = partitionId;
    }

    public synchronized long getNextUniqueId() {
        long now = System.currentTimeMillis();
        if (now > m_lastTime) {
            m_lastTime = now;
            m_counter = 0;
        } else if (++m_counter > COUNTER_MAX_VALUE) {
            m_lastTime++;
            m_counter = 0;
        }
        return makeIdFromComponents(m_lastTime, m_counter, m_partitionId);
    }

    public static long makeIdFromComponents(long ts, long seqNo, long partitionId) {
        return ((ts - VOLT_EPOCH) << (COUNTER_BITS + PARTITIONID_BITS))
                | (seqNo << PARTITIONID_BITS) | (partitionId & PARTITIONID_MAX_VALUE);
    }

    public static int getPartitionIdFromUniqueId(long uniqueId) {
        return (int) (uniqueId & PARTITIONID_MAX_VALUE);
    }

    public static long getSequenceNumberFromUniqueId(long uniqueId) {
        return (uniqueId >> PARTITIONID_BITS) & COUNTER_MAX_VALUE;
    }

    /** Milliseconds since the Unix epoch. */
    public static long getTimestampFromUniqueId(long uniqueId) {
        return (uniqueId >> (COUNTER_BITS + PARTITIONID_BITS)) + VOLT_EPOCH;
    }

    public static String toShortString(long uniqueId) {
        return getTimestampFromUniqueId(uniqueId) + ":" + getSequenceNumberFromUniqueId(uniqueId)
                + ":" + getPartitionIdFromUniqueId(uniqueId);
    }

    @Override
    public String toString() {
        return "UniqueIdGenerator(P" + m_partitionId + ")";
    }
}
