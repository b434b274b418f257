package org.galdevo.e3.topics;

import java.nio.ByteBuffer;
import java.util.stream.StreamSupport;

import org.apache.kafka.common.record.MemoryRecords;
import org.galdevo.e3.GapSlicer;
import org.galdevo.export.StreamBlock;

/**
 * Slices an opaque topic muxed stream. Given the original block and
 * start/end offsets, it either copies the whole block or creates an
 * empty block covering the given range.
 */
public class OpaqueTopicGapSlicer implements GapSlicer {

    public static final GapSlicer INSTANCE = new OpaqueTopicGapSlicer();

    private OpaqueTopicGapSlicer() {}

    @Override
    public StreamBlock slice(StreamBlock original, ByteBuffer buffer, long startOfRange, long endOfRange, String streamName, int partitionId) {
        ByteBuffer data; // return either header-only buffer or copy of buffer
        // When the range starts at the block's start, the whole block is copied, and every record
        // is asserted to be at or below endOfRange. Otherwise every record is asserted to precede
        // startOfRange, so none are kept and only a zeroed 28-byte header is produced.
        if (startOfRange == original.startSequenceNumber()) {
            assert(assertOffsetsLessThan(buffer, endOfRange + 1));
            data = ByteBuffer.allocate(buffer.remaining());
            data.put(buffer);
            data.flip();
        } else {
            assert(assertOffsetsLessThan(buffer, startOfRange));
            data = ByteBuffer.allocate(28);
        }
        long start = Math.max(startOfRange, original.startSequenceNumber());
        long end = Math.min(endOfRange, original.lastSequenceNumber());
        // The row count covers the range, not the records present. For example, start 10 and end
        // 14 give 5 rows, even for a header-only buffer.
        return new StreamBlock(GapSlicer.bufferAsEntry(data), start,
                original.committedSequenceNumber(), (int) (end - start + 1),
                original.uniqueId());
    }

    /**
     * Always returns true so it can sit inside an assert and runs only when assertions are
     * enabled.
     */
    private boolean assertOffsetsLessThan(ByteBuffer buffer, long offset) {
        // A read-only duplicate leaves the caller's buffer position untouched before the copy.
        MemoryRecords records = MemoryRecords.readableRecords(buffer.asReadOnlyBuffer());
        assert(StreamSupport.stream(records.records().spliterator(), false).allMatch(r -> r.offset() < offset)) :
            "Not all records less than " + offset + ": " + records;
        return true;
    }

}
