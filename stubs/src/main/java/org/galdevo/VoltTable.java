/* Stands in for the server core: a table of typed rows, serializable to the layout PrivateVoltTableFactory reads. */
package org.galdevo;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;

/**
 * Serialized layout (big-endian): int length of the rest; int header length; byte status; short
 * column count; one type byte per column; per column an int-length UTF-8 name; int row count;
 * per row an int row length and the values. Fixed-size values use the null sentinels of
 * {@link VoltType}; strings, varbinaries and decimals (as text) are int-length prefixed, -1 for null.
 */
public class VoltTable extends VoltTableRow {

    public static class ColumnInfo {
        public final String name;
        public final VoltType type;

        public ColumnInfo(String name, VoltType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() { return name + ":" + type; }
    }

    private final List<ColumnInfo> m_columns = new ArrayList<>();
    private final List<Object[]> m_rows = new ArrayList<>();
    private int m_activeRowIndex = -1;
    private byte m_statusCode = Byte.MIN_VALUE;

    public VoltTable(ColumnInfo... columns) {
        m_columns.addAll(Arrays.asList(columns));
    }

    public VoltTable(ColumnInfo[] columns, int columnCount) {
        m_columns.addAll(Arrays.asList(columns).subList(0, columnCount));
    }

    public VoltTable(List<ColumnInfo> columns) {
        m_columns.addAll(columns);
    }

    public ColumnInfo[] getTableSchema() { return m_columns.toArray(new ColumnInfo[0]); }

    @Override
    public int getColumnCount() { return m_columns.size(); }

    @Override
    public String getColumnName(int index) { return m_columns.get(index).name; }

    @Override
    public VoltType getColumnType(int index) { return m_columns.get(index).type; }

    @Override
    public int getColumnIndex(String name) {
        for (int i = 0; i < m_columns.size(); i++) {
            if (m_columns.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column named " + name);
    }

    public boolean hasColumn(String name) {
        for (ColumnInfo c : m_columns) {
            if (c.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public int getRowCount() { return m_rows.size(); }

    @Override
    public int getActiveRowIndex() { return m_activeRowIndex; }

    @Override
    protected Object rawValue(int columnIndex) {
        if (m_activeRowIndex < 0 || m_activeRowIndex >= m_rows.size()) {
            throw new IllegalStateException("No active row");
        }
        return m_rows.get(m_activeRowIndex)[columnIndex];
    }

    @Override
    public boolean advanceRow() {
        if (m_activeRowIndex + 1 >= m_rows.size()) {
            m_activeRowIndex = m_rows.size();
            return false;
        }
        m_activeRowIndex++;
        return true;
    }

    public boolean advanceToRow(int index) {
        if (index < 0 || index >= m_rows.size()) return false;
        m_activeRowIndex = index;
        return true;
    }

    public void resetRowPosition() { m_activeRowIndex = -1; }

    public VoltTableRow fetchRow(int index) {
        VoltTable copy = new VoltTable(m_columns);
        copy.m_rows.add(m_rows.get(index));
        copy.m_activeRowIndex = 0;
        return copy;
    }

    public byte getStatusCode() { return m_statusCode; }

    public void setStatusCode(byte code) { m_statusCode = code; }

    public void addRow(Object... values) {
        if (values.length != m_columns.size()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, table has "
                    + m_columns.size() + " columns");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = coerce(values[i], m_columns.get(i).type);
        }
        m_rows.add(row);
    }

    /** Adds the active row of another table with the same columns. */
    public void add(VoltTableRow row) {
        addRow(row.getRowObjects());
    }

    public void clearRowData() {
        m_rows.clear();
        m_activeRowIndex = -1;
    }

    /**
     * The extraBytes argument is ignored in this stub, and the copy only gets the same columns
     * with no rows; the server core's clone also keeps the schema without rows, but uses
     * extraBytes to preallocate room in the new table's buffer.
     */
    public VoltTable clone(int extraBytes) {
        return new VoltTable(m_columns);
    }

    private static Object coerce(Object v, VoltType type) {
        if (VoltType.isVoltNullValue(v)) {
            return null;
        }
        switch (type) {
            case TINYINT: return ((Number) v).byteValue();
            case SMALLINT: return ((Number) v).shortValue();
            case INTEGER: return ((Number) v).intValue();
            case BIGINT: return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : ((Number) v).longValue();
            case FLOAT: return ((Number) v).doubleValue();
            case BOOLEAN: return v instanceof Boolean ? v : ((Number) v).longValue() != 0;
            case STRING: return v.toString();
            case DECIMAL: return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case TIMESTAMP:
                if (v instanceof Number) return ((Number) v).longValue();
                if (v instanceof java.util.Date) return ((java.util.Date) v).getTime() * 1000L;
                try {
                    // a timestamp type with getTime() in microseconds
                    return ((Number) v.getClass().getMethod("getTime").invoke(v)).longValue();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Not a timestamp: " + v);
                }
            default: return v;
        }
    }

    public int getSerializedSize() {
        return flatten().length;
    }

    public void flattenToBuffer(ByteBuffer buf) {
        buf.put(flatten());
    }

    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(flatten());
    }

    private byte[] flatten() {
        byte[][] names = new byte[m_columns.size()][];
        int headerLen = 1 + 2 + m_columns.size();
        for (int i = 0; i < names.length; i++) {
            names[i] = m_columns.get(i).name.getBytes(StandardCharsets.UTF_8);
            headerLen += 4 + names[i].length;
        }
        List<byte[]> rows = new ArrayList<>();
        int rowsLen = 0;
        for (Object[] row : m_rows) {
            byte[] r = flattenRow(row);
            rows.add(r);
            rowsLen += 4 + r.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(4 + 4 + headerLen + 4 + rowsLen);
        buf.putInt(buf.capacity() - 4);
        buf.putInt(headerLen);
        buf.put(m_statusCode);
        buf.putShort((short) m_columns.size());
        for (ColumnInfo c : m_columns) buf.put(c.type.getValue());
        for (byte[] n : names) {
            buf.putInt(n.length);
            buf.put(n);
        }
        buf.putInt(m_rows.size());
        for (byte[] r : rows) {
            buf.putInt(r.length);
            buf.put(r);
        }
        return buf.array();
    }

    private byte[] flattenRow(Object[] row) {
        ByteBuffer buf = ByteBuffer.allocate(64);
        for (int i = 0; i < row.length; i++) {
            Object v = row[i];
            VoltType type = m_columns.get(i).type;
            byte[] var = null;
            // DECIMAL values go out as int-length UTF-8 text of the BigDecimal here, and readFrom
            // parses that text back; the server core writes a DECIMAL as a fixed 16-byte scaled
            // value, so tables with decimal columns flattened by this stub do not match its byte
            // layout.
            if (type == VoltType.STRING || type == VoltType.DECIMAL) {
                var = v == null ? null : v.toString().getBytes(StandardCharsets.UTF_8);
            } else if (type == VoltType.VARBINARY) {
                var = (byte[]) v;
            }
            int need = (var != null ? var.length : 0) + 16;
            if (buf.remaining() < need) {
                ByteBuffer bigger = ByteBuffer.allocate(buf.capacity() * 2 + need);
                buf.flip();
                bigger.put(buf);
                buf = bigger;
            }
            switch (type) {
                case TINYINT: buf.put(v == null ? VoltType.NULL_TINYINT : (Byte) v); break;
                case BOOLEAN: buf.put(v == null ? VoltType.NULL_TINYINT : (byte) ((Boolean) v ? 1 : 0)); break;
                case SMALLINT: buf.putShort(v == null ? VoltType.NULL_SMALLINT : (Short) v); break;
                case INTEGER: buf.putInt(v == null ? VoltType.NULL_INTEGER : (Integer) v); break;
                case BIGINT:
                case TIMESTAMP: buf.putLong(v == null ? VoltType.NULL_BIGINT : (Long) v); break;
                case FLOAT: buf.putDouble(v == null ? VoltType.NULL_FLOAT : (Double) v); break;
                case STRING:
                case DECIMAL:
                case VARBINARY:
                    if (var == null) {
                        buf.putInt(-1);
                    } else {
                        buf.putInt(var.length);
                        buf.put(var);
                    }
                    break;
                default:
                    throw new IllegalStateException("Cannot serialize column type " + type);
            }
        }
        return Arrays.copyOf(buf.array(), buf.position());
    }

    /**
     * Reads a table written by {@link #flattenToBuffer}, starting at the header length (after the
     * leading length of the rest), and leaves the position after the table.
     */
    static VoltTable readFrom(ByteBuffer buf) {
        buf.getInt();
        byte status = buf.get();
        int colCount = buf.getShort();
        VoltType[] types = new VoltType[colCount];
        for (int i = 0; i < colCount; i++) types[i] = VoltType.get(buf.get());
        ColumnInfo[] cols = new ColumnInfo[colCount];
        for (int i = 0; i < colCount; i++) {
            byte[] n = new byte[buf.getInt()];
            buf.get(n);
            cols[i] = new ColumnInfo(new String(n, StandardCharsets.UTF_8), types[i]);
        }
        VoltTable t = new VoltTable(cols);
        t.m_statusCode = status;
        int rowCount = buf.getInt();
        for (int r = 0; r < rowCount; r++) {
            buf.getInt();
            Object[] row = new Object[colCount];
            for (int i = 0; i < colCount; i++) {
                switch (types[i]) {
                    case STRING:
                    case DECIMAL:
                    case VARBINARY: {
                        int len = buf.getInt();
                        if (len >= 0) {
                            byte[] b = new byte[len];
                            buf.get(b);
                            row[i] = types[i] == VoltType.VARBINARY ? b
                                    : types[i] == VoltType.STRING ? new String(b, StandardCharsets.UTF_8)
                                    : new BigDecimal(new String(b, StandardCharsets.UTF_8));
                        }
                        break;
                    }
                    case TIMESTAMP: {
                        long micros = buf.getLong();
                        row[i] = micros == VoltType.NULL_BIGINT ? null : micros;
                        break;
                    }
                    default: {
                        Object v = types[i].decodeValue(buf);
                        row[i] = VoltType.isVoltNullValue(v) ? null : v;
                    }
                }
            }
            t.m_rows.add(row);
        }
        return t;
    }

    public String toJSONString() {
        try {
            JSONObject json = new JSONObject();
            json.put("status", m_statusCode);
            JSONArray schema = new JSONArray();
            for (ColumnInfo c : m_columns) {
                JSONObject col = new JSONObject();
                col.put("name", c.name);
                col.put("type", c.type.getValue());
                schema.put(col);
            }
            json.put("schema", schema);
            JSONArray data = new JSONArray();
            for (Object[] row : m_rows) {
                JSONArray r = new JSONArray();
                for (Object v : row) r.put(v == null ? JSONObject.NULL : v);
                data.put(r);
            }
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This stub returns the plain toString form, which is the column list followed by one
     * bracketed array per row; the server core's toFormattedString lays the rows out as aligned
     * text under a header of column names.
     */
    public String toFormattedString() { return toString(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_columns).append('\n');
        for (Object[] row : m_rows) {
            sb.append(Arrays.deepToString(row)).append('\n');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VoltTable)) return false;
        VoltTable other = (VoltTable) o;
        if (m_columns.size() != other.m_columns.size() || m_rows.size() != other.m_rows.size()) return false;
        for (int i = 0; i < m_columns.size(); i++) {
            if (!m_columns.get(i).name.equals(other.m_columns.get(i).name)
                    || m_columns.get(i).type != other.m_columns.get(i).type) return false;
        }
        for (int i = 0; i < m_rows.size(); i++) {
            if (!Arrays.deepEquals(m_rows.get(i), other.m_rows.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return m_columns.size() * 31 + m_rows.size(); }
}
