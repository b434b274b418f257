/* Stands in for the server core: a growable buffer writer (big endian unless asked otherwise). */
package org.galdevo.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class FastSerializer {
    private ByteBuffer m_buffer;

    public FastSerializer() {
        this(true, false);
    }

    /**
     * isDirect is ignored here and the buffer is always on the heap, unlike the server core, which
     * uses a pooled direct buffer when asked.
     */
    public FastSerializer(boolean bigEndian, boolean isDirect) {
        m_buffer = ByteBuffer.allocate(256).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    private void grow(int needed) {
        if (m_buffer.remaining() < needed) {
            int capacity = Math.max(m_buffer.capacity() * 2, m_buffer.position() + needed);
            ByteBuffer b = ByteBuffer.allocate(capacity).order(m_buffer.order());
            m_buffer.flip();
            b.put(m_buffer);
            m_buffer = b;
        }
    }

    public int getPosition() {
        return m_buffer.position();
    }

    public void setPosition(int position) {
        if (position > m_buffer.capacity()) {
            grow(position - m_buffer.position());
        }
        if (position > m_buffer.limit()) {
            m_buffer.limit(m_buffer.capacity());
        }
        m_buffer.position(position);
    }

    public void write(int b) throws IOException {
        grow(1);
        m_buffer.put((byte) b);
    }

    public void write(byte b) throws IOException {
        grow(1);
        m_buffer.put(b);
    }

    public void write(byte[] b) throws IOException {
        grow(b.length);
        m_buffer.put(b);
    }

    public void writeShort(short v) throws IOException {
        grow(2);
        m_buffer.putShort(v);
    }

    public void writeInt(int v) throws IOException {
        grow(4);
        m_buffer.putInt(v);
    }

    public void writeLong(long v) throws IOException {
        grow(8);
        m_buffer.putLong(v);
    }

    public void writeDouble(double v) throws IOException {
        grow(8);
        m_buffer.putDouble(v);
    }

    /** A length (-1 for null) followed by the UTF-8 bytes. */
    public void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
            return;
        }
        writeArray(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A length (-1 for null) followed by the bytes. */
    public void writeArray(byte[] b) throws IOException {
        if (b == null) {
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        write(b);
    }

    /** The bytes written so far, in a buffer positioned at 0. */
    public ByteBuffer getBuffer() {
        ByteBuffer b = m_buffer.duplicate().order(m_buffer.order());
        b.flip();
        return b;
    }

    public byte[] getBytes() {
        ByteBuffer b = getBuffer();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    /**
     * Does nothing here, while the server core's discard returns the buffer to its pool.
     */
    public void discard() {
    }
}
