package org.galdevo.e3.topics;

import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.utils.AbstractIterator;
import org.galdevo.e3.GapSlicer;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.StreamBlock;

/**
 * Slices a (plaintext, json) encoded topic muxed stream. Given the
 * original block and start/end offsets, it creates a new memory
 * records instance holding only the records within the given range.
 */
public class EncodedTopicGapSlicer implements GapSlicer {

    public static final GapSlicer INSTANCE = new EncodedTopicGapSlicer();

    private EncodedTopicGapSlicer() {}

    @Override
    public StreamBlock slice(StreamBlock original, ByteBuffer block, long startOfRange, long endOfRange, String streamName, int partitionId) {
        // The builder gets a 1 MiB buffer, and its write limit is set to that buffer's limit.
        ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
        // The base offset is the later of startOfRange and the original block's start, so the kept
        // records are renumbered from that value, plus 1, and so on, in the order they are appended.
        MemoryRecordsBuilder builder = new MemoryRecordsBuilder(buf, RecordBatch.MAGIC_VALUE_V2, CompressionType.NONE, TimestampType.CREATE_TIME,
                Math.max(startOfRange, original.startSequenceNumber()),
                0L,        // logAppendTime
                RecordBatch.NO_PRODUCER_ID,
                RecordBatch.NO_PRODUCER_EPOCH,
                RecordBatch.NO_SEQUENCE, // baseSequence
                false,  // isTransactional
                false,  // isControl
                RecordBatch.NO_PARTITION_LEADER_EPOCH, // partitionLeaderEpoch
                buf.limit());
        int rowCount = 0;
        AbstractIterator<MutableRecordBatch> batches = MemoryRecords.readableRecords(block).batchIterator();
        while (batches.hasNext()) {
            MutableRecordBatch b = batches.next();
            Iterator<Record> records = b.iterator();
            while (records.hasNext()) {
                Record rec = records.next();
                long offset = rec.offset();
                // Both ends of the range are inclusive.
                if (offset >= startOfRange && offset <= endOfRange) {
                    ++rowCount;
                    builder.append(rec.timestamp(), rec.hasKey() ? rec.key().slice() : null, rec.value().slice());
                }
            }
        }
        // The committed sequence number is kept only when the original block ends within the
        // range. If the block runs past endOfRange, the slice carries NULL_COMMITTED_SEQNO.
        long committed = original.lastSequenceNumber() > endOfRange ? ExportDataSource.NULL_COMMITTED_SEQNO : original.committedSequenceNumber();
        ByteBuffer builtBuffer = builder.build().buffer();
        // Leave room for the stream block header ahead of the records
        ByteBuffer sliced = ByteBuffer.allocate(builtBuffer.remaining() + 4 + 8 + 8 + 4 + 4);
        // The 4 + 8 + 8 + 4 + 4 = 28 header bytes stay zeroed. This is the same 28-byte size that
        // OpaqueTopicGapSlicer allocates for a header-only block.
        sliced.position(4 + 8 + 8 + 4 + 4);
        sliced.put(builtBuffer);
        sliced.flip();
        // The start is clamped to the original block's start, so a range that begins before the
        // block does not extend the slice backwards.
        return new StreamBlock(GapSlicer.bufferAsEntry(sliced), Math.max(startOfRange, original.startSequenceNumber()), committed,
                rowCount, original.uniqueId());
    }
}
