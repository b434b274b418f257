package org.galdevo.dr2;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.pmsg.DRAgent;

/**
 * Small helpers of the replication code.
 */
public class DRUtils {

    /** The id that ties the trace events of one binary log sent from a producer to a consumer. */
    public static String binLogTraceID(byte producerClusterId, byte consumerClusterId, int partitionId, long sequenceNumber) {
        return "binlog:" + producerClusterId + ":" + consumerClusterId + ":" + partitionId + ":" + sequenceNumber;
    }

    /**
     * The DR address a host advertises, from its metadata in ZooKeeper: "drInterface" (else its
     * "hostname") and "drPort".
     */
    public static DRAgent.NodeInfo buildNodeInfo(String hostMetadata) {
        try {
            JSONObject obj = new JSONObject(hostMetadata);
            String host = obj.optString("drInterface", "");
            if (host.isEmpty()) {
                host = obj.getString("hostname");
            }
            return DRAgent.NodeInfo.newBuilder().setHostname(host).setDrport(obj.getInt("drPort")).build();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unreadable host metadata: " + hostMetadata, e);
        }
    }
}
