/*
 * Reads ints, longs and ASCII strings in sequence from a window of a shared direct buffer. resetTo
 * sets the window's start and length and rewinds the position. Each read advances the position by
 * the bytes it consumed. Only hasMore compares the position with the window length; the reads
 * themselves do no bounds check.
 */
package org.galdevo.metrics.v1.internal.buffer;

import org.agrona.DirectBuffer;

public class BufferReader {

    private final DirectBuffer buffer;
    private int start;
    private int length;
    private int position = 0;

    BufferReader(DirectBuffer buffer) {
        this.buffer = buffer;
    }

    void resetTo(int start, int length) {
        this.position = 0;
        this.start = start;
        this.length = length;
    }

    public boolean hasMore() {
        return position < length;
    }

    public int readInt() {
        // Positions are relative to the window start, so the first readInt after resetTo(64, 12)
        // reads offset 64 and the next offset 68.
        int result = buffer.getInt(start + position);
        moveBy(4);
        return result;
    }

    public long readLong() {
        long result = buffer.getLong(start + position);
        moveBy(8);
        return result;
    }

    public String readStringAscii() {
        String result = buffer.getStringAscii(start + position);
        // skip the 4-byte length prefix and the string bytes
        moveBy(result.length() + 4);
        return result;
    }

    public void moveBy(int given) {
        position += given;
    }

}
