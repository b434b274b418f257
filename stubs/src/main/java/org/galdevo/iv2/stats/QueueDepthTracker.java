/* Stands in for the server core: tracks the depth and waits of an execution site's task queue (the QUEUE and QUEUEPRIORITY statistics). */
package org.galdevo.iv2.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongSupplier;

import org.galdevo.SiteId;
import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.iv2.PriorityPolicy;

public class QueueDepthTracker {

    public enum Queue {
        SITE_ID(VoltType.INTEGER),
        CURRENT_DEPTH(VoltType.INTEGER),
        POLL_COUNT(VoltType.BIGINT),
        AVG_WAIT(VoltType.BIGINT),
        MAX_WAIT(VoltType.BIGINT);

        public final VoltType m_type;

        Queue(VoltType type) {
            m_type = type;
        }
    }

    public enum QueuePriority {
        SITE_ID(VoltType.INTEGER),
        PRIORITY(VoltType.INTEGER),
        CURRENT_DEPTH(VoltType.INTEGER),
        POLL_COUNT(VoltType.BIGINT),
        AVG_WAIT(VoltType.BIGINT),
        MAX_WAIT(VoltType.BIGINT);

        public final VoltType m_type;

        QueuePriority(VoltType type) {
            m_type = type;
        }
    }

    /**
     * Depth, polls and waits of one priority level, or of the whole queue.
     */
    private static class Counts {
        int depth;
        long polls;
        long totalWait;
        long maxWait;

        void poll(long wait) {
            depth--;
            polls++;
            totalWait += wait;
            maxWait = Math.max(maxWait, wait);
        }

        long avgWait() {
            return polls == 0 ? 0 : totalWait / polls;
        }
    }

    private final SiteId m_siteId;
    private final LongSupplier m_clock;
    private final Counts m_total = new Counts();
    private final Counts[] m_byPriority = new Counts[PriorityPolicy.getLowestPriority() + 1];

    public QueueDepthTracker(SiteId siteId) {
        this(siteId, System::nanoTime);
    }

    public QueueDepthTracker(SiteId siteId, LongSupplier clock) {
        m_siteId = siteId;
        m_clock = clock;
        for (int i = 0; i < m_byPriority.length; i++) {
            m_byPriority[i] = new Counts();
        }
    }

    public synchronized void offerUpdate(int priority) {
        m_total.depth++;
        m_byPriority[priority].depth++;
    }

    /**
     * @param queueOfferTime when the task was offered, on the tracker's clock
     */
    public synchronized void pollUpdate(long queueOfferTime, int priority) {
        long wait = m_clock.getAsLong() - queueOfferTime;
        m_total.poll(wait);
        m_byPriority[priority].poll(wait);
    }

    public StatsSource newQueueStats() {
        return new StatsSource(false) {
            @Override
            protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
                return Collections.<Object>singletonList(m_siteId).iterator();
            }

            @Override
            protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
                super.populateColumnSchema(columns, Queue.class);
            }

            @Override
            protected int updateStatsRow(Object rowKey, Object[] rowValues) {
                int offset = super.updateStatsRow(rowKey, rowValues);
                synchronized (QueueDepthTracker.this) {
                    rowValues[offset + Queue.SITE_ID.ordinal()] = m_siteId.intValue();
                    rowValues[offset + Queue.CURRENT_DEPTH.ordinal()] = m_total.depth;
                    rowValues[offset + Queue.POLL_COUNT.ordinal()] = m_total.polls;
                    rowValues[offset + Queue.AVG_WAIT.ordinal()] = m_total.avgWait();
                    rowValues[offset + Queue.MAX_WAIT.ordinal()] = m_total.maxWait;
                }
                return offset + Queue.values().length;
            }
        };
    }

    public StatsSource newQueuePriorityStats() {
        return new StatsSource(false) {
            @Override
            protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
                List<Object> priorities = new ArrayList<>();
                for (int i = 0; i < m_byPriority.length; i++) {
                    priorities.add(i);
                }
                return priorities.iterator();
            }

            @Override
            protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
                super.populateColumnSchema(columns, QueuePriority.class);
            }

            @Override
            protected int updateStatsRow(Object rowKey, Object[] rowValues) {
                int offset = super.updateStatsRow(rowKey, rowValues);
                int priority = (Integer) rowKey;
                synchronized (QueueDepthTracker.this) {
                    Counts counts = m_byPriority[priority];
                    rowValues[offset + QueuePriority.SITE_ID.ordinal()] = m_siteId.intValue();
                    rowValues[offset + QueuePriority.PRIORITY.ordinal()] = priority;
                    rowValues[offset + QueuePriority.CURRENT_DEPTH.ordinal()] = counts.depth;
                    rowValues[offset + QueuePriority.POLL_COUNT.ordinal()] = counts.polls;
                    rowValues[offset + QueuePriority.AVG_WAIT.ordinal()] = counts.avgWait();
                    rowValues[offset + QueuePriority.MAX_WAIT.ordinal()] = counts.maxWait;
                }
                return offset + QueuePriority.values().length;
            }
        };
    }
}
