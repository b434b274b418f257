/* Stands in for the server core: the column and parameter value types, with their wire codes. */
package org.galdevo;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public enum VoltType {
    INVALID((byte) 0, -1, null),
    NULL((byte) 1, -1, null),
    TINYINT((byte) 3, 1, Byte.class),
    SMALLINT((byte) 4, 2, Short.class),
    INTEGER((byte) 5, 4, Integer.class),
    BIGINT((byte) 6, 8, Long.class),
    FLOAT((byte) 8, 8, Double.class),
    STRING((byte) 9, -1, String.class),
    TIMESTAMP((byte) 11, 8, org.galdevo.types.TimestampType.class),
    VOLTTABLE((byte) 21, -1, VoltTable.class),
    DECIMAL((byte) 22, 16, BigDecimal.class),
    BOOLEAN((byte) 23, 1, Boolean.class),
    VARBINARY((byte) 25, -1, byte[].class),
    GEOGRAPHY_POINT((byte) 26, 16, org.galdevo.types.GeographyPointValue.class),
    GEOGRAPHY((byte) 27, -1, org.galdevo.types.GeographyValue.class);

    public static final long NULL_BIGINT = Long.MIN_VALUE;
    public static final int NULL_INTEGER = Integer.MIN_VALUE;
    public static final short NULL_SMALLINT = Short.MIN_VALUE;
    public static final byte NULL_TINYINT = Byte.MIN_VALUE;
    public static final double NULL_FLOAT = -1.7E+308;
    public static final int MAX_VALUE_LENGTH = 1024 * 1024;

    private final byte m_value;
    private final int m_size;
    private final Class<?> m_class;

    VoltType(byte value, int size, Class<?> cls) {
        m_value = value;
        m_size = size;
        m_class = cls;
    }

    public byte getValue() { return m_value; }

    public String getName() { return name(); }

    public Class<?> classFromType() { return m_class; }

    public int getLengthInBytesForFixedTypes() { return m_size; }

    public boolean isVariableLength() { return m_size < 0; }

    /**
     * In this stub the SQL name is the lower-cased constant name, so STRING gives "string", where
     * the server core's VoltType gives "varchar".
     */
    public String toSQLString() { return name().toLowerCase(); }

    public static VoltType get(byte value) {
        for (VoltType t : values()) {
            if (t.m_value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("No VoltType with value " + value);
    }

    public static VoltType typeFromClass(Class<?> cls) {
        if (cls == Byte.class || cls == byte.class) return TINYINT;
        if (cls == Short.class || cls == short.class) return SMALLINT;
        if (cls == Integer.class || cls == int.class) return INTEGER;
        if (cls == Long.class || cls == long.class) return BIGINT;
        if (cls == Double.class || cls == double.class || cls == Float.class || cls == float.class) return FLOAT;
        if (cls == String.class) return STRING;
        if (cls == BigDecimal.class) return DECIMAL;
        if (cls == byte[].class || cls == Byte[].class) return VARBINARY;
        if (cls == Boolean.class || cls == boolean.class) return BOOLEAN;
        if (VoltTable.class.isAssignableFrom(cls)) return VOLTTABLE;
        if (java.util.Date.class.isAssignableFrom(cls) || cls == org.galdevo.types.TimestampType.class) return TIMESTAMP;
        if (cls == org.galdevo.types.GeographyPointValue.class) return GEOGRAPHY_POINT;
        if (cls == org.galdevo.types.GeographyValue.class) return GEOGRAPHY;
        throw new IllegalArgumentException("No VoltType for class " + cls.getName());
    }

    /** True for null and for the sentinel values that stand for SQL NULL. */
    public static boolean isVoltNullValue(Object obj) {
        if (obj == null || obj == NULL) return true;
        if (obj instanceof Long) return (Long) obj == NULL_BIGINT;
        if (obj instanceof Integer) return (Integer) obj == NULL_INTEGER;
        if (obj instanceof Short) return (Short) obj == NULL_SMALLINT;
        if (obj instanceof Byte) return (Byte) obj == NULL_TINYINT;
        if (obj instanceof Double) return (Double) obj <= NULL_FLOAT;
        return false;
    }

    /** Reads one non-null value of this type in the big-endian value layout of a row (timestamps in microseconds). */
    public Object decodeValue(ByteBuffer buf) {
        switch (this) {
            case TINYINT: return buf.get();
            case BOOLEAN: return buf.get() != 0;
            case SMALLINT: return buf.getShort();
            case INTEGER: return buf.getInt();
            case BIGINT: return buf.getLong();
            case TIMESTAMP: return new org.galdevo.types.TimestampType(buf.getLong());
            case FLOAT: return buf.getDouble();
            case DECIMAL: {
                int scale = buf.get();
                byte[] bytes = new byte[buf.get()];
                buf.get(bytes);
                return new BigDecimal(new java.math.BigInteger(bytes), scale);
            }
            case STRING: {
                byte[] bytes = new byte[buf.getInt()];
                buf.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case VARBINARY: {
                byte[] bytes = new byte[buf.getInt()];
                buf.get(bytes);
                return bytes;
            }
            default:
                throw new IllegalArgumentException("Cannot decode " + this);
        }
    }
}
