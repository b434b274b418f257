/* Stands in for the server core: typed access to the active row of a table. */
package org.galdevo;

import java.math.BigDecimal;

public abstract class VoltTableRow {
    protected boolean m_wasNull = false;

    /** The raw value of a column in the active row (null for SQL NULL). */
    protected abstract Object rawValue(int columnIndex);

    public abstract int getColumnCount();

    public abstract int getColumnIndex(String name);

    public abstract VoltType getColumnType(int columnIndex);

    public abstract String getColumnName(int columnIndex);

    public abstract int getActiveRowIndex();

    public abstract boolean advanceRow();

    private Object value(int columnIndex) {
        Object v = rawValue(columnIndex);
        m_wasNull = (v == null);
        return v;
    }

    public final boolean wasNull() { return m_wasNull; }

    /** The value as its Java type; a timestamp comes back as a TimestampType. */
    public final Object get(int columnIndex, VoltType type) {
        // The type argument is ignored in this stub: the value comes back as stored, and only a
        // Long in a TIMESTAMP column is turned into a TimestampType. The server core's row reads
        // the column as the type it is given.
        Object v = value(columnIndex);
        if (v instanceof Long && getColumnType(columnIndex) == VoltType.TIMESTAMP) {
            return new org.galdevo.types.TimestampType((Long) v);
        }
        return v;
    }

    public final Object get(String columnName, VoltType type) {
        return get(getColumnIndex(columnName), type);
    }

    public final Object get(int columnIndex) {
        return value(columnIndex);
    }

    public final long getLong(int columnIndex) {
        Object v = value(columnIndex);
        if (v == null) {
            switch (getColumnType(columnIndex)) {
                case TINYINT: return VoltType.NULL_TINYINT;
                case SMALLINT: return VoltType.NULL_SMALLINT;
                case INTEGER: return VoltType.NULL_INTEGER;
                default: return VoltType.NULL_BIGINT;
            }
        }
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        return ((Number) v).longValue();
    }

    public final long getLong(String columnName) { return getLong(getColumnIndex(columnName)); }

    public final double getDouble(int columnIndex) {
        Object v = value(columnIndex);
        return v == null ? VoltType.NULL_FLOAT : ((Number) v).doubleValue();
    }

    public final double getDouble(String columnName) { return getDouble(getColumnIndex(columnName)); }

    public final String getString(int columnIndex) {
        Object v = value(columnIndex);
        return v == null ? null : v.toString();
    }

    public final String getString(String columnName) { return getString(getColumnIndex(columnName)); }

    public final byte[] getVarbinary(int columnIndex) { return (byte[]) value(columnIndex); }

    public final byte[] getVarbinary(String columnName) { return getVarbinary(getColumnIndex(columnName)); }

    public final int getVarbinaryLen(int columnIndex) {
        byte[] v = getVarbinary(columnIndex);
        return v == null ? -1 : v.length;
    }

    public final BigDecimal getDecimalAsBigDecimal(int columnIndex) { return (BigDecimal) value(columnIndex); }

    public final BigDecimal getDecimalAsBigDecimal(String columnName) {
        return getDecimalAsBigDecimal(getColumnIndex(columnName));
    }

    /** Timestamps are held as microseconds since the epoch. */
    public final long getTimestampAsLong(int columnIndex) { return getLong(columnIndex); }

    public final long getTimestampAsLong(String columnName) { return getLong(getColumnIndex(columnName)); }

    public final Object[] getRowObjects() {
        Object[] row = new Object[getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = rawValue(i);
        }
        return row;
    }

    /** A row fixed on the active row of its table. */
    public VoltTableRow cloneRow() {
        final VoltTableRow source = this;
        final int index = getActiveRowIndex();
        final Object[] values = getRowObjects();
        // The copy in this stub holds only the values of the active row, and its advanceRow always
        // returns false. The server core's clone is a row with its own position that can still be
        // advanced.
        return new VoltTableRow() {
            @Override protected Object rawValue(int columnIndex) { return values[columnIndex]; }
            @Override public int getColumnCount() { return values.length; }
            @Override public int getColumnIndex(String name) { return source.getColumnIndex(name); }
            @Override public VoltType getColumnType(int columnIndex) { return source.getColumnType(columnIndex); }
            @Override public String getColumnName(int columnIndex) { return source.getColumnName(columnIndex); }
            @Override public int getActiveRowIndex() { return index; }
            @Override public boolean advanceRow() { return false; }
        };
    }
}
