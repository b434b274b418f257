/*
 * Coordinates cluster-wide elastic scale operations whose current state is kept in ZooKeeper by an
 * ElasticCoordinatorState. On hosts eligible as leader, every change to that state is delivered to
 * processOperationInfo, and the host that wins the leader election creates and drives a single
 * ElasticOperator for the recorded operation. Leader promotion, state-change callbacks and
 * host-failure notices all run on one single-thread executor, which keeps them in order relative
 * to each other. Callers construct the coordinator, call start() to join the election and call
 * shutdown() to leave it and drain the executor. Package-private getters hand the shared
 * collaborators to the operators.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.base.Supplier;
import com.google_voltpatches.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.zk.LeaderElector;
import org.voltcore.zk.LeaderNoticeHandler;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.GaldeVo;
import org.galdevo.VoltZK;
import org.galdevo.iv2.Cartographer;
import org.galdevo.settings.ClusterSettings;

public class ElasticCoordinator implements LeaderNoticeHandler, ElasticService {

    private static final VoltLogger log = new VoltLogger("ELASTIC");

    private final HostMessenger m_messenger;
    private final LeaderElector m_leaderElector;
    private final ElasticCoordinatorState m_state;
    private final ZooKeeper m_zk;
    /**
     * Set by becomeLeader from the election callback and read on the executor thread and by
     * isLeader callers, hence volatile.
     */
    private volatile boolean m_isLeader = false;
    private final ClientInterface m_ci;
    private final SimpleClientResponseAdapter m_adapter ;
    private final BalancePartitionsStatistics m_balancePartitionsStats;
    private final Cartographer m_cartographer;
    private final Supplier<ClusterSettings> m_clusterSettings;
    private final String m_clSnapshotPath;
    private final int m_kfactor;
    /**
     * Replaced as a whole, never mutated, so a reader holding the list from
     * getBalancePartitionsListeners keeps a consistent snapshot without locking.
     */
    private volatile List<BalancePartitionsListener> m_balancePartitionListeners = ImmutableList.of();
    /**
     * Runs coordinator tasks one at a time; it is also handed to the state object, so ZooKeeper
     * change callbacks share this thread.
     */
    private final ExecutorService m_es = CoreUtils.getCachedSingleThreadExecutor("Elastic coordinator", 15000);
    /**
     * The operator for the operation in progress; null until this host is leader and a non-NONE
     * operation is recorded.
     */
    private ElasticOperator m_operator;

    public ElasticCoordinator(HostMessenger messenger, ClientInterface ci, Cartographer cartographer,
            BalancePartitionsStatistics stats, String clSnapshotPath, int kfactor,
            Supplier<ClusterSettings> clusterSettings, boolean eligibleAsLeader) {
        m_messenger = messenger;
        m_zk = messenger.getZK();
        m_ci = ci;
        m_balancePartitionsStats = stats;
        m_cartographer = cartographer;
        m_clusterSettings = clusterSettings;
        m_clSnapshotPath = clSnapshotPath;
        m_kfactor = kfactor;
        // Sharing m_es means state-change callbacks are serialized with becomeLeader and
        // hostsFailed tasks.
        m_state = new ElasticCoordinatorState(m_zk, m_es);
        m_adapter = new SimpleClientResponseAdapter(
                -9223372036854775805L,
                "ElasticCoordinatorAdaptor");
        // Bound so that responses addressed to this adapter reach it; operators obtain it through
        // getClientResponseAdapter.
        m_ci.bindAdapter(m_adapter, null);

        // The node is created before any callback or election is set up, so the reads and watches
        // that follow find it; if it already exists this is a no-op.
        m_state.initializeZooKeeperNode();

        // Hosts not eligible as leader neither watch state changes nor run for leader, and the
        // null elector makes start and shutdown skip the election.
        if (eligibleAsLeader) {
            // Registered for the base info class so that every info type is delivered.
            m_state.registerInfoChangeCallback(ElasticOperationInfo.class, this::processOperationInfo);
            m_leaderElector = new LeaderElector(m_zk, "/db/leaders/elastic_coordinator", "elastic_scale", null, this);
        } else {
            m_leaderElector = null;
        }
    }

    /**
     * Synchronized with the locked block in shutdown, so the election cannot be started once the
     * executor has been shut down.
     */
    @Override
    public synchronized void start() throws KeeperException, InterruptedException {
        // Ignore LeaderElector if shutdown has been called
        if (m_leaderElector != null && !m_es.isShutdown()) {
            m_leaderElector.start();
        }
    }

    @Override
    public void becomeLeader() {
        log.info("This node is promoted as the leader of elastic coordinators");
        m_isLeader = true;

        // Reads the current state instead of waiting for a change, so an operation already
        // recorded when leadership arrives is picked up at once; any failure crashes the local
        // node.
        m_es.submit(() -> {
            try {
                processOperationInfo(m_state.getOperationInfo());
            } catch (Exception e) {
                GaldeVo.crashLocalGaldeVo("Failed to transition to leader", true, e);
            }
        });
    }

    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        // Queued on the executor so the notice is ordered after pending state changes; ignored
        // when no operator exists.
        m_es.submit(() -> {
            if (m_operator != null) {
                m_operator.hostsFailed(failedHostIds);
            }
        });
    }

    @Override
    public void shutdown() {
        try {
            // Stopping the elector and the executor under the lock closes the race with start.
            synchronized (this) {
                if (m_leaderElector != null) {
                    m_leaderElector.shutdown();
                }
                m_es.shutdown();
            }

            // Waits outside the lock so queued tasks can finish without holding the monitor;
            // errors are only logged.
            m_es.awaitTermination(356, TimeUnit.DAYS);
        } catch (Exception e) {
            log.error("Failed to shutdown elastic coordinator", e);
        }
    }

    @Override
    public void updateConfig(CatalogContext context) {
        ElasticOperationUtils.updateSettings(context);
    }

    @Override
    public JSONObject getResumeMetadata() {
        try {
            ElasticOperationInfo info = m_state.getOperationInfo();
            if (info == null) {
                return null;
            }

            JSONObject metadata = new JSONObject();
            metadata.put(ElasticCoordinatorState.JSON_OPERATION, info.getOperation().name());
            metadata.put("operationMetadata", info.getResumeMetadata());
            return metadata;
        } catch (ElasticOperationStateException | JSONException e) {
            log.warn("Failed to retrieve elastic operation info", e);
            return null;
        }
    }

    @Override
    public boolean canRemovePartitions() throws KeeperException, InterruptedException {
        try {
            ElasticOperationInfo info = m_state.getOperationInfo();
            return info == null ? true : info.canRemovePartitions();
        } catch (ElasticOperationStateException e) {
            Throwable t = e.getCause();
            if (t instanceof KeeperException) {
                throw (KeeperException) t;
            } else if (t instanceof InterruptedException) {
                throw (InterruptedException) t;
            } else {
                log.warn("Failed to retrieve elastic operation info", e);
                return false;
            }
        }
    }

    @Override
    synchronized public void addBalancePartitionsListener(BalancePartitionsListener listener) {
        // Synchronized so that two concurrent adds cannot both copy the same old list and lose one
        // listener.
        m_balancePartitionListeners = ImmutableList.<BalancePartitionsListener>builder()
                .addAll(m_balancePartitionListeners)
                .add(listener)
                .build();

    }

    public List<BalancePartitionsListener> getBalancePartitionsListeners() {
        return m_balancePartitionListeners;
    }

    /**
     * Without metadata only a join can be resumed; otherwise the recorded operation's enum
     * constant rebuilds the info. For example, {"operation":"REMOVE","operationMetadata":{...}}
     * goes to Operation.REMOVE.resume, which calls ElasticRemoveNodeInfo.resume with that inner
     * object. Parse failures are logged and nothing is started.
     */
    public void resumeOperation(JSONObject metadata, int partitionCount) {
        ElasticCoordinatorState.Operation operation;
        ElasticOperationInfo info;

        if (metadata == null) {
            info = ElasticJoinNodeInfo.resume(partitionCount);
            operation = info == null ? ElasticCoordinatorState.Operation.NONE : ElasticCoordinatorState.Operation.JOIN;
        } else {
            try {
                operation = ElasticCoordinatorState.extractOperation(metadata);
                info = operation.resume(
                        partitionCount,
                        metadata.optJSONObject("operationMetadata"));
            } catch (ElasticOperationStateException | JSONException e) {
                log.error("Failed to resume elastic operation " + metadata + " partition count "
                        + partitionCount, e);
                return;
            }
        }

        try {
            // A null info means there is nothing left to resume; only a non-NONE operation is
            // worth a debug line.
            if (info == null) {
                if (operation != ElasticCoordinatorState.Operation.NONE) {
                    if (log.isDebugEnabled()) {
                        log.debug("Elastic operation " + operation + " already completed. partitionCount: " + partitionCount
                                + ", metadata: " + metadata);
                    }
                }
            } else if (startOperation(info)) {
                log.info("Resuming elastic operation " + operation + " with a partitionCount of " + partitionCount
                        + " and metadata " + metadata);
            } else if (log.isDebugEnabled()) {
                log.debug("Could not to restart elastic operation: " + operation
                        + ". Operation probably already restarted by another node");
            }
        } catch (ElasticOperationStateException | InterruptedException e) {
            log.error("Failed to resume elastic operation " + metadata + " partition count "
                    + partitionCount, e);
        }
    }

    public boolean startOperation(ElasticOperationInfo info) throws InterruptedException, ElasticOperationStateException {
        // A compare-and-set: the updater returns null unless the recorded operation is NONE, which
        // makes updateInfo return false without writing; version races are retried inside
        // updateInfo.
        return m_state.updateInfo(current -> current.getOperation() == ElasticCoordinatorState.Operation.NONE ? info : null);
    }

    public boolean updateOptions(boolean waitDisabledTargets, long shutdownDelay)
            throws InterruptedException, ElasticOperationStateException {
        // Applies only while a remove is recorded, because failOnWrongType is false and any other
        // info yields null and false. A negative shutdownDelay keeps the stored delay, so -1
        // leaves it unchanged while 30 stores 30.
        return m_state.updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<ElasticRemoveNodeInfo>(
                ElasticRemoveNodeInfo.class,
                false) {
            @Override
            ElasticRemoveNodeInfo updateInternal(ElasticRemoveNodeInfo info) {
                info.setWaitDisabledTargets(waitDisabledTargets);
                if (shutdownDelay >= 0) {
                    info.setShutdownDelay(shutdownDelay);
                }
                return info;
            }
        });
    }

    /**
     * Each call reads ZooKeeper; in the idle state the operation is NONE and its message is empty.
     */
    public String getOperationName() throws ElasticOperationStateException {
        return m_state.getOperationInfo().getOperation().getDescription();
    }

    public String getOperationStatus() throws ElasticOperationStateException {
        return m_state.getOperationInfo().getMessage();
    }

    public String getOperationStateName() throws ElasticOperationStateException {
        return m_state.getOperationInfo().getStateName();
    }

    public boolean resetFailedOperation() throws ElasticOperationStateException, InterruptedException {
        return m_state.resetFailedOperation();
    }

    public boolean isLeader() {
        return m_isLeader;
    }

    ExecutorService getExecutorService() {
        return m_es;
    }

    BalancePartitionsStatistics getBalancePartitionStats() {
        return m_balancePartitionsStats;
    }

    HostMessenger getMessenger() {
        return m_messenger;
    }

    Cartographer getCartographer() {
        return m_cartographer;
    }

    ClientInterface getClientInterface() {
        return m_ci;
    }

    SimpleClientResponseAdapter getClientResponseAdapter() {
        return m_adapter;
    }

    ClusterSettings getClusterSettings() {
        // Evaluated on every call, so operators see the current settings.
        return m_clusterSettings.get();
    }

    String getClSnapshotPath() {
        return m_clSnapshotPath;
    }

    int getKfactor() {
        return m_kfactor;
    }

    ElasticCoordinatorState getState() {
        return m_state;
    }

    ZooKeeper getZooKeeper() {
        // Asks the messenger for its handle instead of returning the one cached at construction.
        return m_messenger.getZK();
    }

    /**
     * Runs on the executor, from becomeLeader or from a state change. Without an operator, only
     * the leader creates one; the NONE info creates none, so nothing starts. With an operator, the
     * new info must be of the same operation type or the local node is crashed.
     */
    private void processOperationInfo(ElasticOperationInfo info) {
        if (m_operator == null) {
            if (m_isLeader) {
                m_operator = info.createOperator(this);
                if (m_operator != null) {
                    m_operator.start();
                }
            }
        } else {
            if (m_operator.getOperation() != info.getOperation()) {
                GaldeVo.crashLocalGaldeVo(
                        "Elastic operation type changed while an operation was on going. Expected operation "
                                + m_operator.getOperation() + " found " + info, true, null);
                return;
            }

            m_operator.handleOperationInfoChange(info);
        }
    }

    /**
     * The operator is dropped before the node is rewritten to NONE, so the change notification
     * that follows, once processed, takes the no-operator branch of processOperationInfo instead
     * of failing its type check.
     */
    void reset() {
        log.info("Resetting state to allow cluster to do new elastic scale operation");
        if (m_operator != null) {
            m_operator.reset();
            m_operator = null;
        }
        m_state.reset();
        clearAllBlockers();
    }

    void clearAllBlockers() {
        // Both blockers are removed so that cluster actions held back during the operation can run
        // again.
        VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/elastic_blocker", log);
        VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/elastic_migration_blocker", log);
    }
}
