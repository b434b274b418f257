package org.galdevo.metrics.v1.internal.buffer;

import org.agrona.concurrent.AtomicBuffer;

/**
 * The record format of the metric ring buffer: ints and longs in native order, and ASCII strings
 * as an int length followed by the bytes. BufferReader reads them back with the same agrona
 * buffer.
 */
public class DataBuffer {

    private final AtomicBuffer buffer;

    public DataBuffer(AtomicBuffer buffer) {
        this.buffer = buffer;
    }

    public void putInt(int index, int value) {
        buffer.putInt(index, value);
    }

    public void putLong(int index, long value) {
        buffer.putLong(index, value);
    }

    /**
     * @return bytes written, the 4-byte length prefix included
     */
    public int putStringAscii(int index, String value) {
        return buffer.putStringAscii(index, value);
    }
}
