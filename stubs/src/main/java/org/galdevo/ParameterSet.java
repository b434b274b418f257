/* Stands in for the server core: the parameters of a procedure call and their wire form. */
package org.galdevo;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Wire form: short count, then per parameter a type byte ({@link VoltType#getValue()}) and the
 * value. A null is the NULL type byte alone; strings and byte arrays are an int length and the
 * bytes; a table is its flattened form (int length first); an array is the ARRAY byte, the
 * element type byte, a short count and the elements in the same forms (byte[] as VARBINARY).
 */
public class ParameterSet {
    public static final byte ARRAY = -99;

    private final Object[] m_params;

    private ParameterSet(Object[] params) {
        m_params = params;
    }

    public static ParameterSet emptyParameterSet() {
        return new ParameterSet(new Object[0]);
    }

    public static ParameterSet fromArrayNoCopy(Object... params) {
        return new ParameterSet(params == null ? new Object[] { null } : params);
    }

    public static ParameterSet fromArrayWithCopy(Object... params) {
        return new ParameterSet(params == null ? new Object[] { null } : params.clone());
    }

    public Object[] toArray() {
        return m_params.clone();
    }

    public Object getParam(int index) {
        return m_params[index];
    }

    public int size() {
        return m_params.length;
    }

    public int getSerializedSize() {
        int size = 2;
        for (Object p : m_params) {
            size += valueSize(p);
        }
        return size;
    }

    public void flattenToBuffer(ByteBuffer buf) {
        buf.putShort((short) m_params.length);
        for (Object p : m_params) {
            writeValue(buf, p);
        }
    }

    public static ParameterSet fromByteBuffer(ByteBuffer buf) {
        Object[] params = new Object[buf.getShort()];
        for (int i = 0; i < params.length; i++) {
            params[i] = readValue(buf, buf.get());
        }
        return new ParameterSet(params);
    }

    private static int valueSize(Object p) {
        if (p == null) return 1;
        if (p instanceof byte[]) return 1 + 4 + ((byte[]) p).length;
        if (p instanceof String) return 1 + 4 + ((String) p).getBytes(StandardCharsets.UTF_8).length;
        if (p instanceof BigDecimal) return 1 + 4 + p.toString().getBytes(StandardCharsets.UTF_8).length;
        if (p instanceof VoltTable) return 1 + ((VoltTable) p).getSerializedSize();
        if (p.getClass().isArray()) {
            Object[] a = boxed(p);
            int size = 1 + 1 + 2;
            for (Object e : a) {
                size += valueSize(e) - 1;
            }
            return size;
        }
        return 1 + typeOf(p).getLengthInBytesForFixedTypes();
    }

    private static VoltType typeOf(Object p) {
        if (p instanceof java.util.Date || p instanceof org.galdevo.types.TimestampType) return VoltType.TIMESTAMP;
        return VoltType.typeFromClass(p.getClass());
    }

    private static Object[] boxed(Object array) {
        int n = java.lang.reflect.Array.getLength(array);
        Object[] out = new Object[n];
        for (int i = 0; i < n; i++) {
            out[i] = java.lang.reflect.Array.get(array, i);
        }
        return out;
    }

    private static void writeValue(ByteBuffer buf, Object p) {
        if (p == null) {
            buf.put(VoltType.NULL.getValue());
            return;
        }
        if (p.getClass().isArray() && !(p instanceof byte[])) {
            Object[] a = boxed(p);
            buf.put(ARRAY);
            buf.put(VoltType.typeFromClass(p.getClass().getComponentType()).getValue());
            buf.putShort((short) a.length);
            for (Object e : a) {
                writeBare(buf, e);
            }
            return;
        }
        buf.put(typeOf(p).getValue());
        writeBare(buf, p);
    }

    private static void writeBare(ByteBuffer buf, Object p) {
        if (p instanceof byte[]) {
            buf.putInt(((byte[]) p).length);
            buf.put((byte[]) p);
        } else if (p instanceof String || p instanceof BigDecimal) {
            byte[] b = p.toString().getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length);
            buf.put(b);
        } else if (p instanceof VoltTable) {
            ((VoltTable) p).flattenToBuffer(buf);
        } else if (p instanceof Byte) {
            buf.put((Byte) p);
        } else if (p instanceof Boolean) {
            buf.put((byte) ((Boolean) p ? 1 : 0));
        } else if (p instanceof Short) {
            buf.putShort((Short) p);
        } else if (p instanceof Integer) {
            buf.putInt((Integer) p);
        } else if (p instanceof Long) {
            buf.putLong((Long) p);
        } else if (p instanceof Double || p instanceof Float) {
            buf.putDouble(((Number) p).doubleValue());
        } else if (p instanceof org.galdevo.types.TimestampType) {
            buf.putLong(((org.galdevo.types.TimestampType) p).getTime());
        } else if (p instanceof java.util.Date) {
            buf.putLong(((java.util.Date) p).getTime() * 1000L);
        } else {
            throw new IllegalArgumentException("Cannot serialize parameter of class " + p.getClass().getName());
        }
    }

    private static Object readValue(ByteBuffer buf, byte type) {
        if (type == ARRAY) {
            VoltType elem = VoltType.get(buf.get());
            int n = buf.getShort();
            Object array = java.lang.reflect.Array.newInstance(elem == VoltType.TINYINT ? byte.class
                    : elem.classFromType(), n);
            for (int i = 0; i < n; i++) {
                java.lang.reflect.Array.set(array, i, readValue(buf, elem.getValue()));
            }
            return array;
        }
        VoltType t = VoltType.get(type);
        switch (t) {
            case NULL:
                return null;
            case VOLTTABLE:
                return PrivateVoltTableFactory.createVoltTableFromSharedBuffer(buf);
            case DECIMAL: {
                byte[] b = new byte[buf.getInt()];
                buf.get(b);
                return new BigDecimal(new String(b, StandardCharsets.UTF_8));
            }
            default:
                return t.decodeValue(buf);
        }
    }

    @Override
    public String toString() {
        return Arrays.deepToString(m_params);
    }
}
