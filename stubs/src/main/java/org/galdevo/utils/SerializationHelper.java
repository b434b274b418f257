/* Stands in for the server core: length-prefixed strings and byte arrays in buffers (-1 length for null). */
package org.galdevo.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class SerializationHelper {

    public static int calculateSerializedSize(String string) {
        return Integer.BYTES + (string == null ? 0 : string.getBytes(StandardCharsets.UTF_8).length);
    }

    public static int calculateSerializedSize(byte[] bytes) {
        return Integer.BYTES + (bytes == null ? 0 : bytes.length);
    }

    public static void writeString(String string, ByteBuffer buffer) {
        writeVarbinary(string == null ? null : string.getBytes(StandardCharsets.UTF_8), buffer);
    }

    public static void writeVarbinary(byte[] bytes, ByteBuffer buffer) {
        if (bytes == null) {
            buffer.putInt(-1);
        } else {
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    public static void writeString(String string, ByteBuf buffer) {
        writeVarbinary(string == null ? null : string.getBytes(StandardCharsets.UTF_8), buffer);
    }

    public static void writeVarbinary(byte[] bytes, ByteBuf buffer) {
        if (bytes == null) {
            buffer.writeInt(-1);
        } else {
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
        }
    }

    public static String getString(ByteBuf buffer) {
        byte[] bytes = getVarbinary(buffer);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getVarbinary(ByteBuf buffer) {
        int len = buffer.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        buffer.readBytes(bytes);
        return bytes;
    }

    public static String getString(ByteBuffer buffer) {
        byte[] bytes = getVarbinary(buffer);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getVarbinary(ByteBuffer buffer) {
        int len = buffer.getInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }

}
