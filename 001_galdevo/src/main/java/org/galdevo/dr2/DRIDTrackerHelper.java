/*
 * Lays out DR-id trackers and tracker filters as int-prefixed byte sequences. Each layout is sized
 * first and then written in the same set or map iteration order. Size and content therefore agree
 * only if the collections don't change between the two steps.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.galdevo.DRConsumerDrIdTracker;

/**
 * The byte forms of the DR-id trackers the consumer passes to the engine's tasks.
 */
public class DRIDTrackerHelper {

    /** Bytes of a tracker filter: [int clusterId][int count]{[int producerPartitionId]}. */
    public static int serializeTrackerFilterSize(int clusterId, Set<Integer> producerPartitionIds) {
        // The value of clusterId does not change the size; e.g. three partitions give 4 + 4 + 3 ×
        // 4 = 20 bytes.
        return Integer.BYTES * 2 + Integer.BYTES * producerPartitionIds.size();
    }

    public static void serializeTrackerFilter(ByteBuffer buf, int clusterId, Set<Integer> producerPartitionIds) {
        buf.putInt(clusterId);
        buf.putInt(producerPartitionIds.size());
        // Ids go out in the set's iteration order; the buffer needs the size above remaining, or
        // put throws BufferOverflowException.
        for (int pid : producerPartitionIds) {
            buf.putInt(pid);
        }
    }

    /**
     * Trackers per producer cluster and producer partition:
     * [int clusterCount]{[int clusterId][int trackerCount]{[int producerPartitionId][site tracker]}}.
     */
    public static byte[] clusterTrackersToBytes(Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers) {
        // The first pass sums the exact size: 4 for the cluster count, 8 per cluster, and 4 plus
        // the tracker's own size per partition; e.g. one cluster with two 30-byte trackers needs 4
        // + 8 + 2 × 34 = 80 bytes.
        int size = Integer.BYTES;
        for (Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> cluster : trackers.values()) {
            size += Integer.BYTES * 2;
            for (DRConsumerDrIdTracker.DRSiteDrIdTracker tracker : cluster.values()) {
                size += Integer.BYTES + tracker.getSerializedSize();
            }
        }
        // Allocated to exactly that size, so every tracker must write exactly getSerializedSize
        // bytes; an empty map yields 4 bytes holding a count of 0.
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putInt(trackers.size());
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            buf.putInt(cluster.getKey());
            buf.putInt(cluster.getValue().size());
            for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> e : cluster.getValue().entrySet()) {
                buf.putInt(e.getKey());
                e.getValue().serialize(buf);
            }
        }
        // array() returns the whole backing array, which holds exactly the written bytes because
        // the buffer was sized to fit them.
        return buf.array();
    }
}
