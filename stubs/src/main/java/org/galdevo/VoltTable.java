/* Stands in for the server core: a result table (rows only). */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

public class VoltTable {
    private final List<Object[]> m_rows = new ArrayList<>();

    public void addRow(Object... values) {
        m_rows.add(values.clone());
    }


    public static class ColumnInfo {
        public final String name;
        public final VoltType type;

        public ColumnInfo(String name, VoltType type) {
            this.name = name;
            this.type = type;
        }
    }

    private final ColumnInfo[] m_columns;
    private int m_position = -1;

    public VoltTable(ColumnInfo... columns) {
        m_columns = columns.clone();
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    public String getColumnName(int index) {
        return m_columns[index].name;
    }

    public VoltType getColumnType(int index) {
        return m_columns[index].type;
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column named " + name);
    }

    public int getRowCount() {
        return m_rows.size();
    }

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

    public Object get(int index) {
        return m_rows.get(m_position)[index];
    }

    public long getLong(int index) {
        Object value = get(index);
        return value == null ? Long.MIN_VALUE : ((Number) value).longValue();
    }

    public long getLong(String name) {
        return getLong(getColumnIndex(name));
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public byte[] getVarbinary(int index) {
        return (byte[]) get(index);
    }

    public String getString(String name) {
        return getString(getColumnIndex(name));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo c : m_columns) {
            sb.append(c.name).append(' ');
        }
        sb.append('\n');
        for (Object[] row : m_rows) {
            sb.append(Arrays.toString(row)).append('\n');
        }
        return sb.toString();
    }

}
