package org.galdevo.e3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.galdevo.export.ExportDataSource;
import org.galdevo.export.StreamBlock;

/**
 * Stateless, so one shared instance serves all callers; streamName and partitionId are unused.
 */
public class ExportGapSlicer implements GapSlicer {

    public static final GapSlicer INSTANCE = new ExportGapSlicer();

    private ExportGapSlicer() {
    }

    @Override
    public StreamBlock slice(StreamBlock original, ByteBuffer buffer, long startOfRange, long endOfRange, String streamName, int partitionId) {

        long startSequenceNumber = original.startSequenceNumber();
        long committedSequenceNumber = original.committedSequenceNumber();
        long uniqueId = original.uniqueId();

        // Each row is a little-endian 4-byte length followed by that many bytes. This call changes
        // the caller's buffer order, position and limit.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int position = buffer.position();
        // Skips leading rows outside the range, e.g. a block starting at 10 with a range starting
        // at 13 skips 3 rows.
        if (startSequenceNumber < startOfRange) {
            for (long i = startSequenceNumber; i < startOfRange; i += 1) {
                int length = buffer.getInt();
                buffer.position(buffer.position() + length);
            }
            position = buffer.position();
            startSequenceNumber = startOfRange;
        }

        long endSequenceNumber = original.lastSequenceNumber();
        if (endSequenceNumber > endOfRange) {
            for (long i = startSequenceNumber; i <= endOfRange; i += 1) {
                int length = buffer.getInt();
                buffer.position(buffer.position() + length);
            }
            endSequenceNumber = endOfRange;
            // The sliced block no longer ends at the original last row, so it carries no committed
            // sequence number.
            committedSequenceNumber = ExportDataSource.NULL_COMMITTED_SEQNO;

            // limit to current position - don't need to keep processing
            buffer.limit(buffer.position());
        }

        // reset to start of our piece of the buffer and create a new ByteBuffer
        buffer.position(position);

        // room for the stream block header in front of the copied rows
        ByteBuffer sliced = ByteBuffer.allocate(buffer.remaining() + 28);
        // The first 28 bytes stay zero for the header, and the rows are copied after them.
        sliced.position(28);
        sliced.put(buffer);
        // Makes the buffer readable from offset 0, header bytes included.
        sliced.flip();

        // new buffer is "frozen" in a PBDEntry
        return new StreamBlock(
            GapSlicer.bufferAsEntry(sliced), startSequenceNumber, committedSequenceNumber,
            (int)(endSequenceNumber - startSequenceNumber + 1), uniqueId);
    }
}
