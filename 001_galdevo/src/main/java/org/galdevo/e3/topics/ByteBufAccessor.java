/*
 * Adapts a Netty ByteBuf to Kafka's Readable and Writable interfaces, so Kafka message classes can
 * parse requests from the channel's buffer and serialize responses into it directly. Fixed-width
 * reads and writes delegate to the buffer and advance its reader or writer index. The
 * variable-length methods implement base-128 varints, with zigzag mapping for signed values. One
 * instance wraps one buffer and keeps no other state.
 */
package org.galdevo.e3.topics;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.Writable;

public final class ByteBufAccessor implements Writable, org.apache.kafka.common.protocol.Readable {
    private final ByteBuf m_buf;

    public ByteBufAccessor(ByteBuf buf) {
        m_buf = buf;
    }

    public byte readByte() {
        return m_buf.readByte();
    }

    @Override
    public short readShort() {
        return m_buf.readShort();
    }

    @Override
    public int readInt() {
        return m_buf.readInt();
    }

    @Override
    public long readLong() {
        return m_buf.readLong();
    }

    @Override
    public byte[] readArray(int size) {
        // Checks the length up front, so an oversized length prefix fails with a clear message
        // before the array is allocated.
        int remaining = readableBytes();
        if (size > remaining) {
            throw new RuntimeException(
                "Error reading byte array of " + size + " byte(s): only " + remaining +
                    " byte(s) available");
        }

        byte[] arr = new byte[size];
        m_buf.readBytes(arr);
        return arr;
    }

    public ByteBuffer readByteBuffer(int length) {
        ByteBuffer b = ByteBuffer.allocate(length);
        m_buf.readBytes(b);
        return b;
    }

    public boolean isReadable() {
        return m_buf.isReadable();
    }

    public int readableBytes() {
        return m_buf.readableBytes();
    }

    public double readDouble() {
        return m_buf.readDouble();
    }


    public int readUnsignedVarint() {
        int value = 0;
        int i = 0;
        int b;
        // Each byte carries seven value bits, lowest group first, and a set high bit means another
        // byte follows. For example, bytes 0xAC 0x02 give 0x2C, then 2<<7, for a total of 300.
        while (((b = m_buf.readByte()) & 0x80) != 0) {
            value |= (b & 0x7f) << i;
            i += 7;
            // After four continuation bytes i is 28. A fifth continuation byte pushes it to 35 and
            // the encoding is rejected, so an int takes at most five bytes.
            if (i > 28)
                throw illegalVarintException(value);
        }
        value |= b << i;
        return value;
    }


    public int readVarint() {
        int value = readUnsignedVarint();
        // Zigzag decode: 1 becomes -1, 2 becomes 1, and 3 becomes -2.
        return (value >>> 1) ^ -(value & 1);
    }

    public long readVarlong() {
        long value = 0L;
        int i = 0;
        long b;
        while (((b = m_buf.readByte()) & 0x80L) != 0) {
            value |= (b & 0x7fL) << i;
            i += 7;
            // The same limit for longs allows up to nine continuation bytes plus a final byte, ten
            // bytes in all.
            if (i > 63)
                throw illegalVarlongException(value);
        }
        value |= b << i;
        return (value >>> 1) ^ -(value & 1);
    }

    public int remaining() {
        return m_buf.readableBytes();
    }

    public void writeByte(byte val) {
        m_buf.writeByte(val);
    }

    public void writeShort(short val) {
        m_buf.writeShort(val);
    }

    @Override
    public void writeInt(int val) {
        m_buf.writeInt(val);
    }

    public void writeLong(long val) {
        m_buf.writeLong(val);
    }

    @Override
    public void writeByteArray(byte[] arr) {
        m_buf.writeBytes(arr);
    }

    public void writeByteBuffer(ByteBuffer buf) {
        m_buf.writeBytes(buf);
    }

    public void writeDouble(double val) {
        m_buf.writeDouble(val);
    }

    public void writeUnsignedVarint(int val) {
        // Loops while bits above the low seven remain. For 300 it writes 0xAC, then 0x02.
        while ((val & 0xffffff80) != 0L) {
            byte b = (byte) ((val & 0x7f) | 0x80);
            m_buf.writeByte(b);
            val >>>= 7;
        }
        m_buf.writeByte((byte)val);
    }

    public void writeVarint(int val) {
        // Zigzag encode: -1 becomes (-2)^(-1) = 1 and 1 becomes 2, so small magnitudes of either
        // sign stay one byte.
        writeUnsignedVarint((val << 1) ^ (val >> 31));
    }

    public void writeVarlong(long val) {
        long v = (val << 1) ^ (val >> 63);

        while ((v & 0xffffffffffffff80L) != 0L) {
            byte b = (byte) ((v & 0x7f) | 0x80);
            m_buf.writeByte(b);
            v >>>= 7;
        }
        m_buf.writeByte((byte)v);
    }

    private static IllegalArgumentException illegalVarintException(int value) {
        throw new IllegalArgumentException("Varint is too long, the most significant bit in the 5th byte is set, " +
            "converted value: " + Integer.toHexString(value));
    }

    private static IllegalArgumentException illegalVarlongException(long value) {
        throw new IllegalArgumentException("Varlong is too long, most significant bit in the 10th byte is set, " +
            "converted value: " + Long.toHexString(value));
    }
}
