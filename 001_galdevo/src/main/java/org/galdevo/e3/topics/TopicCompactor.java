/*
 * Compacts a topic partition's stored entries by record key as the BinaryDeque entry updater. Each
 * entry is a 28-byte header followed by Kafka records. A key already kept from an entry handled
 * earlier causes records with that key to be dropped, and within one entry only the highest offset
 * per key survives. Old delete markers are purged. Entries left empty are deleted and gathered
 * into a pending run, which the next surviving entry absorbs into its header or a null entry turns
 * into a tombstone. Memory for keys and rewritten entries is taken from a shared AtomicLong
 * budget. Segment memory is returned in segmentComplete and operation memory in close, which also
 * reports the delete point.
 */
package org.galdevo.e3.topics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.utils.BufferSupplier;
import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.BinaryDeque;

final class TopicCompactor implements BinaryDeque.EntryUpdater<Object> {

    private static final VoltLogger s_log = new VoltLogger("TOPICS");

    /**
     * These keys have survived in entries already handled. Any later record with one of them is
     * dropped.
     */
    private final Set<ByteBuffer> m_retainedKeys = new HashSet<>();
    /**
     * This map is rebuilt for each entry. It maps a key to the lowest record offset that the
     * filter keeps for that key.
     */
    private final Map<ByteBuffer, Long> m_currentEntryKeys = new HashMap<>();

    private final MessageDigest m_digest;
    private final int m_sizeToHash;
    private final long m_keepDeleteNewerThan;

    private long m_segmentMemoryUsed;
    private long m_operationMemoryUsed;

    private final AtomicLong m_availableMemory;
    private final TopicPartition m_topicPartition;
    private final BufferSupplier m_supplier;

    private long m_deletedStartId = -1;
    private long m_deletedCommitSequenceNumber;
    private long m_deletedRowCount;
    private long m_deletedUniqueId;

    private long m_highestDeletableSequenceId = -1;
    private final LongConsumer m_deletePointCallback;

    TopicCompactor(TopicPartition topicPartition, long deleteRetentionMs,
            AtomicLong availableMemory, LongConsumer deletePointCallback) {
        m_topicPartition = topicPartition;
        m_supplier = new BufferSupplier.GrowableBufferSupplier();
        try {
            m_digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Keys shorter than twice the SHA-1 digest length (2 × 20 = 40 bytes) are stored as they
        // are; longer keys are replaced by their digest.
        m_sizeToHash = m_digest.getDigestLength() * 2;

        // The cutoff is fixed once at construction. With a retention of 86,400,000 ms, delete
        // markers stamped more than a day before construction are purged.
        m_keepDeleteNewerThan = System.currentTimeMillis() - deleteRetentionMs;
        m_availableMemory = availableMemory;
        m_deletePointCallback = deletePointCallback;
    }

    @Override
    public BinaryDeque.UpdateResult update(Object metadata, ByteBuffer entry) {
        final BinaryDeque.UpdateResult result = update0(metadata, entry);
        /*
         * Any result other than a deletion for an actual entry invalidates the delete point.
         */
        if (entry != null && result != BinaryDeque.UpdateResult.DELETE) {
            m_highestDeletableSequenceId = -1;
        }
        return result;
    }

    private BinaryDeque.UpdateResult update0(Object metadata, ByteBuffer entry) {
        if (entry == null) {
            // A null entry with no pending run of deletions changes nothing.
            if (m_deletedStartId == -1) {
                return BinaryDeque.UpdateResult.KEEP;
            }
            else {
                if (s_log.isDebugEnabled()) {
                    s_log.debug("Compacting " + m_topicPartition + ": Creating tombstone for "
                            + m_deletedStartId + '-' + (m_deletedStartId + m_deletedRowCount));
                }
                ByteBuffer tombstone = ByteBuffer.allocate(28);
                tombstone.order(ByteOrder.LITTLE_ENDIAN);
                tombstone.putLong(0, m_deletedStartId);
                tombstone.putLong(8, m_deletedCommitSequenceNumber);
                tombstone.putLong(16, m_deletedRowCount);
                tombstone.putLong(20, m_deletedUniqueId);
                // Rows up to start + count − 1 are now covered by the tombstone. For example,
                // start 100 with 20 rows gives 119.
                m_highestDeletableSequenceId = Math.max(m_highestDeletableSequenceId,
                        m_deletedStartId + m_deletedRowCount - 1);

                m_deletedStartId = -1;
                m_deletedRowCount = 0;
                return BinaryDeque.UpdateResult.update(tombstone);
            }
        }
        else {
            try {
                boolean compact = false;
                final int origPosition = entry.position();
                // The header is skipped to reach the records. An entry with nothing after the
                // header is treated as a deletion and joins the pending run.
                entry.position(origPosition + 28);
                if (!entry.hasRemaining()) {
                    return handleDelete(entry, origPosition);
                }

                // The records are read from a read-only slice of the payload, so filtering cannot
                // write into the stored entry.
                final MemoryRecords records = MemoryRecords.readableRecords(entry.slice().asReadOnlyBuffer());
                for (Record record : records.records()) {
                    Boolean result = processRecord(record);
                    if (result == null) {
                        // A null result means the memory budget ran out, so compaction stops at
                        // this entry.
                        return BinaryDeque.UpdateResult.STOP;
                    }
                    if (result.booleanValue()) {
                        compact = true;
                    }
                }

                // This entry's keys become retained before any rewrite, so records in entries
                // handled afterwards with these keys are dropped.
                m_retainedKeys.addAll(m_currentEntryKeys.keySet());
                if (compact) {
                    // Every record in the entry used an already-retained key, so the whole entry
                    // goes.
                    if (m_currentEntryKeys.isEmpty()) {
                        return handleDelete(entry, origPosition);
                    }
                    if (s_log.isDebugEnabled()) {
                        s_log.debug("Compacting " + m_topicPartition + ": Retaining records " + m_currentEntryKeys);
                    }

                    ByteBuffer buffer = ByteBuffer.allocate(entry.remaining() + 28);
                    // The entry is limited to its header so that only the 28 header bytes are
                    // copied in front of the filtered records.
                    entry.position(origPosition);
                    entry.limit(origPosition + 28);
                    buffer.put(entry);

                    final MemoryRecords.FilterResult result = records.filterTo(m_topicPartition,
                            new MemoryRecords.RecordFilter(0, 0) {

                        @Override
                        protected boolean shouldRetainRecord(RecordBatch recordBatch, Record record) {
                            Long offset = m_currentEntryKeys.get(getHashableKey(record.key(), false));
                            // Only records at or after the stored offset survive. For example, key
                            // K at offsets 5 and 9 stores 9, so record 5 is dropped and record 9
                            // is kept.
                            return offset != null && offset <= record.offset();
                        }

                        @Override
                        protected BatchRetentionResult checkBatchRetention(RecordBatch batch) {
                            // Batches left with no records are removed from the output.
                            return new BatchRetentionResult(BatchRetention.DELETE_EMPTY, false);
                        }

                    }, buffer, 10 * 1024 * 1024, m_supplier);

                    if (result.messagesRetained() > 0) {
                        ByteBuffer update = result.outputBuffer();
                        // The output is flipped so it reads from the start of the copied header
                        // through the last filtered record.
                        update.flip();
                        return handleUpdate(update);
                    }
                    else {
                        return handleDelete(entry, origPosition);
                    }
                }
                else if (m_deletedStartId != -1) {
                    entry.position(origPosition);
                    ByteBuffer update = ByteBuffer.allocate(entry.remaining());
                    update.put(entry);
                    update.flip();
                    return handleUpdate(update);
                }
                else {
                    return BinaryDeque.UpdateResult.KEEP;
                }
            }
            finally {
                // The map is cleared on every exit, including the early returns.
                m_currentEntryKeys.clear();
            }
        }
    }

    @Override
    public void segmentComplete() {
        if (m_segmentMemoryUsed > 0) {
            m_availableMemory.getAndAdd(m_segmentMemoryUsed);
            m_segmentMemoryUsed = 0;
        }
    }

    @Override
    public void close() {
        // The callback runs only if a tombstone was created and no later entry was kept or
        // updated.
        if (m_highestDeletableSequenceId != -1 && m_deletePointCallback != null) {
            m_deletePointCallback.accept(m_highestDeletableSequenceId);
        }
        if (m_operationMemoryUsed > 0) {
            m_supplier.close();
            m_retainedKeys.clear();
            m_availableMemory.getAndAdd(m_operationMemoryUsed);
            m_operationMemoryUsed = 0;
        }
    }

    /**
     * copy=true makes a stored copy of a short key, since the key is kept across records. Lookups
     * in the filter pass false and use the record's key directly. Long keys are always replaced by
     * a new digest buffer.
     */
    private ByteBuffer getHashableKey(ByteBuffer key, boolean copy) {
        final int size = key.remaining();
        ByteBuffer result;
        if (size < m_sizeToHash) {
            if (copy) {
                result = ByteBuffer.allocate(size);
                result.put(key);
                result.flip();
            }
            else {
                result = key;
            }
        }
        else {
            m_digest.update(key);
            result = ByteBuffer.wrap(m_digest.digest());
        }
        return result;
    }

    /**
     * The result is true when the entry must be rewritten, false when this is the key's first
     * record in the entry and it stays, and null when the memory budget was refused.
     */
    private Boolean processRecord(Record record) {
        ByteBuffer key = getHashableKey(record.key(), true);
        if (m_retainedKeys.contains(key)) {
            return true;
        }

        // For a delete marker older than the cutoff, offset + 1 is stored. The marker itself then
        // fails the filter and is dropped, while its key still becomes retained. For example, a
        // marker at offset 7 stores 8, and 8 <= 7 is false.
        if (!record.hasValue() && record.timestamp() <= m_keepDeleteNewerThan) {
            if (m_currentEntryKeys.put(key, record.offset() + 1) == null) {
                if (!requestOperationMemory(key)) {
                    return null;
                }
            }
            return true;
        }

        // A repeated key within the entry overwrites the earlier offset with a higher one and
        // needs no new memory.
        if (m_currentEntryKeys.put(key, record.offset()) != null) {
            return true;
        }

        return requestOperationMemory(key) ? false : null;
    }

    private boolean requestSegmentMemory(ByteBuffer buffer) {
        int obtained = requestMemory(buffer);
        if (obtained > 0) {
            m_segmentMemoryUsed += obtained;
            return true;
        }
        return false;
    }

    private boolean requestOperationMemory(ByteBuffer buffer) {
        int obtained = requestMemory(buffer);
        if (obtained > 0) {
            m_operationMemoryUsed += obtained;
            return true;
        }
        return false;
    }

    /**
     * The compare-and-set loop retries until it takes the whole amount from the shared budget, or
     * returns 0 without taking anything when the budget is smaller than the buffer.
     */
    private int requestMemory(ByteBuffer buffer) {
        int memoryNeeded = buffer.remaining();

        while (true) {
            long available = m_availableMemory.get();
            if (available < memoryNeeded) {
                return 0;
            }
            else if (m_availableMemory.compareAndSet(available, available - memoryNeeded)){
                break;
            }
        }

        return memoryNeeded;
    }

    private BinaryDeque.UpdateResult handleUpdate(ByteBuffer update) {
        // With no pending run, the rewritten entry is only used if segment memory can be had;
        // otherwise compaction stops.
        if (m_deletedStartId == -1) {
            return requestSegmentMemory(update) ? BinaryDeque.UpdateResult.update(update)
                    : BinaryDeque.UpdateResult.STOP;
        }
        else {
            update.order(ByteOrder.LITTLE_ENDIAN);
            long currentRowCount = (long) update.getInt(16);

            if (s_log.isDebugEnabled()) {
                long seqNumber = update.getLong(0);
                s_log.debug("Compacting " + m_topicPartition + ": Updating entry from sequence "
                        + seqNumber + '-' + (seqNumber + currentRowCount) + " to " + seqNumber
                        + '-' + (seqNumber + currentRowCount + m_deletedRowCount));
            }

            update.putLong(8, m_deletedCommitSequenceNumber);
            // The surviving entry's row count grows by the deleted rows. For example, an entry of
            // 20 rows after deleted entries of 10 and 5 rows records 35.
            update.putLong(16, currentRowCount + m_deletedRowCount);
            update.putLong(20, m_deletedUniqueId);
            m_deletedStartId = -1;
            m_deletedRowCount = 0;
            requestSegmentMemory(update);
            return BinaryDeque.UpdateResult.update(update);
        }
    }

    private BinaryDeque.UpdateResult handleDelete(ByteBuffer entry, int offset) {
        entry.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first deleted entry of a run supplies the saved commit sequence number and
        // unique id. The start id is overwritten by each deleted entry, and the row counts are
        // summed.
        if (m_deletedStartId == -1) {
            m_deletedCommitSequenceNumber = entry.getLong(offset + 8);
            m_deletedUniqueId = entry.getLong(offset + 20);
        }
        m_deletedStartId = entry.getLong(offset + 0);
        m_deletedRowCount += entry.getInt(offset + 16);

        if (s_log.isDebugEnabled()) {
            s_log.debug("Compacting " + m_topicPartition + ": Deleting entry for "
                    + m_deletedStartId + '-' + (m_deletedStartId + entry.getInt(offset + 16)));
        }
        return BinaryDeque.UpdateResult.DELETE;
    }

}
