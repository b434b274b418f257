/* Stands in for the server core: the request of @BalancePartitions, the token ranges to move between partitions. */
package org.galdevo.sysprocs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;

public class BalancePartitionsRequest {
    /** App status of a response whose destination partition does not exist */
    public static final byte NO_DEST_PARTITION = 1;

    /** Hashes rangeStart to rangeEnd, both included, move from srcPartition to destPartition */
    public static class PartitionPair {
        public final int srcPartition;
        public final int destPartition;
        public final int rangeStart;
        public final int rangeEnd;

        public PartitionPair(int srcPartition, int destPartition, int rangeStart, int rangeEnd) {
            this.srcPartition = srcPartition;
            this.destPartition = destPartition;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }

    public final List<PartitionPair> partitionPairs;

    public BalancePartitionsRequest(PartitionPair... pairs) {
        partitionPairs = new ArrayList<>(Arrays.asList(pairs));
    }

    public String toJson() throws JSONException {
        JSONArray pairs = new JSONArray();
        for (PartitionPair p : partitionPairs) {
            pairs.put(new JSONObject().put("srcPartition", p.srcPartition).put("destPartition", p.destPartition)
                    .put("rangeStart", p.rangeStart).put("rangeEnd", p.rangeEnd));
        }
        return new JSONObject().put("partitionPairs", pairs).toString();
    }

    public static BalancePartitionsRequest fromJson(String json) throws JSONException {
        JSONArray pairs = new JSONObject(json).getJSONArray("partitionPairs");
        PartitionPair[] parsed = new PartitionPair[pairs.length()];
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject p = pairs.getJSONObject(i);
            parsed[i] = new PartitionPair(p.getInt("srcPartition"), p.getInt("destPartition"),
                    p.getInt("rangeStart"), p.getInt("rangeEnd"));
        }
        return new BalancePartitionsRequest(parsed);
    }
}
