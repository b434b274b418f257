/*
 * Stands in for the server core: a source of statistics rows. Each row starts with the columns
 * TIMESTAMP, HOST_ID and HOSTNAME, filled by updateStatsRow; a subclass adds its own after them.
 */
package org.galdevo;

import java.util.ArrayList;
import java.util.Iterator;

import org.galdevo.VoltTable.ColumnInfo;

public abstract class StatsSource {
    public enum StatsCommon {
        TIMESTAMP(VoltType.BIGINT), HOST_ID(VoltType.INTEGER), HOSTNAME(VoltType.STRING);

        public final VoltType m_type;

        StatsCommon(VoltType type) { m_type = type; }
    }

    private final boolean m_isEEStats;
    private ArrayList<ColumnInfo> m_columns;
    private long m_now = System.currentTimeMillis();

    public StatsSource(boolean isEEStats) {
        m_isEEStats = isEEStats;
    }

    public boolean isEEStats() {
        return m_isEEStats;
    }

    /** The keys of the rows; retrieveStatsRows builds one row per key. */
    protected abstract Iterator<Object> getStatsRowKeyIterator(boolean interval);

    /** The row keys of a typed collection, as getStatsRowKeyIterator answers them. */
    @SuppressWarnings("unchecked")
    protected Iterator<Object> cast(Iterator<?> it) {
        return (Iterator<Object>) it;
    }

    /** Adds the common leading columns. */
    protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
        addCommonColumns(columns);
    }

    private static void addCommonColumns(ArrayList<ColumnInfo> columns) {
        for (StatsCommon c : StatsCommon.values()) {
            columns.add(new ColumnInfo(c.name(), c.m_type));
        }
    }

    /** Adds the common columns, then one column per constant of the enum, typed by its m_type field. */
    protected <E extends Enum<E>> void populateColumnSchema(ArrayList<ColumnInfo> columns, Class<E> cls) {
        addCommonColumns(columns);
        for (E e : cls.getEnumConstants()) {
            VoltType type;
            try {
                java.lang.reflect.Field f = cls.getField("m_type");
                f.setAccessible(true);
                type = (VoltType) f.get(e);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(cls + " has no m_type field", ex);
            }
            columns.add(new ColumnInfo(e.name(), type));
        }
    }

    public ArrayList<ColumnInfo> getColumnSchema() {
        if (m_columns == null) {
            ArrayList<ColumnInfo> columns = new ArrayList<>();
            populateColumnSchema(columns);
            m_columns = columns;
        }
        return m_columns;
    }

    /** Fills the common columns of a row and returns the index of the first column after them. */
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        RealGaldeVo host = GaldeVo.instance() instanceof RealGaldeVo ? (RealGaldeVo) GaldeVo.instance() : null;
        rowValues[StatsCommon.TIMESTAMP.ordinal()] = m_now;
        rowValues[StatsCommon.HOST_ID.ordinal()] = host == null ? 0 : host.getHostMessenger().getHostId();
        rowValues[StatsCommon.HOSTNAME.ordinal()] = host == null ? "localhost" : host.getHostMessenger().getHostname();
        return StatsCommon.values().length;
    }

    /** The rows of this source, one per key of getStatsRowKeyIterator. */
    protected Object[][] retrieveStatsRows(boolean interval) {
        int columns = getColumnSchema().size();
        ArrayList<Object[]> rows = new ArrayList<>();
        Iterator<Object> keys = getStatsRowKeyIterator(interval);
        while (keys.hasNext()) {
            Object[] row = new Object[columns];
            updateStatsRow(keys.next(), row);
            rows.add(row);
        }
        return rows.toArray(new Object[0][]);
    }

    public Object[][] getStatsRows(boolean interval, long now) {
        m_now = now;
        synchronized (this) {
            return retrieveStatsRows(interval);
        }
    }
}
