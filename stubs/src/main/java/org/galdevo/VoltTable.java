/* Stands in for the server core: a result table (columns and rows, read with a row cursor). */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;

public class VoltTable {
    private final List<Object[]> m_rows = new ArrayList<>();
    private final ColumnInfo[] m_columns;
    private int m_position = -1;

    public static class ColumnInfo {
        public final String name;
        public final VoltType type;

        public ColumnInfo(String name, VoltType type) {
            this.name = name;
            this.type = type;
        }
    }

    public VoltTable(ColumnInfo... columns) {
        m_columns = columns;
    }

    public void addRow(Object... values) {
        m_rows.add(values.clone());
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    /** Moves to the next row; false when there is none */
    public boolean advanceRow() {
        if (m_position + 1 >= m_rows.size()) {
            return false;
        }
        m_position++;
        return true;
    }

    public void resetRowPosition() {
        m_position = -1;
    }

    public long getLong(int column) {
        return ((Number) m_rows.get(m_position)[column]).longValue();
    }

    public String getString(int column) {
        return (String) m_rows.get(m_position)[column];
    }

    public byte[] getVarbinary(int column) {
        return (byte[]) m_rows.get(m_position)[column];
    }
}
