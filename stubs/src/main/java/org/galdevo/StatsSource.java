/* Stands in for the server core: a source of statistics rows; its leading columns are the time and the host. */
package org.galdevo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StatsSource {

    private final boolean m_isTable;
    private ArrayList<VoltTable.ColumnInfo> m_columns;
    private volatile int m_hostId = 0;
    private volatile String m_hostname = "localhost";

    public StatsSource(boolean isTable) {
        m_isTable = isTable;
    }

    public void setHost(int hostId, String hostname) {
        m_hostId = hostId;
        m_hostname = hostname;
    }

    /**
     * The keys of the rows; each key gives one row through updateStatsRow.
     */
    protected abstract Iterator<Object> getStatsRowKeyIterator(boolean interval);

    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        columns.add(new VoltTable.ColumnInfo("TIMESTAMP", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER));
        columns.add(new VoltTable.ColumnInfo("HOSTNAME", VoltType.STRING));
    }

    /**
     * The common columns, then one per constant of the enum, whose field m_type gives its type.
     */
    protected <E extends Enum<E>> void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns, Class<E> enumClass) {
        populateColumnSchema(columns);
        try {
            Field type = enumClass.getField("m_type");
            for (E e : enumClass.getEnumConstants()) {
                columns.add(new VoltTable.ColumnInfo(e.name(), (VoltType) type.get(e)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(enumClass + " has no public m_type", e);
        }
    }

    public List<VoltTable.ColumnInfo> getColumnSchema() {
        if (m_columns == null) {
            ArrayList<VoltTable.ColumnInfo> columns = new ArrayList<>();
            populateColumnSchema(columns);
            m_columns = columns;
        }
        return m_columns;
    }

    /**
     * Fills the common columns and returns the index of the first column of the source's own.
     */
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        rowValues[0] = System.currentTimeMillis();
        rowValues[1] = m_hostId;
        rowValues[2] = m_hostname;
        return 3;
    }

    protected Object[][] retrieveStatsRows(boolean interval) {
        List<Object[]> rows = new ArrayList<>();
        Iterator<Object> keys = getStatsRowKeyIterator(interval);
        while (keys.hasNext()) {
            Object[] row = new Object[getColumnSchema().size()];
            updateStatsRow(keys.next(), row);
            rows.add(row);
        }
        return rows.toArray(new Object[0][]);
    }

    public VoltTable getStatsTable(boolean interval) {
        VoltTable table = new VoltTable(getColumnSchema().toArray(new VoltTable.ColumnInfo[0]));
        for (Object[] row : retrieveStatsRows(interval)) {
            table.addRow(row);
        }
        return table;
    }

    public boolean isTable() {
        return m_isTable;
    }
}
