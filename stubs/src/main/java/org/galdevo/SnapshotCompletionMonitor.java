/* Stands in for the server core: the per-partition export position a snapshot records. */
package org.galdevo;

public class SnapshotCompletionMonitor {

    public static class ExportSnapshotTuple {
        private final long m_ackOffset;
        private final long m_sequenceNumber;
        private final long m_generationId;

        public ExportSnapshotTuple() {
            this(0L, 0L, 0L);
        }

        public ExportSnapshotTuple(long ackOffset, long sequenceNumber, long generationId) {
            m_ackOffset = ackOffset;
            m_sequenceNumber = sequenceNumber;
            m_generationId = generationId;
        }

        public long getAckOffset() {
            return m_ackOffset;
        }

        public long getSequenceNumber() {
            return m_sequenceNumber;
        }

        public long getGenerationId() {
            return m_generationId;
        }
    }
}
