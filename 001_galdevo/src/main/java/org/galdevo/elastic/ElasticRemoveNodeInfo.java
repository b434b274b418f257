/*
 * Holds the settings and progress of an elastic remove operation, saving them to JSON and
 * rebuilding them when a removal is resumed. The static resume methods build a hashinator for the
 * goal partition count and mark the migration as resumed, reading back the keys that
 * getResumeMetadata writes. fromJson and toJsonInternal extend the base serialization with three
 * extra fields. createOperator hands this object to an ElasticRemoveOperator.
 */
package org.galdevo.elastic;

import java.util.stream.Collectors;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;

public class ElasticRemoveNodeInfo extends AbstractElasticOperationInfo<ElasticRemoveOperator.State>  {

    private static final String JSON_GOAL_PARTITION_COUNT = "goalPartitionCount";
    private static final String WAIT_DISABLED_TARGETS = "waitDisabledTargets";
    private static final String TEST_FAIL = "testFail";
    private static final String SHUTDOWN_DELAY = "shutdownDelay";

    /**
     * The initial values match the defaults fromJson uses for absent keys, so a fresh object and
     * one read from JSON without these keys agree.
     */
    private boolean m_waitDisabledTargets = true;
    private boolean m_testFail = false;
    private long m_shutdownDelay = -1;

    /**
     * Returns null when the counts already match, meaning nothing is left to migrate; for example,
     * current 8 and goal 6 gives an info whose hashinator is built for 6 partitions.
     */
    public static ElasticRemoveNodeInfo resume(int currentPartitionCount, int goalPartitionCount,
            boolean waitForDisabledTargets, long shutdownDelay) {
        if (goalPartitionCount != currentPartitionCount) {
            ElasticRemoveNodeInfo info = new ElasticRemoveNodeInfo();
            info.setWaitDisabledTargets(waitForDisabledTargets);
            info.setShutdownDelay(shutdownDelay);
            info.setHashinatorConfig(new ElasticHashinator(goalPartitionCount).getCookedBytes());
            info.setResumeMigration(true);
            return info;
        }
        return null;
    }

    /**
     * Strict getters are used here, so a missing key throws JSONException rather than falling back
     * to a default.
     */
    static ElasticRemoveNodeInfo resume(JSONObject metadata, int partitionCount) throws JSONException {
        int goalPartitionCount = metadata.getInt(JSON_GOAL_PARTITION_COUNT);
        return resume(partitionCount, goalPartitionCount,
                metadata.getBoolean(WAIT_DISABLED_TARGETS),
                metadata.getLong(SHUTDOWN_DELAY));
    }

    public ElasticRemoveNodeInfo() {
        super(ElasticCoordinatorState.Operation.REMOVE, ElasticRemoveOperator.State.IDLE);
    }

    public void setWaitDisabledTargets(boolean waitForDisabledTargets) {
        m_waitDisabledTargets = waitForDisabledTargets;
    }

    public void setTestFail(boolean testFail) {
        m_testFail = testFail;
    }

    public void setShutdownDelay(long shutdownDelay) {
        m_shutdownDelay = shutdownDelay;
    }

    /**
     * A null object keeps the defaults set by the no-arg constructor.
     */
    ElasticRemoveNodeInfo(JSONObject jsonObject) throws JSONException{
        this();
        if (jsonObject != null) {
            fromJson(jsonObject);
        }
    }

    @Override
    public ElasticRemoveOperator createOperator(ElasticCoordinator coordinator) {
        return new ElasticRemoveOperator(coordinator, this);
    }

    @Override
    public JSONObject getResumeMetadata() throws JSONException {
        // The goal count is the number of distinct values in the token map; for example, values 0,
        // 1, 0 and 2 give 3.
        return new JSONObject()
                .put(JSON_GOAL_PARTITION_COUNT, getHashinator().getTokens().values().stream().collect(Collectors.toSet()).size())
                .put(WAIT_DISABLED_TARGETS, m_waitDisabledTargets)
                .put(SHUTDOWN_DELAY, m_shutdownDelay);
    }

    @Override
    public ElasticOperationInfo resetFailedOperation() {
        // Only a FAILED operation can be reset, and any other state returns null; the same object
        // is reused with testFail cleared and its state moved to CLEANUP.
        if (getState() != ElasticRemoveOperator.State.FAILED) return null;

        setTestFail(false);
        setState(ElasticRemoveOperator.State.CLEANUP);
        setMessage(ElasticRemoveOperator.State.CLEANUP.getDescription());
        return this;
    }

    @Override
    public boolean canRemovePartitions() {
        return getState().canRemovePartitions();
    }

    public boolean waitDisabledTargets() {
        return m_waitDisabledTargets;
    }

    public boolean testFail() {
        return m_testFail;
    }

    public long shutdownDelay() {
        return m_shutdownDelay;
    }

    @Override
    void fromJson(JSONObject jsObj) throws JSONException {
        super.fromJson(jsObj);

        // Missing keys fall back to the field initializers' defaults, so older JSON without these
        // fields still loads.
        m_waitDisabledTargets = jsObj.optBoolean(WAIT_DISABLED_TARGETS, /*default*/true);
        m_testFail = jsObj.optBoolean(TEST_FAIL, /*default*/false);
        m_shutdownDelay = jsObj.optLong(SHUTDOWN_DELAY, /*default*/-1);
    }

    @Override
    void toJsonInternal(JSONWriter jw) throws JSONException {
        super.toJsonInternal(jw);

        // These keys must match the ones fromJson reads.
        jw.key(WAIT_DISABLED_TARGETS).value(m_waitDisabledTargets);
        jw.key(TEST_FAIL).value(m_testFail);
        jw.key(SHUTDOWN_DELAY).value(m_shutdownDelay);
    }
}
