/*
 * Fetch statistics that accumulate until an error is recorded and are frozen from then on.
 */
package org.galdevo.e3.topics;

import org.galdevo.e3.E3ExportDataSource;

class IncrementalFetchStats extends E3ExportDataSource.FetchStats {

    public synchronized void updateBytesFetched(long byteCount) {
        // A nonzero error offset marks a recorded error, and counts stop until updateError resets
        // them.
        if (m_errorOffset != 0) {
            return;
        }
        m_bytesFetched += byteCount;
    }

    public synchronized void updateSkippedRows(long rowCount) {
        if (m_errorOffset != 0) {
            return;
        }
        m_skippedRows += rowCount;
    }

    public synchronized void updateHighestOffset(long offset) {
        if (m_errorOffset != 0) {
            return;
        }
        m_highestOffset = Math.max(offset, m_highestOffset);
    }

    public synchronized void updateError(long offset, String message) {
        // Only a strictly higher offset wins: after an error at 5, an error at 3 or 5 is ignored,
        // while 7 resets the counts and replaces the message.
        if (offset <= m_errorOffset) {
            return;
        }
        m_bytesFetched = 0;
        m_highestOffset = 0;
        m_errorOffset = offset;
        m_skippedRows = 0;
        m_errorMessage = message;
    }
}
