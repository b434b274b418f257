package org.galdevo.dr2;

import java.io.IOException;
import java.util.Objects;

/**
 * One consumer cluster's cursor on a partition's replication stream: what to send next, what has
 * been acked, and the consumer's buffer credit.
 */
public interface DRPartitionStreamReader {

    /** Identifies a reader: the consumer cluster (id and creation time) and the partition. */
    class SubscribeId {
        public final byte clusterId;
        public final long clusterCreationId;
        public final int partitionId;

        public SubscribeId(byte clusterId, long clusterCreationId, int partitionId) {
            this.clusterId = clusterId;
            this.clusterCreationId = clusterCreationId;
            this.partitionId = partitionId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubscribeId)) {
                return false;
            }
            SubscribeId other = (SubscribeId) o;
            return clusterId == other.clusterId && clusterCreationId == other.clusterCreationId
                    && partitionId == other.partitionId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(clusterId, clusterCreationId, partitionId);
        }

        @Override
        public String toString() {
            return "C" + clusterId + "/" + clusterCreationId + " P" + partitionId;
        }
    }

    /** Whether the reader hands out buffers. */
    enum Mode {
        NORMAL, PAUSED
    }

    SubscribeId getSubscribeId();

    /** The next buffer to send, or null. */
    InvocationBuffer getToSend();

    /** Releases everything up to drId; the second argument is the implementation's flag. */
    void ack(long drId, boolean flag);

    /** An ack from a consumer. */
    default void ack(long drId) {
        ack(drId, false);
    }

    long getAcked();

    long getLastAckedDRId();

    long getNextDrId();

    void resetToDRId(long drId, boolean isSwitching);

    void pause();

    void resume();

    Mode getMode();

    boolean isSynced();

    boolean isEmpty() throws IOException;

    void clear();

    void discard();

    void delete();

    void notifyOfUpdatedLastCommandLoggedUniqueIds();

    long debugGetOldestAvailable();

    long getTotalBytesInMem();

    long getTotalBytes();

    long getTotalBuffers();

    long getTimestampFromLastAckedUniqueId();

    long getDelayNanos();

    /** Whether the consumer counts its buffer credit in buffers (permits). */
    default boolean isPermitsUsed() {
        return false;
    }

    default int getConsumerBufferMax() {
        return 0;
    }

    default int getConsumerBufferUsed() {
        return 0;
    }

    default int getConsumerBufferAvailable() {
        return 0;
    }

    default int getConsumerBufferBytesUsed() {
        return 0;
    }

    default int getConsumerBufferBytesMax() {
        return 0;
    }

    default int getConsumerBufferBytesAvailable() {
        return 0;
    }

    default void setConsumerBufferLimits(int consumerBufferUsed, int consumerBufferBytesUsed) {
    }

    default void setConsumerBufferLimitsConfig(boolean usePermits, int consumerBufferMax, int consumerBufferBytesMax) {
    }
}
