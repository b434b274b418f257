/*
 * Stands in for the server core: the topology entry of a command log, with the partitions held by
 * the host and the last txn seen on each. Its payload is JSON.
 */
package org.galdevo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;

public class TopologyLogEntry extends LogEntryImpl {
    public final Set<Integer> localPartitions;
    public final Map<Integer, Long> maxLastSeenTxnByPartition;

    public TopologyLogEntry(long txnId, Set<Integer> partitions, Map<Integer, Long> lastSeenTxns) {
        super(LogEntryType.TOPOLOGY, txnId);
        localPartitions = new TreeSet<Integer>(partitions);
        maxLastSeenTxnByPartition = new TreeMap<Integer, Long>(lastSeenTxns);
    }

    public void updateLastSeenTxnByPartition(HashMap<Integer, Long> lastSeenTxns) {
        for (Map.Entry<Integer, Long> e : lastSeenTxns.entrySet()) {
            maxLastSeenTxnByPartition.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    @Override
    protected byte[] getPayload() throws IOException {
        try {
            JSONObject lastSeen = new JSONObject();
            for (Map.Entry<Integer, Long> e : maxLastSeenTxnByPartition.entrySet()) {
                lastSeen.put(e.getKey().toString(), e.getValue().longValue());
            }
            JSONObject json = new JSONObject();
            json.put("partitions", new JSONArray(localPartitions));
            json.put("lastSeenTxns", lastSeen);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static TopologyLogEntry fromJSON(long txnId, String text) throws IOException {
        try {
            JSONObject json = new JSONObject(text);
            Set<Integer> partitions = new TreeSet<Integer>();
            JSONArray arr = json.getJSONArray("partitions");
            for (int i = 0; i < arr.length(); i++) {
                partitions.add(arr.getInt(i));
            }
            Map<Integer, Long> lastSeen = new TreeMap<Integer, Long>();
            JSONObject seen = json.getJSONObject("lastSeenTxns");
            for (String key : seen.keySet()) {
                lastSeen.put(Integer.valueOf(key), seen.getLong(key));
            }
            return new TopologyLogEntry(txnId, partitions, lastSeen);
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("Bad command log topology: " + e.getMessage(), e);
        }
    }
}
