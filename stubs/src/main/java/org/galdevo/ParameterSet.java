/* Stands in for the server core: a procedure's parameters and their serialized form (a short
 * count, then per parameter a type byte and its value; a null takes the one type byte). */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ParameterSet {
    // Type bytes of the host's serialization format
    static final byte NULL = 1;
    static final byte TINYINT = 3;
    static final byte SMALLINT = 4;
    static final byte INTEGER = 5;
    static final byte BIGINT = 6;
    static final byte FLOAT = 8;
    static final byte STRING = 9;
    static final byte VARBINARY = 25;
    static final byte ARRAY = -99;

    private final Object[] m_params;

    private ParameterSet(Object[] params) {
        m_params = params;
    }

    public static ParameterSet fromArrayNoCopy(Object... params) {
        return new ParameterSet(params == null ? new Object[] { null } : params);
    }

    public static ParameterSet emptyParameterSet() {
        return new ParameterSet(new Object[0]);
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
            size += 1 + valueSize(p);
        }
        return size;
    }

    private static int valueSize(Object p) {
        if (p == null) return 0;
        if (p instanceof Byte) return 1;
        if (p instanceof Short) return 2;
        if (p instanceof Integer) return 4;
        if (p instanceof Long || p instanceof Double) return 8;
        if (p instanceof String) return 4 + ((String) p).getBytes(StandardCharsets.UTF_8).length;
        if (p instanceof byte[]) return 4 + ((byte[]) p).length;
        if (p instanceof long[]) return 1 + 2 + 8 * ((long[]) p).length;
        if (p instanceof String[]) {
            int size = 1 + 2;
            for (String s : (String[]) p) {
                size += 4 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
            }
            return size;
        }
        throw new IllegalArgumentException("Unsupported parameter type " + p.getClass());
    }

    public void flattenToBuffer(ByteBuffer buf) throws IOException {
        buf.putShort((short) m_params.length);
        for (Object p : m_params) {
            if (p == null) {
                buf.put(NULL);
            } else if (p instanceof Byte) {
                buf.put(TINYINT).put((Byte) p);
            } else if (p instanceof Short) {
                buf.put(SMALLINT).putShort((Short) p);
            } else if (p instanceof Integer) {
                buf.put(INTEGER).putInt((Integer) p);
            } else if (p instanceof Long) {
                buf.put(BIGINT).putLong((Long) p);
            } else if (p instanceof Double) {
                buf.put(FLOAT).putDouble((Double) p);
            } else if (p instanceof String) {
                byte[] b = ((String) p).getBytes(StandardCharsets.UTF_8);
                buf.put(STRING).putInt(b.length).put(b);
            } else if (p instanceof byte[]) {
                buf.put(VARBINARY).putInt(((byte[]) p).length).put((byte[]) p);
            } else if (p instanceof long[]) {
                long[] a = (long[]) p;
                buf.put(ARRAY).put(BIGINT).putShort((short) a.length);
                for (long l : a) {
                    buf.putLong(l);
                }
            } else if (p instanceof String[]) {
                String[] a = (String[]) p;
                buf.put(ARRAY).put(STRING).putShort((short) a.length);
                for (String s : a) {
                    if (s == null) {
                        buf.putInt(-1);
                    } else {
                        byte[] b = s.getBytes(StandardCharsets.UTF_8);
                        buf.putInt(b.length).put(b);
                    }
                }
            } else {
                throw new IOException("Unsupported parameter type " + p.getClass());
            }
        }
    }

    public static ParameterSet fromByteBuffer(ByteBuffer buf) throws IOException {
        int count = buf.getShort();
        Object[] params = new Object[count];
        for (int i = 0; i < count; i++) {
            byte type = buf.get();
            switch (type) {
            case NULL: params[i] = null; break;
            case TINYINT: params[i] = buf.get(); break;
            case SMALLINT: params[i] = buf.getShort(); break;
            case INTEGER: params[i] = buf.getInt(); break;
            case BIGINT: params[i] = buf.getLong(); break;
            case FLOAT: params[i] = buf.getDouble(); break;
            case STRING: {
                byte[] b = new byte[buf.getInt()];
                buf.get(b);
                params[i] = new String(b, StandardCharsets.UTF_8);
                break;
            }
            case VARBINARY: {
                byte[] b = new byte[buf.getInt()];
                buf.get(b);
                params[i] = b;
                break;
            }
            case ARRAY: {
                byte elemType = buf.get();
                int n = buf.getShort();
                if (elemType == BIGINT) {
                    long[] a = new long[n];
                    for (int j = 0; j < n; j++) {
                        a[j] = buf.getLong();
                    }
                    params[i] = a;
                } else if (elemType == STRING) {
                    String[] a = new String[n];
                    for (int j = 0; j < n; j++) {
                        int len = buf.getInt();
                        if (len >= 0) {
                            byte[] b = new byte[len];
                            buf.get(b);
                            a[j] = new String(b, StandardCharsets.UTF_8);
                        }
                    }
                    params[i] = a;
                } else {
                    throw new IOException("Unsupported array element type " + elemType);
                }
                break;
            }
            default:
                throw new IOException("Unsupported parameter type " + type);
            }
        }
        return new ParameterSet(params);
    }
}
