/* Stands in for the server core: the DR consumer trackers a snapshot digest records, as JSON:
 * {"<producerClusterId>": {"<producerPartitionId>": "<base64 site tracker>"}}. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;

import io.netty.buffer.Unpooled;

public class ExtensibleSnapshotDigestData {

    public static JSONObject serializeSiteConsumerDrIdTrackersToJSON(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers) throws JSONException {
        JSONObject clusters = new JSONObject();
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            JSONObject partitions = new JSONObject();
            for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> e : cluster.getValue().entrySet()) {
                ByteBuffer buf = ByteBuffer.allocate(e.getValue().getSerializedSize());
                e.getValue().serialize(buf);
                partitions.put(Integer.toString(e.getKey()), Base64.getEncoder().encodeToString(buf.array()));
            }
            clusters.put(Integer.toString(cluster.getKey()), partitions);
        }
        return clusters;
    }

    public static Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> buildConsumerSiteDrIdTrackersFromJSON(
            JSONObject clusters, boolean resetLastReceivedLogIds) throws JSONException {
        Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers = new HashMap<>();
        Iterator<String> clusterIds = clusters.keys();
        while (clusterIds.hasNext()) {
            String clusterId = clusterIds.next();
            JSONObject partitions = clusters.getJSONObject(clusterId);
            Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> clusterTrackers = new HashMap<>();
            Iterator<String> partitionIds = partitions.keys();
            while (partitionIds.hasNext()) {
                String partitionId = partitionIds.next();
                byte[] bytes = Base64.getDecoder().decode(partitions.getString(partitionId));
                DRConsumerDrIdTracker.DRSiteDrIdTracker tracker =
                        new DRConsumerDrIdTracker.DRSiteDrIdTracker(Unpooled.wrappedBuffer(bytes), false);
                if (resetLastReceivedLogIds) {
                    tracker = DRConsumerDrIdTracker.createSiteTracker(0L, tracker.getLastDrId(),
                            tracker.getLastSpUniqueId(), tracker.getLastMpUniqueId(), tracker.getProducerPartitionId());
                }
                clusterTrackers.put(Integer.parseInt(partitionId), tracker);
            }
            trackers.put(Integer.parseInt(clusterId), clusterTrackers);
        }
        return trackers;
    }
}
