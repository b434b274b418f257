/*
 * Holds the recorded state of an elastic join and turns it into JSON and back. toJsonInternal
 * writes the base fields, then the ready hosts, the topology if set, the two sink maps and the two
 * coordinator sets under fixed keys. fromJson reads the same keys and clears each collection
 * first, so the object ends up matching the JSON rather than merged with it. The getters hand out
 * the live collections, which callers such as ElasticJoinParticipant change in place inside an
 * updater. resume builds a fresh info from a partition count alone.
 */
package org.galdevo.elastic;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;
import org.galdevo.TheHashinator;

/**
 * Recorded state of an elastic join. The joining hosts fill in the ready hosts, their sink
 * HSIds and the coordinators that are initialized and finished; the leader fills in the goal
 * hashinator and the new topology.
 */
public class ElasticJoinNodeInfo extends AbstractElasticOperationInfo<ElasticJoinOperator.State> {

    /**
     * Keys shared by toJsonInternal and fromJson; because fromJson uses the opt readers, renaming
     * one makes older recorded state read back as empty collections instead of failing.
     */
    private static final String READY_HOSTS = "readyHosts";
    private static final String TOPOLOGY = "topology";
    private static final String SNAPSHOT_SINK_HSIDS = "snapshotSinkHSIds";
    private static final String LOWEST_SITE_SINK_HSIDS = "lowestSiteSinkHSIds";
    private static final String INITIALIZED_COORDINATOR_HSIDS = "initializedElasticCoordinatorHSIds";
    private static final String FINISHED_COORDINATOR_HSIDS = "finishedElasticCoordinatorHSIds";

    /**
     * Tree-based sets and maps drop duplicates and list their members in ascending order, so the
     * same contents always give the same JSON.
     */
    private final Set<Integer> m_readyHosts = new TreeSet<>();
    /**
     * Stays null until set; a null topology is left out of the JSON and reads back as null.
     */
    private JSONObject m_topology = null;
    /** Sink site HSId on a joining host to the partition it will hold */
    private final Map<Long, Long> m_snapshotSinkHSIds = new TreeMap<>();
    /** Joining host id to the HSId of its lowest site, which receives replicated tables */
    private final Map<Integer, Long> m_lowestSiteSinkHSIds = new TreeMap<>();
    private final Set<Long> m_initializedCoordinatorHSIds = new TreeSet<>();
    private final Set<Long> m_finishedCoordinatorHSIds = new TreeSet<>();

    /**
     * A join is resumed when the recovered partition count is more than the current hashinator
     * has: the data of the partitions already added is moved again to them.
     *
     * @return info to restart the migration with, or null if there is nothing to resume
     */
    public static ElasticJoinNodeInfo resume(int partitionCount) {
        // Example: the current hashinator has 4 partitions and the recovered count is 6, so an
        // info with a 6-partition hashinator and the resume flag is returned; a count of 4 or
        // less, or no current hashinator, gives null.
        TheHashinator current = TheHashinator.getCurrentHashinator();
        if (current == null || current.getPartitionCount() >= partitionCount) {
            return null;
        }
        ElasticJoinNodeInfo info = new ElasticJoinNodeInfo();
        info.setHashinatorConfig(new ElasticHashinator(partitionCount).getCookedBytes());
        info.setResumeMigration(true);
        return info;
    }

    public ElasticJoinNodeInfo() {
        // A new info is a join in the IDLE state with empty collections and no topology.
        super(ElasticCoordinatorState.Operation.JOIN, ElasticJoinOperator.State.IDLE);
    }

    ElasticJoinNodeInfo(JSONObject jsonObject) throws JSONException {
        this();
        // A null object yields the same default info as the no-argument constructor.
        if (jsonObject != null) {
            fromJson(jsonObject);
        }
    }

    @Override
    public ElasticJoinOperator createOperator(ElasticCoordinator coordinator) {
        return new ElasticJoinOperator(coordinator, this);
    }

    /** A join resumes from the partition count alone, so there is no metadata */
    @Override
    public JSONObject getResumeMetadata() {
        return null;
    }

    public Set<Integer> getReadyHosts() {
        return m_readyHosts;
    }

    public void addReadyHost(Integer hostId) {
        m_readyHosts.add(hostId);
    }

    public void removeReadyHost(Integer hostId) {
        m_readyHosts.remove(hostId);
    }

    public JSONObject getTopology() {
        return m_topology;
    }

    public void setTopology(JSONObject topology) {
        m_topology = topology;
    }

    /**
     * The live map, not a copy; ElasticJoinParticipant puts each sink site and its partition here
     * while updating the info.
     */
    public Map<Long, Long> getSnapshotSinkHSIds() {
        return m_snapshotSinkHSIds;
    }

    public Map<Integer, Long> getLowestSiteSinkHSIds() {
        return m_lowestSiteSinkHSIds;
    }

    public Set<Long> getInitializedElasticCoordinatorHSIds() {
        return m_initializedCoordinatorHSIds;
    }

    public Set<Long> getFinishedElasticCoordinatorHSIds() {
        return m_finishedCoordinatorHSIds;
    }

    @Override
    void toJsonInternal(JSONWriter jw) throws JSONException {
        super.toJsonInternal(jw);

        jw.key(READY_HOSTS).array();
        for (Integer hostId : m_readyHosts) {
            jw.value(hostId);
        }
        jw.endArray();
        if (m_topology != null) {
            jw.key(TOPOLOGY).value(m_topology);
        }
        // JSON object keys must be strings, so numeric keys are written in decimal and parsed back
        // with Long.valueOf or Integer.valueOf in fromJson.
        jw.key(SNAPSHOT_SINK_HSIDS).object();
        for (Map.Entry<Long, Long> e : m_snapshotSinkHSIds.entrySet()) {
            jw.key(e.getKey().toString()).value(e.getValue());
        }
        jw.endObject();
        jw.key(LOWEST_SITE_SINK_HSIDS).object();
        for (Map.Entry<Integer, Long> e : m_lowestSiteSinkHSIds.entrySet()) {
            jw.key(e.getKey().toString()).value(e.getValue());
        }
        jw.endObject();
        jw.key(INITIALIZED_COORDINATOR_HSIDS).array();
        for (Long hsId : m_initializedCoordinatorHSIds) {
            jw.value(hsId);
        }
        jw.endArray();
        jw.key(FINISHED_COORDINATOR_HSIDS).array();
        for (Long hsId : m_finishedCoordinatorHSIds) {
            jw.value(hsId);
        }
        jw.endArray();
    }

    @Override
    void fromJson(JSONObject jsObj) throws JSONException {
        super.fromJson(jsObj);

        // Each collection is cleared before reading, so calling fromJson on a used object replaces
        // its contents instead of adding to them.
        m_readyHosts.clear();
        JSONArray readyHosts = jsObj.optJSONArray(READY_HOSTS);
        // The null check sits in the loop condition, so a missing array leaves the set empty.
        for (int i = 0; readyHosts != null && i < readyHosts.length(); i++) {
            m_readyHosts.add(readyHosts.getInt(i));
        }
        m_topology = jsObj.optJSONObject(TOPOLOGY);
        m_snapshotSinkHSIds.clear();
        JSONObject sinks = jsObj.optJSONObject(SNAPSHOT_SINK_HSIDS);
        if (sinks != null) {
            for (Iterator<String> it = sinks.keys(); it.hasNext();) {
                String key = it.next();
                // A key that is not a decimal number throws NumberFormatException here, which is
                // not a JSONException.
                m_snapshotSinkHSIds.put(Long.valueOf(key), sinks.getLong(key));
            }
        }
        m_lowestSiteSinkHSIds.clear();
        JSONObject lowest = jsObj.optJSONObject(LOWEST_SITE_SINK_HSIDS);
        if (lowest != null) {
            for (Iterator<String> it = lowest.keys(); it.hasNext();) {
                String key = it.next();
                m_lowestSiteSinkHSIds.put(Integer.valueOf(key), lowest.getLong(key));
            }
        }
        readLongs(jsObj.optJSONArray(INITIALIZED_COORDINATOR_HSIDS), m_initializedCoordinatorHSIds);
        readLongs(jsObj.optJSONArray(FINISHED_COORDINATOR_HSIDS), m_finishedCoordinatorHSIds);
    }

    /**
     * Reader shared by the two coordinator sets: it clears the target, then adds each element; a
     * null array leaves the set empty.
     */
    private static void readLongs(JSONArray array, Set<Long> into) throws JSONException {
        into.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.getLong(i));
        }
    }
}
