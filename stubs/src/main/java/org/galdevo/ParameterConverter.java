/* Stands in for the server core: converts a parameter value to the Java class of a column type. */
package org.galdevo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.galdevo.types.TimestampType;

public final class ParameterConverter {

    private ParameterConverter() {
    }

    /**
     * Returns the value as an instance of the class, converting numbers, strings and timestamps;
     * null stays null. A value that cannot be converted throws IllegalArgumentException.
     */
    public static Object tryToMakeCompatible(Class<?> cls, Object value) {
        if (value == null || cls == null || cls.isInstance(value)) {
            return value;
        }
        try {
            if (value instanceof String) {
                String s = ((String) value).trim();
                if (cls == Byte.class) return Byte.valueOf(s);
                if (cls == Short.class) return Short.valueOf(s);
                if (cls == Integer.class) return Integer.valueOf(s);
                if (cls == Long.class) return Long.valueOf(s);
                if (cls == Double.class) return Double.valueOf(s);
                if (cls == BigDecimal.class) return new BigDecimal(s);
                if (cls == byte[].class) return ((String) value).getBytes(StandardCharsets.UTF_8);
                if (cls == TimestampType.class) {
                    try {
                        return new TimestampType(Long.parseLong(s));
                    } catch (NumberFormatException e) {
                        return new TimestampType(java.sql.Timestamp.valueOf(s).getTime() * 1000L);
                    }
                }
            }
            if (value instanceof Number) {
                Number n = (Number) value;
                if (cls == Byte.class) return n.byteValue();
                if (cls == Short.class) return n.shortValue();
                if (cls == Integer.class) return n.intValue();
                if (cls == Long.class) return n.longValue();
                if (cls == Double.class) return n.doubleValue();
                if (cls == BigDecimal.class) return new BigDecimal(n.toString());
                if (cls == TimestampType.class) return new TimestampType(n.longValue());
                if (cls == String.class) return n.toString();
            }
            if (cls == String.class) {
                return value.toString();
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert " + value + " to " + cls.getSimpleName(), e);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getSimpleName() + " to " + cls.getSimpleName());
    }
}
