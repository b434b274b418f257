/* Stands in for the server core: a deque of binary entries keyed by id ranges, with named cursors. */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.voltcore.memory.DBBPool.BBContainer;
import org.voltcore.utils.Pair;

public interface BinaryDeque<M> {

    /** Supplies the container a polled entry is copied into. */
    interface OutputContainerFactory {
        BBContainer getContainer(int minimumSize);
    }

    enum RetentionPolicyType {
        TIME_MS, MAX_BYTES, UPDATE
    }

    /** Answer of a truncator for one entry. */
    class TruncatorResponse {
        public enum Status {
            FULL_TRUNCATE, PARTIAL_TRUNCATE, NO_TRUNCATE
        }

        public final Status m_status;
        public final long m_rowId;

        public TruncatorResponse(Status status, long rowId) {
            m_status = status;
            m_rowId = rowId;
        }

        public Status getStatus() {
            return m_status;
        }

        /** Bytes that replace the entry for a partial truncation. */
        public ByteBuffer getRetainedBuffer() throws IOException {
            return null;
        }
    }

    interface BinaryDequeTruncator {
        TruncatorResponse parse(BBContainer bb);
    }

    interface BinaryDequeScanner {
        long scan(BBContainer bb);
    }

    interface BinaryDequeValidator<M> {
        boolean isStale(M extraHeader);
    }

    /** Result of updating one entry: keep, delete, replace or stop updating. */
    final class UpdateResult {
        public enum Kind {
            KEEP, DELETE, UPDATE, STOP
        }

        public static final UpdateResult KEEP = new UpdateResult(Kind.KEEP, null);
        public static final UpdateResult DELETE = new UpdateResult(Kind.DELETE, null);
        public static final UpdateResult STOP = new UpdateResult(Kind.STOP, null);

        public final Kind m_kind;
        public final ByteBuffer m_update;

        private UpdateResult(Kind kind, ByteBuffer update) {
            m_kind = kind;
            m_update = update;
        }

        public static UpdateResult update(ByteBuffer replacement) {
            return new UpdateResult(Kind.UPDATE, replacement);
        }
    }

    interface EntryUpdater<M> {
        UpdateResult update(M metadata, ByteBuffer entry);

        /** Called after the last entry of each segment. */
        default void segmentComplete() {
        }

        default void close() {
        }
    }

    void offer(BBContainer object) throws IOException;

    void offer(BBContainer object, long startId, long endId, long timestamp) throws IOException;

    long getFirstId() throws IOException;

    BinaryDequeReader<M> openForRead(String cursorId) throws IOException;

    BinaryDequeReader<M> openForRead(String cursorId, boolean isTransient) throws IOException;

    boolean closeCursor(String cursorId);

    boolean closeCursor(String cursorId, boolean purgeOnLastCursor);

    int countCursors();

    Pair<Integer, Long> getBufferCountAndSize() throws IOException;

    void updateExtraHeader(M extraHeader) throws IOException;

    boolean initializedFromExistingFiles();

    long getRetentionDeletionPoint();

    void setRetentionPolicy(RetentionPolicyType policyType, Object... params);

    void startRetentionPolicyEnforcement();

    void stopRetentionPolicyEnforcement();

    boolean isRetentionPolicyEnforced();

    void registerDeferredDeleter(Executor deleter);

    void sync() throws IOException;

    void close() throws IOException;

    void closeAndDelete() throws IOException;

    void setSegmentRollTimeLimit(long limit);

    void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException;

    void scanEntries(BinaryDequeScanner scanner) throws IOException;

    void deleteSegmentsToEntryId(long entryId) throws IOException;

    boolean deletePBDSegment(BinaryDequeValidator<M> validator) throws IOException;

    void updateEntries(EntryUpdater<? super M> updater) throws IOException;

    long newEligibleUpdateEntries();

    BinaryDequeGapWriter<M> openGapWriter() throws IOException;
}
