/*
 * Drives the leader side of an elastic cluster expansion as a state machine over a shared,
 * ZooKeeper-backed info record. Joining hosts report into that record. handleOperationInfoChange
 * advances from IDLE to INITIALIZE (or straight to MIGRATE when resuming) once kfactor + 1 hosts
 * are ready, then to SNAPSHOT and DREVENT as the hosts initialize and finish streaming.
 * handleStateTransitioned performs the work of each state: extending the topology and goal
 * hashinator, streaming a snapshot, emitting the DR add event, building the index and migrating
 * data. A children watcher and hostsFailed drop failed joiners or abort the join, and a successful
 * migration writes the extended topology to ZooKeeper before resetting.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.ArrayListMultimap;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.Pair;
import org.voltcore.zk.CoreZK;
import org.voltcore.zk.ZKUtil;
import org.galdevo.AbstractTopology;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotFormat;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.GaldeVo;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Database;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.messaging.EnableTasksOnPartitionsMessage;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.sysprocs.saverestore.StreamSnapshotRequestConfig;
import org.galdevo.utils.TopologyZKUtils;

/**
 * The type parameters bind the generic operator to ElasticJoinNodeInfo records and to the State
 * enum below, and the constructor passes Operation.JOIN to the base.
 */
class ElasticJoinOperator extends AbstractElasticOperator<ElasticJoinNodeInfo, ElasticJoinOperator.State> {

    /** Enum describing the states of the elastic join process */
    enum State {
        /**
         * The numeric values order the states: initialize compares them with >= to decide how much
         * saved progress to restore, so IDLE at -1 restores nothing and each later state restores
         * everything its predecessors would.
         */
        IDLE(-1, "IDLE"),
        INITIALIZE(0, "Initializing new node(s) for cluster expansion"),
        SNAPSHOT(1, "Transferring database schema and data to new node(s)"),
        DREVENT(2, "Adding new node(s) to DR configuration"),
        INDEX(3, "Planning data migration"),
        MIGRATE(4, "Migrating data from partitions");

        private final String m_description;
        public String getDescription() {
            return m_description == null ? name() : m_description;
        }

        State(int newValue, String description) {
            value = newValue;
            m_description = description;
        }

        public int getValue() { return value; }
        private final int value;
    }

    /** The published topology */
    private volatile AbstractTopology m_topo = null;
    /** A ZK version for the topology matching at the time it is copied from ZK */
    private int m_topoVersion = -1;
    /** Messenger used to reach the other hosts */
    private HostMessenger m_messenger = null;
    /** A list of new partitions being created in this elastic join process */
    private List<Integer> m_partitionsToAdd = null;
    /** Collection of joining host IDs */
    private Collection<Integer> m_joiningHosts = new HashSet<>();

    /** Response adapter and client interface for SystemProcedure interactions */
    private final SimpleClientResponseAdapter m_adapter;
    private final ClientInterface m_ci;

    /**
     * Sink mailbox ids reported by the joining hosts and handed to DataMigrationSnapshotPlanner;
     * checkNodeInitialized sets both maps, and initialize restores only the first one for saved
     * states at SNAPSHOT or later.
     */
    private Map<Long, Long> m_snapshotSinkHSIds;
    private Map<Integer, Long> m_lowestSiteSinkHSIds;

    private final Cartographer m_cartographer;
    private final String m_clSnapshotPath;
    /**
     * kfactor + 1, the exact number of hosts that must be ready, initialized or finished before
     * the join advances; for example, kfactor 1 requires two.
     */
    private final int m_expectedHostCount;

    private final ElasticCoordinatorState m_coordinatorState;
    /**
     * Re-armed on every event it handles, so the leader keeps seeing changes to the joining hosts'
     * child nodes.
     */
    private final ZKUtil.CancellableWatcher m_childrenWatcher;
    private final ZooKeeper m_zk;

    public ElasticJoinOperator(ElasticCoordinator coordinator, ElasticJoinNodeInfo info) {
        super(ElasticCoordinatorState.Operation.JOIN, coordinator, info);

        m_messenger = coordinator.getMessenger();
        m_cartographer = coordinator.getCartographer();
        m_clSnapshotPath = coordinator.getClSnapshotPath();
        m_adapter = coordinator.getClientResponseAdapter();
        m_ci = coordinator.getClientInterface();
        m_expectedHostCount = coordinator.getKfactor() + 1;
        m_zk = m_coordinator.getZooKeeper();
        m_coordinatorState = coordinator.getState();
        m_childrenWatcher = new ZKUtil.CancellableWatcher(m_coordinator.getExecutorService()) {
            @Override
            public void pProcess(final WatchedEvent event) {
                // Only the leader reacts, and the work is resubmitted to the executor. getChildren
                // passes the same watcher, so the next change is seen as well. An empty child list
                // resets the coordinator, and NONODE is ignored because the watched node no longer
                // exists.
                if (m_coordinator.isLeader()) {
                    m_coordinator.getExecutorService().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<String> children = m_zk.getChildren(event.getPath(), m_childrenWatcher);
                                if (children.isEmpty()) {
                                    m_coordinator.reset();
                                } else {
                                    handleReadyHostsChanged(children);
                                }
                            } catch (KeeperException e) {
                                if (e.code() != KeeperException.Code.NONODE) {
                                    log.error("Failed to get the children of ZK join node", e);
                                }
                            } catch (Exception e) {
                                log.error("Error setting up new children watch on the elastic join ZK node", e);
                            }
                        }
                    });
                }
            }
        };

        // Runs after every field is assigned, because it fills m_joiningHosts, the sink ids and
        // m_topo from the saved info when the operation resumes in a later state.
        initialize(info);
    }

    /**
     * Starts or resumes the elastic join process. Based on the persisted state,
     * the work continues from partition initialization, snapshot, DR Elastic Add
     * event generation, index building or data migration.
     */
    @Override
    public void start() {
        List<String> children;
        try {
             // Reads the current joining-host children and registers the watcher in the same call,
             // so later changes reach handleReadyHostsChanged.
             children = m_coordinatorState.getChildren(m_childrenWatcher);
        } catch (KeeperException e) {
            GaldeVo.crashLocalGaldeVo("Failed to create joining node to ZooKeeper", true, e);
            return;
        } catch (InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Interrupted during join", true, e);
            return;
        }

        // All other nodes failed.
        if (checkAndAbortJoin()) {
            return;
        }

        // Only IDLE and MIGRATE get past the check above, because checkAndAbortJoin aborts every
        // other saved state; a half-finished INITIALIZE, SNAPSHOT, DREVENT or INDEX join is
        // rejected rather than resumed.
        State state = getState();
        // The blocker is ephemeral and tied to this ZooKeeper session, so it is created here for
        // the resumed migration before handleStateTransitioned starts it.
        if (state == State.MIGRATE) {
            // create an ephemeral flag to indicate a join is in progress
            VoltZK.createActionBlocker(m_zk, "/db/action_blockers/elastic_blocker", CreateMode.EPHEMERAL, log, "elastic join");
            log.info("Resuming data migration");
        }

        // Can only turn false for MIGRATE, where it carries the result of the DR consumer restart.
        boolean drStatus = true;
        // If we've already persisted our state, jump to the right place
        if (state != State.IDLE) {
            drStatus = handleStateTransitioned(state);
        }
        // If we haven't persisted the targeted addition, but it still exists, use the latest
        else if (!children.isEmpty()) {
            try {
                // With no saved state, ready hosts whose child nodes are already gone are pruned;
                // a failure here is only logged.
                handleReadyHostsChanged(children);
            } catch (Exception e) {
                log.error("Failed to handle ready hosts", e);
            }
        }

        // Only a failed DR consumer restart during MIGRATE releases the blocker here.
        if (!drStatus && state == State.MIGRATE) {
            // Reset was unsuccessful, clear resources and fail.
            log.warn("DR consumer reset failed in data migration.");
            VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/elastic_blocker", log);
        }
    }

    /**
     * Child names are host ids. Each ready host in the saved info with no matching child counts as
     * failed and is removed from both the saved ready set and m_joiningHosts. For example, ready
     * {5, 6} with children ["5"] removes host 6. A non-numeric child name makes parseInt throw
     * NumberFormatException.
     */
    private void handleReadyHostsChanged(final List<String> children)
            throws KeeperException, InterruptedException, JSONException, ElasticOperationStateException {
        m_coordinatorState.updateInfo(new ElasticJoinNodeInfoUpdater() {
            @Override
            ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                HashSet<Integer> hosts = Sets.newHashSet(info.getReadyHosts());
                for (final String child : children) {
                    hosts.remove(Integer.parseInt(child));
                }
                if (!hosts.isEmpty()) {
                    // Hosts that are ready but no longer present in ZK have failed
                    for (Integer deadHost : hosts) {
                        log.info("Removing failed joining host " + deadHost);
                        info.removeReadyHost(deadHost);
                        m_joiningHosts.remove(deadHost);
                    }
                }
                return info;
            }
        });
    }

    /**
     * Restarts the DR consumers before data migration.
     */
    private boolean preMigrationWork() {
        // Reset the DR consumers before we start moving data or modifying mailboxes.
        return restartDrConsumers();
    }

    /**
     * Cluster settings get the enlarged host count from the topology built in activateJoin before
     * the base index build runs, so m_topo must already be set when INDEX is handled.
     */
    @Override
    void buildIndex(State nextState) {
        // Do this here because we need the topology.
        updateHostCountInClusterSettings(m_topo.getHostCount());
        super.buildIndex(nextState);
    }

    /**
     * Once migration has been completed, deal with the results.
     */
    private void handleMigrationResult(ListenableFuture<Boolean> result) {
        // A cancelled migration returns without resetting the coordinator. A completed one resets
        // it whether or not it succeeded, and only success writes the topology.
        if (result.isCancelled()) {
            return;
        }
        try {
            boolean success = Uninterruptibles.getUninterruptibly(result);
            if (success) {
                // Builds text such as "joining host(s) [h1, h2]" from the hostnames, or "all
                // hosts" when the joining set is empty.
                StringBuilder sb = new StringBuilder();
                if (!m_joiningHosts.isEmpty()) {
                    for (int hostId : m_joiningHosts) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(m_messenger.getHostnameForHostID(hostId));
                    }
                    sb.insert(0, "joining host(s) [");
                    sb.append("]");
                } else {
                    sb.append("all hosts");
                }
                log.info(String.format("Data migration completed to %s", sb.toString()));

                // Publish the new topology to ZK
                writeNewTopoToZK();
            }

            // clean up after ourselves to leave the mailbox in a state where we can do this again.
            m_coordinator.reset();
        } catch (ExecutionException e) {
            // A migration that ends in an execution failure crashes this node; it is not retried.
            GaldeVo.crashLocalGaldeVo("Failed to migrate data during elastic join", true, e);
        }
    }

    /** Update the new topology to ZK. */
    private void writeNewTopoToZK() {
        if (m_topo == null) {
            return;
        }
        try {
            // The write is conditioned on the version captured when activateJoin read the
            // topology, so a topology changed in between fails with BadVersionException, which is
            // reported as a concurrent join.
            TopologyZKUtils.updateTopologyToZK(m_zk, m_topo, m_topoVersion);
            if (log.isDebugEnabled()) {
                log.debug("Updated topology in ZK: " + getTopologyAsJson().toString(2));
            }
        } catch (KeeperException.BadVersionException e) {
            GaldeVo.crashLocalGaldeVo("Concurrent join of nodes is not supported", false, null);
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to write new topology to ZooKeeper", true, e);
        }
    }

    /**
     * Notify joining nodes the info they need to proceed with the operation:
     * the goal hashinator configuration and the new topology.
     */
    private void notifyPartitionAssignmentAndSnapshotNonce() {
        try {
            m_coordinatorState.updateInfo(new ElasticJoinNodeInfoUpdater() {
                @Override
                ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                    // Joining hosts read the goal hashinator bytes and the topology JSON from the
                    // shared info record; this needs activateJoin to have set m_topo and the goal
                    // hashinator first.
                    info.setHashinatorConfig(getGoalHashinator().getCookedBytes());
                    info.setTopology(getTopologyAsJson());
                    return info;
                }
            });
            if (log.isDebugEnabled()) {
                log.debug("Elastic coordinator leader notified partition assignment: " + m_partitionsToAdd);
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to notify partition assignment", true, e);
        }
    }

    /**
     * Converts m_topo to JSON for logging and for the shared info; a conversion error crashes the
     * node.
     */
    private JSONObject getTopologyAsJson() {
        try {
            return m_topo.topologyToJSON();
        } catch (JSONException e) {
            GaldeVo.crashLocalGaldeVo("Failed to convert topology to JSON", true, e);
        }
        // Reached only if crashLocalGaldeVo returns; callers then receive null.
        return null;
    }

    /**
     * Delay between pings while the join is in INITIALIZE.
     */
    private static final long PING_INTERVAL_MS = 200;
    private void schedulePingWork() {
        GaldeVo.instance().scheduleWork(m_pingWork, PING_INTERVAL_MS, -1, TimeUnit.MILLISECONDS);
    }

    /**
     * Reschedules itself: each run pings and schedules the next run only while the state is still
     * INITIALIZE, so the loop stops once any other state is set.
     */
    private final Runnable m_pingWork = () -> {
        if (getState() == State.INITIALIZE) {
            pingPartitions(false);
            schedulePingWork();
        }
    };

    private void pingPartitions(boolean enableScoreboard) {
        // Tell all partitions to start reporting their rtid, if enabled.
        StoredProcedureInvocation invocation = new StoredProcedureInvocation();
        invocation.setProcName("@PingPartitions");
        // Sends @PingPartitions as a multi-partition transaction through the MP initiator with a
        // one-byte flag: 0 during initializing pings, and 1 from preSnapshot to enable the
        // scoreboard. The response goes to NULL_CALLBACK, so neither its results nor its failures
        // are examined here.
        invocation.setParams(enableScoreboard ? (byte) 1 : (byte) 0);
        invocation.setClientHandle(m_adapter.registerCallback(SimpleClientResponseAdapter.NULL_CALLBACK));

        m_ci.createTransaction(m_adapter.connectionId(),
                invocation,
                false,
                false,
                false,
                MpInitiator.MP_INIT_PID,
                0,
                System.currentTimeMillis());
    }

    /**
     * Perform the work needed for the given state.
     * @param prevState  state to handle
     * @return true if no extra work is performed in this method or it performed successfully;
     *         otherwise false
     */
    @Override
    boolean handleStateTransitioned(State prevState) {
        // Despite the parameter name, the work done is for the state passed in; only MIGRATE can
        // make the result false, through the DR restart.
        boolean status = true;

        switch (prevState) {
        case IDLE:
            return status;
        case INITIALIZE:
            activateJoin();
            break;
        case SNAPSHOT:
            // Scoreboard reporting is switched on before the stream snapshot is requested.
            preSnapshot();
            startSnapshot();
            break;
        case DREVENT:
            // generateElasticChangeEvent sets INDEX itself, and INDEX then passes MIGRATE to
            // buildIndex as the next state.
            generateElasticChangeEvent();
            break;
        case INDEX:
            buildIndex(State.MIGRATE);
            break;
        case MIGRATE:
            status = preMigrationWork();
            // migrateData is started even when the DR restart failed; the returned false lets
            // start release the blocker.
            migrateData(this::handleMigrationResult);
            break;
        default:
            break;
        }
        return status;
    }

    private void activateJoin() {
        // Propose the elastic target ASAP.
        try {
            // A partition cleanup in progress aborts before the blocker is created;
            // checkAndAbortJoin rejects the join whenever the state is neither IDLE nor MIGRATE.
            if (CoreZK.isPartitionCleanupInProgress(m_zk)) {
                // Abort immediately
                checkAndAbortJoin();
                return;
            }
            // A non-null return is an error message, and the join is then rejected with that text.
            String blockerError = VoltZK.createActionBlocker(m_zk, "/db/action_blockers/elastic_blocker",
                    CreateMode.EPHEMERAL, log, "elastic join");
            if (blockerError != null) {
                abortBlockedJoin(blockerError);
                return;
            }
            Stat stat = new Stat();
            // The stat version is kept so that writeNewTopoToZK later overwrites exactly this
            // version of the topology.
            m_topo = TopologyZKUtils.readTopologyFromZK(m_zk, stat);
            if (log.isDebugEnabled()) {
                log.debug("Topology before joining:" + getTopologyAsJson().toString());
            }
            m_topoVersion = stat.getVersion();

            Map<Integer, HostMessenger.HostInfo> hostInfoMap = m_messenger.getHostInfoMapFromZK();
            // Retain only nodes that are joining and remove others
            hostInfoMap.keySet().retainAll(m_joiningHosts);
            // Add new hosts to topology
            Pair<AbstractTopology, ImmutableList<Integer>> addHostsResult =
                    AbstractTopology.mutateAddNewHosts(m_topo, hostInfoMap);
            m_topo = addHostsResult.getFirst();
            if (log.isDebugEnabled()) {
                log.debug("Original topology: " + getTopologyAsJson().toString(4));
            }

            // Log details info and notify the partition assignment
            m_partitionsToAdd = addHostsResult.getSecond();
            log.info("Start joining host with new partitions to add " + m_partitionsToAdd);
            // The goal hashinator spans every partition of the extended topology, old and new.
            setGoalHashinator(new ElasticHashinator(m_topo.getPartitionCount()));

            if (log.isDebugEnabled()) {
                // Debug-only maps between joining hosts and their partitions, in both directions;
                // hosts already in the cluster are skipped.
                Multimap<Integer, Integer> partitionToHosts = ArrayListMultimap.create();
                Multimap<Integer, Integer> hostToPartitions = ArrayListMultimap.create();
                for (AbstractTopology.Host host : m_topo.hostsById.values()) {
                    if (!m_joiningHosts.contains(host.id)) {
                        continue;
                    }
                    for (AbstractTopology.Partition partition : host.getPartitions()) {
                        hostToPartitions.put(host.id, partition.id);
                        partitionToHosts.put(partition.id, host.id);
                    }
                }
                log.debug("New partitions to hosts: " + partitionToHosts.toString());
                log.debug("New hosts to partitions: " + hostToPartitions.toString());
                log.debug("Topology with new partitions: " + getTopologyAsJson().toString());
            }
            // Any exception from this point back to the ZooKeeper reads above is caught below and
            // aborts the join.
            notifyPartitionAssignmentAndSnapshotNonce();
            // Start pinging partitions for their TXN id. Use this as water mark.
            schedulePingWork();
        } catch (Exception e) {
            log.error("Failed to activate elastic join. Aborting", e);
            checkAndAbortJoin();
        }
    }

    /**
     * Handles host failure notifications
     */
    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        // Only failures of hosts outside the joining set abort here, and checkAndAbortJoin is
        // called once for each such host; a failed joining host is not handled by this method.
        for (Integer failedHostId : failedHostIds) {
            if (!m_joiningHosts.contains(failedHostId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Non joining host failed: " + failedHostIds);
                }
                // If any of the survivors fail, we need to drop the join operation
                checkAndAbortJoin();
            }
        }
    }

    @Override
    void setState(State newState) {
        // The description of each state becomes the status text passed to the base setState.
        setState(newState, newState.getDescription());
    }

    /** Proposes to abort the join operation and terminate this node */
    @Override
    void errorOccurred() {
        checkAndAbortJoin();
    }

    private boolean checkAndAbortJoin() {
        State fstate = getState();
        // Aborts only in INITIALIZE, SNAPSHOT, DREVENT or INDEX: the joining hosts get a poison
        // pill, the host count in cluster settings is restored, the coordinator is reset and true
        // is returned. In IDLE or MIGRATE nothing happens and false is returned, so a started
        // migration is not rolled back here.
        if (State.IDLE != fstate && State.MIGRATE != fstate) {
            log.error("Cluster is in the process of resolving node failures, terminating the join in progress. Please retry.");
            m_messenger.sendPoisonPill(m_joiningHosts,
                    "Elastic join request rejected."
                    + " Either another join is in progress or the cluster is still rebalancing partitions after command log recovery."
                    + " It's also possible that the join failed and was rolled back"
                    + " by killing this new node. Please retry later.", 2);
            restoreSettings();
            m_coordinator.reset();
            return true;
        }
        return false;
    }

    /**
     * Same teardown as checkAndAbortJoin, but unconditional, and it forwards the blocker error
     * text to the joining hosts.
     */
    private void abortBlockedJoin(String errMsg) {
        log.error(errMsg);
        m_messenger.sendPoisonPill(m_joiningHosts, "Elastic join request rejected. " + errMsg, 2);
        restoreSettings();
        m_coordinator.reset();
    }

    private void generateElasticChangeEvent() {
        // Generate the elastic add event for the first new partition.
        generateElasticChangeEvent(m_partitionsToAdd.get(0), getNewPartitionCount());
        setState(State.INDEX);
    }

    /**
     * Perform work necessary before starting the snapshot
     */
    private void preSnapshot() {
        pingPartitions(true); // set_scoreboard to true
    }

    private void startSnapshot() {

        // The partition-to-host map for the planner is derived from the cartographer and the
        // joining hosts.
        Map<Integer, Integer> remoteDataHosts = ElasticOperationUtils.calculateRemoteHosts(m_cartographer,
                m_joiningHosts);

        try {
            // A false return, meaning no request could be built, and any exception are both fatal.
            // A placed request completes later through m_snapshotResponseHandler.
            if (!requestSnapshot(getSnapshotNonce(), m_clSnapshotPath, remoteDataHosts,
                    GaldeVo.instance().getCatalogContext().database, m_snapshotResponseHandler)) {
                GaldeVo.crashLocalGaldeVo("Failed to request snapshot to transfer replicated table data", false, null);
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to request snapshot to transfer replicated table data", true, e);
        }
    }

    /**
     * Generate snapshot request and call for required resources
     * @return  false if invalid snapshot request is generated; true if snapshot request is successfully placed
     */
    private boolean requestSnapshot(String nonce, String clSnapshotPath,
            Map<Integer, Integer> partitionDataHosts, final Database catalog,
            final SnapshotUtil.SnapshotResponseHandler handler) throws InterruptedException {

        // The boolean passed to the planner is clSnapshotPath != null, evaluated before a null
        // path is replaced with an empty string below.
        StreamSnapshotRequestConfig config = DataMigrationSnapshotPlanner.planForPartitions(
                partitionDataHosts, m_snapshotSinkHSIds, m_lowestSiteSinkHSIds, clSnapshotPath != null,
                catalog, m_cartographer, getNewPartitionCount());

        String jsData = SnapshotUtil.makeSnapshotRequest(config);
        if (jsData != null) {
            if (log.isDebugEnabled()) {
                // Pretty printing is best effort: if the request does not parse as JSON, the raw
                // string is logged.
                String wannaBePretty = jsData;
                try {
                    JSONObject prettier = new JSONObject(jsData);
                    wannaBePretty = prettier.toString(4);
                } catch (JSONException whocares) {
                }
                log.debug("Data migration snapshot request: " + wannaBePretty);
            }

            SnapshotPathType stype = SnapshotPathType.SNAP_CL;
            // Place the request.
            if (clSnapshotPath == null) {
                clSnapshotPath = "";
            }

            // Placed as a STREAM-format snapshot of type SNAP_CL under the given nonce; the
            // outcome arrives at the handler, so true here only means the request was placed.
            SnapshotUtil.requestSnapshot(0l, clSnapshotPath, nonce, false, SnapshotFormat.STREAM,
                    stype, jsData, handler, true);
        } else {
            log.fatal("Failed to generate data migration snapshot request");
            return false;
        }

        return true;
    }

    @Override
    public void reset() {
        // Clears per-join state so a later join starts fresh, and cancels the watcher so stale
        // child events no longer reach handleReadyHostsChanged. m_partitionsToAdd is not cleared;
        // the next activateJoin overwrites it.
        super.reset();
        m_topo = null;
        m_topoVersion = -1;
        m_snapshotSinkHSIds = null;
        m_lowestSiteSinkHSIds = null;
        m_joiningHosts.clear();
        m_childrenWatcher.cancel();
    }

    private void initialize(ElasticJoinNodeInfo info) {
        // Restoration is cumulative by state value. For example, a saved DREVENT (2) passes the
        // INITIALIZE and SNAPSHOT checks, restores the joining hosts, sink ids and topology, and
        // logs the DR message. INDEX (3) logs the same message, MIGRATE (4) logs the migrating
        // one, and IDLE (-1) restores nothing.
        int stateValue = getState().getValue();
        assert(info != null);

        Set<Integer> readyHosts = info.getReadyHosts();
        String message = null;
        if (stateValue >= State.INITIALIZE.getValue()) {
            m_joiningHosts.clear();
            m_joiningHosts.addAll(readyHosts);
            message = "Detected initializing join state";
        }

        if (stateValue >= State.SNAPSHOT.getValue()) {
            // Only this sink map is restored; m_lowestSiteSinkHSIds stays null until
            // checkNodeInitialized sets it.
            m_snapshotSinkHSIds = info.getSnapshotSinkHSIds();
            // The topology published at INITIALIZE, which writeNewTopoToZK writes after a resumed migration
            if (info.getTopology() != null) {
                try {
                    m_topo = AbstractTopology.topologyFromJSON(info.getTopology());
                } catch (JSONException e) {
                    GaldeVo.crashLocalGaldeVo("Failed to restore the topology of the join", true, e);
                }
            }
            message = "Detected snapshotting join state";
        }

        if (stateValue >= State.MIGRATE.getValue()) {
            message = "Detected migrating join state";
        } else if (stateValue >= State.DREVENT.getValue()) {
            message = "Detected DR Elastic Add Event state";
        }

        if (message != null) {
            log.info(message);
        }
    }

    @Override
    public void handleOperationInfoChange(ElasticJoinNodeInfo info) {
        // Only the three states that wait on the joining hosts react to info changes; the later
        // states advance through their own work.
        State state = info.getState();
        switch (state) {
        case IDLE:
            checkParticipantsReady(info);
            break;
        case INITIALIZE:
            checkNodeInitialized(info);
            break;
        case SNAPSHOT:
            checkParticipantsFinished(info);
            break;
        default:
            break;
        }
    }

    private void checkParticipantsReady(ElasticJoinNodeInfo info) {
        Set<Integer> readyHosts = info.getReadyHosts();
        // Advances only when the ready count exactly equals kfactor + 1; with kfactor 1, for
        // example, one or three ready hosts leave the state at IDLE. The resume flag in the info
        // skips straight to MIGRATE.
        if (readyHosts.size() == m_expectedHostCount) {
            log.debug("Handling all joining nodes ready");
            m_joiningHosts.clear();
            m_joiningHosts.addAll(readyHosts);
            if (info.getResumeMigration()) {
                setState(State.MIGRATE);
            } else {
                setState(State.INITIALIZE);
            }
        }
    }

    /**
     * Notification of a change in the join node's info while initializing.
     */
    private void checkNodeInitialized(ElasticJoinNodeInfo info) {
        // Counts initialized coordinator mailboxes; the sink ids are captured before
        // setState(SNAPSHOT) because the snapshot planner reads them.
        if (info.getInitializedElasticCoordinatorHSIds().size() == m_expectedHostCount) {
            if (log.isDebugEnabled()) {
                log.debug("Handling all joining nodes initialized");
            }
            m_snapshotSinkHSIds = info.getSnapshotSinkHSIds();
            m_lowestSiteSinkHSIds = info.getLowestSiteSinkHSIds();
            setState(State.SNAPSHOT);
        }
    }

    /**
     * Notification of a change in the join node's info while snapshotting.
     */
    private void checkParticipantsFinished(ElasticJoinNodeInfo info) {
        Set<Long> finishedElasticCoordinatorHSIds = info.getFinishedElasticCoordinatorHSIds();
        if (finishedElasticCoordinatorHSIds.size() == m_expectedHostCount) {
            if (log.isDebugEnabled()) {
                log.debug("Handling all joining nodes finished snapshotting");
            }
            // Every finished coordinator mailbox receives EnableTasksOnPartitionsMessage before
            // the state moves to DREVENT.
            m_messenger.send(finishedElasticCoordinatorHSIds.stream().mapToLong(Long::longValue).toArray(),
                             new EnableTasksOnPartitionsMessage());
            setState(State.DREVENT);
        }
    }

    private int getNewPartitionCount() {
        // The last id in m_partitionsToAdd plus one; for example, new partitions [4, 5] give 6.
        // The list must be non-empty.
        return m_partitionsToAdd.get(m_partitionsToAdd.size() - 1) + 1;
    }

    private void restoreSettings()
    {
        int originalHostCount = 0;

        // Undoes the host count set by buildIndex. With no topology in memory, the count is read
        // back from ZooKeeper. Otherwise the joiners are subtracted from the extended topology: 5
        // hosts with kfactor 1 restores 3. On a ZooKeeper or JSON error the settings are left
        // unchanged.
        if (m_topo == null) {
            Stat stat = new Stat();
            try {
                AbstractTopology topo = TopologyZKUtils.readTopologyFromZK(m_zk, stat);
                originalHostCount = topo.getHostCount();
            } catch (KeeperException | InterruptedException | JSONException e) {
                log.error("Unable to restore original host count in settings", e);
                return;
            }
        } else {
            originalHostCount = m_topo.getHostCount() - m_expectedHostCount;
        }

        updateHostCountInClusterSettings(originalHostCount);
        log.infoFmt("Restored host count to original %d hosts", originalHostCount);
    }

    /**
     * Updater bound to ElasticJoinNodeInfo; the anonymous subclasses above edit the record in
     * updateInternal and return it.
     */
    static abstract class ElasticJoinNodeInfoUpdater extends ElasticCoordinatorState.SelectOperationInfoUpdater<ElasticJoinNodeInfo> {
        ElasticJoinNodeInfoUpdater() {
            super(ElasticJoinNodeInfo.class, true);
        }
    }
}
