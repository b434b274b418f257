/*
 * Packs encoded keys and values into a Kafka record batch and reads such data back as a flat run
 * of records. A builder appends to one uncompressed MemoryRecordsBuilder over a one-megabyte heap
 * buffer, with offsets counted from the base offset, and build returns the finished batch bytes.
 * The iterator walks every batch in the data and every record within each, exposing key, value,
 * timestamp and offset through ContainerRecord.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.utils.AbstractIterator;

/**
 * Builds a batch of Kafka records.
 */
class KafkaContainer implements RecordsContainer {

    @Override
    public String getName() {
        return "KAFKA";
    }

    @Override
    public boolean supportsKeys() {
        return true;
    }

    @Override
    public RecordsContainer.Builder builder(long baseOffset) {

        return new RecordsContainer.Builder() {

            ByteBuffer buf = ByteBuffer.allocate(1024*1024);
            // Records use create-time timestamps, carry no producer id, epoch or base sequence
            // (-1) and are not transactional; buf.limit() is passed as the write limit.
            MemoryRecordsBuilder m_builder = new MemoryRecordsBuilder(buf, RecordBatch.CURRENT_MAGIC_VALUE,
                    CompressionType.NONE, TimestampType.CREATE_TIME, baseOffset,
                    // logAppendTime
                    0L,
                    // producerId
                    -1L,
                    // producerEpoch,
                    (short) -1,
                    // baseSequence
                    -1,
                    // isTransactional
                    false,
                    // isControlRecord
                    false,
                    // partitionLeaderEpoch
                    -1,
                    buf.limit()
                    );

            @Override
            public void add(long timestamp, byte[] key, byte[] value) {
                // Each append takes the next offset after baseOffset.
                m_builder.append(timestamp, key, value);
            }

            @Override
            public ByteBuffer build() {
                return m_builder.build().buffer();
            }
        };
    }

    @Override
    public ContainerIterator createIterator(ByteBuffer data) {
        return new ContainerIterator() {

            AbstractIterator<MutableRecordBatch> m_batches = MemoryRecords.readableRecords(data).batchIterator();
            // The first id is the base offset of the first batch, read with peek so the batch is
            // not consumed; empty data gives -1.
            long m_firstOffset = m_batches.hasNext() ? m_batches.peek().baseOffset() : -1;
            Iterator<Record> m_records = null;

            @Override
            public long getFirstId() {
                return m_firstOffset;
            }

            @Override
            public boolean hasNext() {
                // Skips batches with no records, so hasNext is true only when a record is ready,
                // and repeated calls do not move past it.
                while (m_records == null || !m_records.hasNext()) {
                    if (!m_batches.hasNext()) {
                        m_records = null;
                        return false;
                    }
                    m_records = m_batches.next().iterator();
                }
                return true;
            }

            @Override
            public ContainerRecord next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Record record = m_records.next();

                // The wrapper reads from the Kafka record on each call; key and value buffers come
                // straight from the record.
                return new ContainerRecord() {

                    @Override
                    public boolean supportsKey() {
                        return true;
                    }

                    @Override
                    public ByteBuffer getValue() {
                        return record.value();
                    }

                    @Override
                    public long getTimestamp() {
                        return record.timestamp();
                    }

                    @Override
                    public ByteBuffer getKey() {
                        return record.key();
                    }

                    @Override
                    public long getId() {
                        return record.offset();
                    }
                };
            }
        };
    }
}
