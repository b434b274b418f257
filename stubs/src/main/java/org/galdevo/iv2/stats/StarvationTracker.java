/* Stands in for the server core: tracks how long an execution site waits with nothing to do (the STARVATION statistics). */
package org.galdevo.iv2.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongSupplier;

import org.galdevo.SiteId;
import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

public class StarvationTracker extends StatsSource {

    public enum Starvation {
        SITE_ID(VoltType.INTEGER),
        COUNT(VoltType.BIGINT),
        PERCENT(VoltType.FLOAT),
        AVG(VoltType.BIGINT),
        MIN(VoltType.BIGINT),
        MAX(VoltType.BIGINT);

        public final VoltType m_type;

        Starvation(VoltType type) {
            m_type = type;
        }
    }

    private final SiteId m_siteId;
    private final LongSupplier m_clock;
    private final long m_createdAt;
    private long m_startedAt = -1;
    private long m_count;
    private long m_total;
    private long m_min = Long.MAX_VALUE;
    private long m_max;

    public StarvationTracker(SiteId siteId) {
        this(siteId, System::nanoTime);
    }

    public StarvationTracker(SiteId siteId, LongSupplier clock) {
        super(false);
        m_siteId = siteId;
        m_clock = clock;
        m_createdAt = clock.getAsLong();
    }

    public synchronized void beginStarvation() {
        if (m_startedAt < 0) {
            m_startedAt = m_clock.getAsLong();
        }
    }

    public synchronized void endStarvation() {
        if (m_startedAt >= 0) {
            long duration = m_clock.getAsLong() - m_startedAt;
            m_startedAt = -1;
            m_count++;
            m_total += duration;
            m_min = Math.min(m_min, duration);
            m_max = Math.max(m_max, duration);
        }
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        return Collections.<Object>singletonList(m_siteId).iterator();
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        super.populateColumnSchema(columns, Starvation.class);
    }

    @Override
    protected synchronized int updateStatsRow(Object rowKey, Object[] rowValues) {
        int offset = super.updateStatsRow(rowKey, rowValues);
        long elapsed = Math.max(1, m_clock.getAsLong() - m_createdAt);
        rowValues[offset + Starvation.SITE_ID.ordinal()] = m_siteId.intValue();
        rowValues[offset + Starvation.COUNT.ordinal()] = m_count;
        rowValues[offset + Starvation.PERCENT.ordinal()] = 100.0 * m_total / elapsed;
        rowValues[offset + Starvation.AVG.ordinal()] = m_count == 0 ? 0L : m_total / m_count;
        rowValues[offset + Starvation.MIN.ordinal()] = m_count == 0 ? 0L : m_min;
        rowValues[offset + Starvation.MAX.ordinal()] = m_max;
        return offset + Starvation.values().length;
    }
}
