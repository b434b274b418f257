/* Stands in for the server core: a queue of byte buffers kept on disk (members DR uses). */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.memory.DBBPool;

public interface BinaryDeque<M> {

    /** What a truncator decides for one entry: keep it, drop it (and all after), or rewrite it. */
    class TruncatorResponse {
        public enum Status {
            FULL_TRUNCATE, PARTIAL_TRUNCATE, NO_TRUNCATE
        }

        public final Status m_status;
        public final long m_rowId;

        public TruncatorResponse(Status status) {
            this(status, -1);
        }

        public TruncatorResponse(Status status, long rowId) {
            m_status = status;
            m_rowId = rowId;
        }

        public Status getStatus() {
            return m_status;
        }

        /** Writes the rewritten entry; the number of bytes written. */
        public int writeTruncatedObject(ByteBuffer output) throws IOException {
            throw new UnsupportedOperationException("No rewritten entry");
        }

        public int getTruncatedBuffSize() throws IOException {
            throw new UnsupportedOperationException("No rewritten entry");
        }
    }

    /** Visits entries in order until one is truncated; a null response keeps the entry. */
    interface BinaryDequeTruncator {
        TruncatorResponse parse(DBBPool.BBContainer bb) throws IOException;
    }
}
