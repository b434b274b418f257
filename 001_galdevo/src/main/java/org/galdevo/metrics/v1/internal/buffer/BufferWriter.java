/*
 * Writes ints, longs and ASCII strings in sequence into a window of a DataBuffer chosen by wrap.
 * Each put checks that its bytes fit in the window before writing, then advances the position and
 * returns this for chaining.
 */
package org.galdevo.metrics.v1.internal.buffer;

public class BufferWriter {

    private DataBuffer buffer;
    private int start;
    private int length;
    private int position = 0;

    public void wrap(DataBuffer buffer, int start, int length) {
        this.position = 0;
        this.buffer = buffer;
        this.start = start;
        this.length = length;
    }

    public BufferWriter putInt(int value) {
        boundsCheck(4);
        buffer.putInt(start + position, value);
        position += 4;
        return this;
    }

    public BufferWriter putLong(long value) {
        boundsCheck(8);
        buffer.putLong(start + position, value);
        position += 8;
        return this;
    }

    public BufferWriter putStringAscii(String value) {
        // A string needs a 4-byte length prefix plus one byte per character, so "abc" needs 7
        // bytes.
        boundsCheck(value.length() + 4);
        // increase position
        position += buffer.putStringAscii(start + position, value);
        return this;
    }

    private void boundsCheck(int bytes) {
        // The check is against the window length, not the whole buffer. With length 8 and position
        // 4, putLong needs 12 > 8 and throws.
        if (position + bytes > length) {
            throw new IllegalStateException("Requested length is already exceeded. Trying to write at " + (start + position));
        }
    }

}
