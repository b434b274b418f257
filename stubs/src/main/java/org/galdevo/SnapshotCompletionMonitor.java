/* Stands in for the server core: tells the interested parts when a snapshot completes; the
 * per-partition export position a snapshot records. */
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

    private final java.util.List<SnapshotCompletionInterest> m_interests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addInterest(SnapshotCompletionInterest interest) {
        m_interests.add(interest);
    }

    public void removeInterest(SnapshotCompletionInterest interest) {
        m_interests.remove(interest);
    }

    /** Tells every interest, in order, that a snapshot completed. */
    public void snapshotCompleted(SnapshotCompletionInterest.SnapshotCompletionEvent event) throws InterruptedException {
        for (SnapshotCompletionInterest interest : m_interests) {
            java.util.concurrent.CountDownLatch latch = interest.snapshotCompleted(event);
            if (latch != null) {
                latch.await();
            }
        }
    }
}
