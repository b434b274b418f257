/*
 * Holds the live DR consumer figures for one partition. Reporting methods write them and the
 * partition stats row reads them through the getters. Every figure is volatile, so a reader on
 * another thread sees the most recent completed write. Coverage is handled differently: isCovered
 * and coveringHost change only when collect() asks the topology source given to
 * setTopologyStatsSource.
 */
package org.galdevo.dr2;

import org.galdevo.iv2.UniqueIdGenerator;

public class DRConsumerPartitionStatsSource {
    private ReplicaSetInfo m_topologySource;

    private volatile boolean isCovered;
    private volatile String coveringHost = "";
    private volatile long lastReceivedTimestamp;
    private volatile long lastAppliedTimestamp;
    private volatile boolean isStreamPaused;
    private volatile long retransmittedCount;
    private volatile long droppedBufferCount;
    private volatile int consumerBufferBytesAvailable;
    private volatile int consumerBufferAvailable;
    private volatile String consumerLimitType = "";
    /**
     * The value -1 means no protocol version has been reported yet. The stats row treats any value
     * of zero or below as unknown.
     */
    private volatile int lastAppliedDRProtocol = -1;

    public boolean isCovered() { return isCovered; }
    public String getCoveringHost() { return coveringHost; }
    public long getLastReceivedTimestamp() { return lastReceivedTimestamp; }
    public long getLastAppliedTimestamp() { return lastAppliedTimestamp; }
    public boolean isStreamPaused() { return isStreamPaused; }
    public long getRetransmittedCount() { return retransmittedCount; }
    public long getDroppedBufferCount() { return droppedBufferCount; }
    public int getConsumerBufferBytesAvailable() { return consumerBufferBytesAvailable; }
    public int getConsumerBufferAvailable() { return consumerBufferAvailable; }
    public String getConsumerLimitType() { return consumerLimitType; }
    public int getLastAppliedDRProtocol() { return lastAppliedDRProtocol; }

    public void setTopologyStatsSource(ReplicaSetInfo topologySource) {
        m_topologySource = topologySource;
    }

    public void reportReceivedLogSegment(long spUniqueId, long mpUniqueId) {
        // Of the two unique ids, the larger one is taken as the newest. Its embedded timestamp is
        // scaled by 1000. The result is kept only if it is later than the stored value, so a
        // segment reported out of order never moves the timestamp backwards.
        long uniqueId = Math.max(spUniqueId, mpUniqueId);
        lastReceivedTimestamp = Math.max(lastReceivedTimestamp,
                UniqueIdGenerator.getTimestampFromUniqueId(uniqueId) * 1000);
    }


    public void reportAppliedLogSegment(long spUniqueId, long mpUniqueId) {
        // This uses the same max-of-ids and monotonic rule as the received timestamp, but tracks
        // segments that have been applied rather than received.
        long uniqueId = Math.max(spUniqueId, mpUniqueId);
        lastAppliedTimestamp = Math.max(lastAppliedTimestamp,
                UniqueIdGenerator.getTimestampFromUniqueId(uniqueId) * 1000);
    }

    public void reportLastAppliedProtocolVersion(int lastAppliedDRProtocol) {
        this.lastAppliedDRProtocol = lastAppliedDRProtocol;
    }

    public void reportStreamIsPaused(boolean paused) {
        isStreamPaused = paused;
    }


    public void incrementRetransmittedCount() {
        retransmittedCount++;
    }

    public void incrementDroppedBufferCount() {
        droppedBufferCount++;
    }

    /**
     * All three buffer figures are replaced together on each report. Nothing is accumulated.
     */
    public void reportBufferStats(String consumerLimitType, int consumerBufferAvailable, int consumerBufferBytesAvailable) {
        this.consumerBufferAvailable = consumerBufferAvailable;
        this.consumerBufferBytesAvailable = consumerBufferBytesAvailable;
        this.consumerLimitType = consumerLimitType;
    }

    public void collect() {
        // Coverage is reset first, so the partition reads as uncovered with an empty host when
        // there is no topology source, no covering replica, or a replica that cannot cover.
        isCovered = false;
        coveringHost = "";
        if (m_topologySource != null) {
            ReplicaInfo coveringReplica = m_topologySource.getCoveringReplica();
            if (coveringReplica != null && coveringReplica.canCover()) {
                isCovered = true;
                coveringHost = coveringReplica.getHostname();
            }
        }
    }

}
