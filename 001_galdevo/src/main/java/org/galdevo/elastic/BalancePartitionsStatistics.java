package org.galdevo.elastic;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.google_voltpatches.common.collect.ImmutableList;

/**
 * Progress of the data migration of an elastic operation: how much of the token space that must
 * change owner has moved, and how fast. A migration is initialize(total), then one
 * logBalanceStarts/logBalanceEnds pair per migration call, then finish().
 */
public class BalancePartitionsStatistics {
    private static final long NOT_STARTED = -1;

    private long m_totalRanges = 0;
    private long m_startTimeMillis = NOT_STARTED;
    private long m_endTimeMillis = NOT_STARTED;
    private boolean m_inProgress = false;

    private long m_movedRanges = 0;
    private long m_movedRows = 0;
    private long m_movedBytes = 0;
    private long m_invocations = 0;
    private long m_invocationNanos = 0;
    private long m_invocationTransferNanos = 0;
    private long m_invocationLatencyNanos = 0;
    private long m_callStartNanos = 0;

    /** Start of a migration of totalRanges token values */
    public synchronized void initialize(long totalRanges) {
        m_totalRanges = totalRanges;
        m_startTimeMillis = System.currentTimeMillis();
        m_endTimeMillis = NOT_STARTED;
        m_inProgress = true;
        m_movedRanges = 0;
        m_movedRows = 0;
        m_movedBytes = 0;
        m_invocations = 0;
        m_invocationNanos = 0;
        m_invocationTransferNanos = 0;
        m_invocationLatencyNanos = 0;
    }

    /** A migration call is sent */
    public synchronized void logBalanceStarts() {
        m_callStartNanos = System.nanoTime();
    }

    /**
     * A migration call came back.
     * @param rangesMoved     width of the token ranges it moved
     * @param bytesMoved      bytes of the rows it moved
     * @param callNanos       time the call ran at the partitions
     * @param transferNanos   time spent sending the rows
     * @param rowsMoved       rows it moved
     */
    public synchronized void logBalanceEnds(long rangesMoved, long bytesMoved, long callNanos,
            long transferNanos, long rowsMoved) {
        m_invocationLatencyNanos += System.nanoTime() - m_callStartNanos;
        m_movedRanges += rangesMoved;
        m_movedBytes += bytesMoved;
        m_invocationNanos += callNanos;
        m_invocationTransferNanos += transferNanos;
        m_movedRows += rowsMoved;
        m_invocations++;
    }

    /** End of the migration */
    public synchronized void finish() {
        m_endTimeMillis = System.currentTimeMillis();
        m_inProgress = false;
    }

    /** @return the point of the last migration, or nothing if none was started */
    public synchronized Collection<StatsPoint> getStatsPoints() {
        if (m_startTimeMillis == NOT_STARTED) {
            return ImmutableList.of();
        }
        return ImmutableList.of(getLastStatsPoint());
    }

    public synchronized StatsPoint getLastStatsPoint() {
        long now = m_inProgress ? System.currentTimeMillis() : m_endTimeMillis;
        return new StatsPoint(m_startTimeMillis, Math.max(0, now - m_startTimeMillis), m_inProgress,
                m_totalRanges, m_movedRanges, m_movedRows, m_movedBytes, m_invocations,
                m_invocationNanos, m_invocationTransferNanos, m_invocationLatencyNanos);
    }

    /** Figures of a migration at one moment */
    public static class StatsPoint {
        private final long m_startTimeMillis;
        private final long m_durationMillis;
        private final boolean m_inProgress;
        private final long m_totalRanges;
        private final long m_movedRanges;
        private final long m_movedRows;
        private final long m_movedBytes;
        private final long m_invocations;
        private final long m_invocationNanos;
        private final long m_invocationTransferNanos;
        private final long m_invocationLatencyNanos;

        StatsPoint(long startTimeMillis, long durationMillis, boolean inProgress, long totalRanges,
                long movedRanges, long movedRows, long movedBytes, long invocations,
                long invocationNanos, long invocationTransferNanos, long invocationLatencyNanos) {
            m_startTimeMillis = startTimeMillis;
            m_durationMillis = durationMillis;
            m_inProgress = inProgress;
            m_totalRanges = totalRanges;
            m_movedRanges = movedRanges;
            m_movedRows = movedRows;
            m_movedBytes = movedBytes;
            m_invocations = invocations;
            m_invocationNanos = invocationNanos;
            m_invocationTransferNanos = invocationTransferNanos;
            m_invocationLatencyNanos = invocationLatencyNanos;
        }

        public boolean isRebalancingInProgress() {
            return m_inProgress;
        }

        public long getStartTimeMillis() {
            return m_startTimeMillis;
        }

        public long getDurationMillis() {
            return m_durationMillis;
        }

        public long getTotalRanges() {
            return m_totalRanges;
        }

        public long getMovedRanges() {
            return m_movedRanges;
        }

        /** @return share of the token space moved, 0 to 100; 100 when nothing had to move */
        public double getPercentageMoved() {
            return m_totalRanges == 0 ? 100.0 : Math.min(100.0, m_movedRanges * 100.0 / m_totalRanges);
        }

        public long getMovedRows() {
            return m_movedRows;
        }

        public double getRowsPerSecond() {
            return perSecond(m_movedRows);
        }

        public double getMegabytesPerSecond() {
            return perSecond(m_movedBytes) / (1024.0 * 1024.0);
        }

        public double getInvocationsPerSecond() {
            return perSecond(m_invocations);
        }

        /** @return estimated milliseconds left, at the speed so far */
        public double getEstimatedRemaining() {
            if (m_movedRanges == 0) {
                return m_totalRanges == 0 ? 0.0 : Double.MAX_VALUE;
            }
            return (double) m_durationMillis * (m_totalRanges - m_movedRanges) / m_movedRanges;
        }

        /** @return average milliseconds from sending a call to its answer */
        public double getAverageInvocationLatency() {
            return averageMillis(m_invocationLatencyNanos);
        }

        /** @return average milliseconds a call ran at the partitions */
        public double getAverageInvocationTime() {
            return averageMillis(m_invocationNanos);
        }

        /** @return average milliseconds a call spent sending rows */
        public double getAverageInvocationTransferTime() {
            return averageMillis(m_invocationTransferNanos);
        }

        private double perSecond(long count) {
            return m_durationMillis == 0 ? 0.0 : count * 1000.0 / m_durationMillis;
        }

        private double averageMillis(long nanos) {
            return m_invocations == 0 ? 0.0 : (double) nanos / m_invocations / TimeUnit.MILLISECONDS.toNanos(1);
        }
    }
}
