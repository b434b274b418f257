package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.ClientInterface;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRRoleStats;
import org.galdevo.ProducerDRGateway;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.client.ClientResponse;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.MiscUtils;

public class DRConsumerDispatcher implements AbstractDRClient.DRClientResponseHandler, DRStateMachine {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    // System property overriding the minimum per-partition buffer count limit
    static final String DR_CONSUMER_BUFFER_LIMIT_PROP = "DR_CONSUMER_BUFFER_LIMIT_MIN";
    // System property overriding the minimum per-partition buffer byte limit
    static final String DR_CONSUMER_BUFFER_LIMIT_BYTES_PROP = "DR_CONSUMER_BUFFER_LIMIT_BYTES_MIN";
    // Minimum per-partition buffer count limit
    final static int CONSUMER_BUFFER_LIMIT_MIN = Integer.getInteger(DR_CONSUMER_BUFFER_LIMIT_PROP,256);
    // Byte limits is 5M/partition
    final static int CONSUMER_BUFFER_LIMIT_BYTES_MIN = Integer
            .getInteger(DR_CONSUMER_BUFFER_LIMIT_BYTES_PROP,5 * 1024 * 1024);

    // This will cause the DR Buffer Receiver to stop processing DR buffers
    private volatile boolean m_pause = false;
    /**
     * Delay before retrying a failed attach, read from the DR_INITIALIZATION_RETRY_MS system
     * property with a default of 10000; scheduleRetryInitialization schedules the
     * InitializationTask this many milliseconds ahead and logs it divided by 1000, so 10000 is
     * reported as 10 seconds and any value under 1000 as 0.
     */
    int m_initializationRetryMillis = Integer.getInteger("DR_INITIALIZATION_RETRY_MS", 10000);

    /**
     * Source of every state object, the network pool, clients, cluster topology, connection
     * service and normal receiver this dispatcher uses; the dispatcher builds none of these
     * itself.
     */
    final DRConsumerComponentFactory m_factory;

    /**
     * Runs submitTask, scheduleTask and listener callbacks; created by reset, shut down by the
     * DISABLE transition and set to null by shutdown, and reset only builds a new one once the
     * previous one is absent or shut down.
     */
    private ScheduledExecutorService m_primaryConsumerExecutor = null;
    /**
     * Used only by submitAsyncTask, so that work runs apart from the primary queue; created, shut
     * down and cleared together with the primary executor.
     */
    private ExecutorService m_secondaryConsumerExecutor = null;

    final int m_drConsumerClusterId;
    final byte m_drProducerClusterId;
    final long m_drProducerClusterCreationTime;
    /**
     * Creation id the producer is expected to report; createClient drops any host whose reported
     * cluster id and creation id pair differs from m_drProducerClusterId and this value.
     */
    final long m_expectedProducerClusterCreationId;
    /**
     * Protocol version announced in the producer's mesh info; initialize passes it to the consumer
     * adapter when asking for the local catalog commands.
     */
    final int m_expectedDrProducerProtocolVersion;
    /**
     * Producer partition count fixed at attach time, lowered on elastic shrink but never raised on
     * growth; getLastSeenDRId falls back to snapshot segment ids only below it, so partitions
     * added by a later elastic grow never take a snapshot value.
     */
    int m_preAddProducerPartitionCount;
    /**
     * Zero until attachToMaster reads it from the query or from the stored site trackers, then
     * updated by handleProducerClusterElasticChange; migration and promotion tasks do nothing
     * while it is zero.
     */
    int m_producerPartitionCount;
    /**
     * Compares the local hashinator signature with the producer's; built in attachToMaster and
     * replaced by an always-false predicate after an elastic change, which makes
     * isUpstreamHeterogeneous report true from then on.
     */
    Predicate<Long> m_hashinatorConsistencyCheck;
    /**
     * Effective per-partition buffer count limit; MAX_VALUE only until the first
     * calculatePartitionBufferLimits call, which the full constructor already makes through
     * configureLimits.
     */
    private int m_perPartitionConsumerBufferMax = Integer.MAX_VALUE;
    private int m_perPartitionConsumerBufferBytesMax = Integer.MAX_VALUE;
    // Configured limits, divided among the locally led producer partitions
    private int m_perPartitionConsumerBufferLimitConfig = CONSUMER_BUFFER_LIMIT_MIN;
    private int m_perPartitionConsumerBufferBytesLimitConfig = CONSUMER_BUFFER_LIMIT_BYTES_MIN;
    /**
     * Copied in by configureLimits and exposed through usePermits.
     */
    private boolean m_usePermits = false;
    // When a partition gets to this amount, send a resubscribe in Receive mode.
    private int m_partitionResubscribeThreshold;

    /**
     * Protocol version agreed with the last producer client, recorded in getClientToProducer; -1
     * before any connection.
     */
    int m_agreedProtocolVersion = -1;
    /**
     * Volatile because other threads read it through getState, ack and offer; StateTask compares
     * against this reference rather than the enum, so replacing the object invalidates tasks bound
     * to the old one.
     */
    volatile DRConsumerState m_dispatcherState = null;
    DRConsumerStats m_stats;
    final DRConsumerClusterAdapter m_consumerAdapter;
    VoltNetworkPool m_network;
    final DRConsumerCoordinator m_coordinator;
    final ClientInterface m_clientInterface;
    /**
     * Set once by configureDispatcherAdapterAndMpCoordinator; receives the reneg and drain
     * messages sent during partition migration and promotion.
     */
    DRConsumerMpCoordinatorImpl m_mpCoordinator = null;
    /**
     * Created by initializeBufferReceiver and required by enableNetwork, so that call must come
     * before initialize.
     */
    DRNormalBufferReceiver m_normalReceiver;
    /**
     * Producer endpoints tried in list order by getClientToProducer; replaced by
     * producerTopologyUpdated and handleHostnameChange.
     */
    private List<HostAndPort> m_configuredProducerHosts;
    private DRDispatcherAdapter m_dispatcherAdapter = null;
    private ConsumerDRGatewayImpl m_consumerGateway;
    /**
     * Adapters keyed by producer partition id, passed in by the creator; every access here
     * synchronizes on the map itself.
     */
    private final Map<Integer,DRInvocationAdapter> m_sharedAdapters;
    ClusterTopology m_clusterTopology = null;
    DRConnectionService m_connectionService = null;
    /**
     * Consumer partitions led on this node; attachToMaster, elastic changes, migration and
     * promotion derive producer partitions from it with getLedProducerPartitions.
     */
    final Set<Integer> m_locallyLedConsumerPartitions = new HashSet<>();
    /**
     * Producer partitions whose buffers this node receives; its size divides the configured buffer
     * limits, so the adds and removes here are followed by calculatePartitionBufferLimits.
     */
    final Set<Integer> m_locallyLedProducerPartitions = new HashSet<>();
    /**
     * Producer partitions that a consumer-partition migration expected to shut down but found not
     * led here, recorded by shutdownProducerPartitions.
     */
    final Set<Integer> m_migratedProducerPartitions = new HashSet<>();
    private final Map<Integer, byte[]> m_partitionKeys;
    /**
     * Snapshot segment id and log ids per producer partition, filled by
     * registerLastAckedSnapshotSegmentId; getLastSeenDRId uses the segment's drId when nothing has
     * been seen yet.
     */
    final Map<Integer, Pair<DRLogSegmentId, Long[]>> m_knownSegmentIds = new HashMap<>();
    /**
     * One-shot gate opened by initialize, shutdownConsumerPartition and finish, and awaited by the
     * scheduleAwait task, updateCatalog and swapTables; once opened it stays open, so later
     * count-downs change nothing.
     */
    final CountDownLatch m_initializationBarrier = new CountDownLatch(1);

    /**
     * InitializationTask parked because no producer hosts were known; producerTopologyUpdated
     * resubmits it once hosts arrive.
     */
    InitializationTask m_waitForHostsTask = null;
    /**
     * Future of the connection service's initial cluster detection; startup cancels it when the
     * service reports ready.
     */
    Future<?> m_initialClusterDetectionFuture = null;
    /**
     * Handle of a pending delayed initialization retry, cancelled on the move to DISABLE; null
     * when scheduleTask refused the task.
     */
    Future<?> m_retryTask = null;
    /**
     * Local catalog commands captured by initialize for the compatibility check in attachToMaster
     * and cleared after a successful attach.
     */
    DRCatalogCommands m_initialConsumerCatalogCommands = null;
    /**
     * Table name to partition column map built from the local catalog in initialize.
     */
    Map<String, Column> m_drTablePartitionColumns = null;
    /**
     * Drop-cluster latch stored by checkDropBarrier and counted down in deactivateForDropLocal.
     */
    private ZKCountdownLatch m_dropBarrier = null;
    private final ProducerDRState m_producerState;

    public List<ProducerDRGateway.MeshMemberInfo> getInitialClusters() {
        return m_initialClusters;
    }

    /**
     * Other mesh clusters with the local cluster filtered out; startMeshDispatchers creates a
     * dispatcher for each entry that is not this producer.
     */
    private List<ProducerDRGateway.MeshMemberInfo> m_initialClusters = null;
    /**
     * Trackers for this producer cluster handed over by setClusterTrackers; the resume path of
     * attachToMaster uses them instead of collecting from sites, then clears them.
     */
    private Map<Integer,DRDispatcherAdapter.PerProducerTrackerData> m_initialTrackers = null;
    /**
     * Makes syncSnapshotPreconditions pause and check at most once.
     */
    boolean m_hasCheckedSnapshotPreconditions = false;
    /**
     * Whether a fresh start asks for a sync snapshot; fixed at construction, true in the
     * lightweight constructor.
     */
    private final boolean m_requestSnapshot;
    /**
     * Set by initialize and forced to true when RECEIVE is first entered, so a later
     * catalog-driven re-initialization resumes rather than re-syncs and does not create partition
     * receivers again.
     */
    boolean m_cachedResumeReplicationFlag;

    // True while a start cursor request is pending for the producer
    volatile boolean m_waitingForStartCursorToSucceed;

    /**
     * Start-cursor payloads waiting to be sent, keyed by cluster id; filled by sendStartCursor
     * tasks and cleared once a producer client accepts them.
     */
    private final Map<Byte,DRAgent.ClusterInfo> m_pendingStartCursorClusters = new HashMap<>();
    /**
     * Cluster id and creation id pairs the producer already knows, from the connection handshake
     * or a successful start cursor; sendStartCursor skips these.
     */
    private final Set<Pair<Byte, Long>> m_clustersKnownByRemoteProducer  = new HashSet<>();

    /**
     * Set by unrecoverable; from then on the default precondition drops every task except a
     * DISABLE transition.
     */
    volatile boolean m_encounteredUnrecoverable;
    /**
     * When true createClient refuses every connection; toggled by detachableForTest.
     */
    private boolean m_debugClientsDisabled = false;
    /**
     * Every update is guarded by a null check because the lightweight constructor leaves it null.
     */
    DRConsumerClusterStats m_clusterStats;
    /**
     * Last table swap set forwarded to the receiver; read and cleared by the accessors near the
     * end.
     */
    private volatile Set<Pair<String,Long>> m_lastLocalSwappedTables = null;

    /**
     * Holds the producer's hashinator signature; equality with the local one counts as consistent,
     * so producer 42 against local 42 passes and 42 against 43 fails.
     */
    private static class HashinatorConsistency implements Predicate<Long> {
        private final Long m_producerHashinatorSignature;

        private HashinatorConsistency(Long producerHashinatorSignature) {
            m_producerHashinatorSignature = producerHashinatorSignature;
        }

        @Override
        public boolean test(Long localHashinatorSignature) {
            if (m_producerHashinatorSignature != null) {
                return Objects.equals(m_producerHashinatorSignature, localHashinatorSignature);
            }
            // No producer signature to compare against; treat the hashinators as consistent
            return true;
        }
    }

    /**
     * Base of all queued work: run is final and checks preconditions first, calling discard and
     * skipping execute when they fail, so subclasses change gating only through preconditions and
     * discard. The default gate rejects tasks once the state is DISABLE or an unrecoverable error
     * has been seen.
     */
    abstract class DispatcherTask implements AbstractDRClient.DRClientResponseTask, Runnable {
        final String debugString;
        public DispatcherTask(String debugString) {
            this.debugString = debugString;
        }

        @Override
        public final void run() {
            if (!checkPreconditions()) {
                return;
            }

            if (log.isTraceEnabled()) {
                log.trace("ProducerCluster " + m_drProducerClusterId + " Executing: " + debugString);
            }

            execute();
        }

        protected abstract void execute();

        /**
         * Also called by scheduleTask before scheduling, so a task can be discarded at schedule
         * time and again when it finally runs.
         */
        final boolean checkPreconditions() {
            if (!preconditions()) {
                discard();
                return false;
            }

            return true;
        }

        boolean preconditions() {
            return getState() != State.DISABLE && !m_encounteredUnrecoverable;
        }
        /**
         * Cleanup hook for dropped tasks; does nothing by default.
         */
        void discard() {}

        @Override
        public String getTaskName() {
            return debugString;
        }
    }

    /**
     * Bound to the state object current at creation; if a transition replaced that object before
     * the task runs, the task is dropped even when the new state has the same enum value.
     */
    abstract class StateTask extends DispatcherTask {
        final DRConsumerState state;
        public StateTask(DRConsumerState state, String debugString) {
            super(debugString);
            this.state = state;
        }

        @Override boolean preconditions() {
            if (!super.preconditions()) {
                return false;
            }

            if (state != m_dispatcherState) {
                if (log.isDebugEnabled()) {
                    log.debug("PC" + m_drProducerClusterId + " State changed from " + state.getState() +
                        " to " + getState() + "; discarding task: " + this.debugString);
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps at most one queued copy of a task: enqueue submits only while the flag is clear, and
     * the flag is cleared when the queued copy reaches its precondition check, so a later enqueue
     * can queue it again while it executes.
     */
    class DispatcherTaskIdentityWrapper extends DispatcherTask {
        private final DispatcherTask delegate;
        private boolean enqueued;

        public DispatcherTaskIdentityWrapper(DispatcherTask delegate) {
            super(delegate.debugString);
            this.enqueued = false;
            this.delegate = delegate;
        }

        public void enqueue() {
            if (!enqueued && enqueuePreconditions()) {
                submitTask(this);
                enqueued = true;
            }
        }

        @Override
        public void execute() {
            delegate.execute();
        }

        @Override
        boolean preconditions() {
            // Clearing before the delegate's check lets a new enqueue happen even when this run is
            // discarded.
            enqueued = false;
            return delegate.preconditions();
        }

        @Override
        void discard() {
            delegate.discard();
        }

        /**
         * Extra gate for enqueue; passes by default.
         */
        boolean enqueuePreconditions() {
            return true;
        }
    }

    /**
     * Attach attempt that parks itself when no hosts are known and reschedules itself after a
     * failed attempt, so it keeps retrying until attach succeeds or scheduleTask refuses it
     * because the dispatcher is disabled or failed.
     */
    class InitializationTask extends DispatcherTask {
        boolean m_resumeReplication;

        InitializationTask(boolean resumeReplication) {
            super("Initialize DR, resume=" + resumeReplication);
            m_resumeReplication = resumeReplication;
        }

        @Override
        public void execute() {
            if (m_configuredProducerHosts.isEmpty()) {
                log.warn("Failed to connect to configured producer cluster " + m_drProducerClusterId + " for " +
                        "replication. Waiting for other cluster to connect to this cluster's producer");
                // Parked rather than rescheduled; producerTopologyUpdated resubmits it when hosts
                // are reported.
                m_waitForHostsTask = this;
                return;
            }
            boolean success = false;
            try {
                // The retry that led here has fired, so its handle is dropped before trying again.
                m_retryTask = null;
                success = attachToMaster(m_resumeReplication);
            } catch (DRConsumerException e) {
                log.warn(e.getMessage() + " Unable to replicate from cluster " + m_drProducerClusterId + "; DR will be " +
                        "unavailable without updating the deployment file to a compatible master or restarting the master " +
                        "cluster", e);
            }
            if (!success) {
                // Both a false result and a DRConsumerException lead to another attempt after
                // m_initializationRetryMillis.
                scheduleRetryInitialization(this);
            }
        }
    }

    /**
     * Moves the dispatcher to m_destination; moving to the current state is a no-op, and each
     * branch installs the new state before cleaning up the old one.
     */
    class StateTransitionTask extends DispatcherTask {
        final State m_destination;

        StateTransitionTask(State destination) {
            super("Transition to state " + destination);
            m_destination = destination;
        }

        @Override
        public void execute() {
            State source = m_dispatcherState.getState();
            // The old state object is held so it can be cleaned up after m_dispatcherState is
            // replaced, and so the SYNC state's snapshot trackers can still be read while entering
            // RECEIVE.
            final DRConsumerState sourceState = m_dispatcherState;
            if (source == m_destination) {
                if (log.isDebugEnabled()) {
                    log.debug("Remaining in state " + m_destination);
                }
                return;
            }
            switch (m_destination) {
                case SYNC: {
                    // SYNC is entered only from INITIALIZE or DISABLE; any other source throws
                    // IllegalStateException.
                    Preconditions.checkState(source == State.INITIALIZE || source == State.DISABLE);
                    m_connectionService.setSyncing(true);
                    try {
                        // If the factory fails, the dispatcher is marked unrecoverable and the old
                        // state stays installed and uncleaned.
                        m_dispatcherState = m_factory.createSyncState(m_clusterTopology, m_coordinator,
                                m_locallyLedProducerPartitions, m_initialClusters);
                    } catch (DRConsumerException e) {
                        unrecoverable(e);
                        return;
                    }

                    if (m_clusterStats!=null) {
                        m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                    }

                    sourceState.cleanup();
                    m_connectionService.subscribe(true);
                    break;
                }
                case RECEIVE: {
                    // Coming from SYNC, the snapshot's trackers are installed before normal
                    // buffers flow; coming straight from INITIALIZE without a requested snapshot,
                    // the gateway fills empty trackers if needed for the producer partition count.
                    if (source == State.SYNC) {
                        transitionToNormalBuffers(((DRConsumerSyncState)sourceState).getSnapshotTrackerInfo());
                    } else if (source == State.INITIALIZE && !m_requestSnapshot) {
                        m_consumerGateway.populateEmptyTrackersIfNeeded(m_drProducerClusterId, m_producerPartitionCount);
                    }
                    if (!m_cachedResumeReplicationFlag) {
                        // only init partition buffer receivers if it is not resuming replication for producer
                        m_normalReceiver.initPartitionReceivers(m_locallyLedProducerPartitions, m_drProducerClusterId);
                    }

                    m_connectionService.setSyncing(false);
                    m_dispatcherState = m_factory.createReceiveState(m_normalReceiver, m_clusterTopology);
                    if (m_clusterStats!=null) {
                        m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                    }

                    // From here on any re-initialization resumes replication, which also keeps the
                    // branch above from creating partition receivers twice.
                    m_cachedResumeReplicationFlag = true;


                    sourceState.cleanup();
                    m_connectionService.ready();
                    // With a start cursor outstanding, it is sent first and the subscribe happens
                    // only on success, through resetPendingSendStartCursor; a failure leaves the
                    // subscribe to the retry loop started by sendStartCursor.
                    if (m_waitingForStartCursorToSucceed) {
                        startCursor();
                    } else {
                        m_connectionService.subscribe(false);
                    }

                    break;
                }
                case DISABLE: {
                    // Network pool, pending retry, connection service and start-cursor bookkeeping
                    // go first, then the DISABLE state is installed and the old state cleaned;
                    // executors are shut down last, and tasks already queued still run afterwards
                    // but fail their DISABLE precondition.
                    closeNetworkPool();
                    if (m_retryTask != null) {
                        m_retryTask.cancel(false);
                        m_retryTask = null;
                    }
                    if (m_connectionService != null) {
                        m_connectionService.shutdown();
                        m_connectionService = null;
                    }
                    m_pendingStartCursorClusters.clear();
                    m_waitingForStartCursorToSucceed = false;
                    m_dispatcherState = m_factory.createDRDisableState();
                    if (m_clusterStats!=null) {
                        m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                    }
                    sourceState.cleanup();
                    // Dropped so the next attach builds a fresh topology.
                    m_clusterTopology = null;
                    shutdownExecutors();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Should not transition to state " + m_destination);
            }
            log.info("ProducerCluster " + m_drProducerClusterId + " Transitioned from state " + source + " to " + m_destination);
        }

        /**
         * A DISABLE transition ignores the unrecoverable flag, so unrecoverable can still disable
         * the dispatcher; it is dropped only when already DISABLE, while other destinations keep
         * the default gate.
         */
        @Override
        public boolean preconditions() {
            if (m_destination == State.DISABLE) {
                return getState() != State.DISABLE;
            }
            return super.preconditions();
        }
    }

    /**
     * Lightweight constructor with zero creation ids, no coordinator, stats, partition keys or
     * shared adapters, and a requested snapshot; unlike the full constructor it calls reset
     * itself, so the initial state and executors exist on return.
     */
    protected DRConsumerDispatcher(
            DRConsumerComponentFactory factory,
            ClientInterface ci,
            int consumerClusterId,
            byte producerClusterId,
            DRConsumerClusterAdapter consumerAdapter,
            ProducerDRState producerDRState)
    {
        m_producerState = producerDRState;
        m_factory = factory;
        m_drConsumerClusterId = consumerClusterId;
        m_drProducerClusterId = producerClusterId;
        m_drProducerClusterCreationTime = 0L;
        m_expectedProducerClusterCreationId = 0L;
        m_expectedDrProducerProtocolVersion = 0;
        m_partitionKeys = null;
        m_sharedAdapters = null;
        m_consumerAdapter = consumerAdapter;
        m_coordinator = null;
        m_clientInterface = ci;
        m_mpCoordinator = null;
        m_stats = null;
        m_clusterStats = null;
        m_requestSnapshot = true;

        // Finish initialization
        reset();
    }

    /**
     * Used by createDRConsumerDispatcher, which makes the reset call. The closing configureLimits
     * runs while no producer partitions are led, so both per-partition maxima start at the
     * minimums.
     */
    protected DRConsumerDispatcher(ProducerDRGateway.MeshMemberInfo producerInfo,
                                   DRConsumerComponentFactory factory,
                                   int consumerClusterId,
                                   DRConsumerClusterAdapter consumerAdapter,
                                   DRConsumerCoordinator coordinator,
                                   ClientInterface clientInterface,
                                   Map<Integer,DRInvocationAdapter> sharedAdapters,
                                   Set<Integer> locallyLedConsumerPartitions,
                                   boolean requestSnapshot, DRConsumerClusterStats clusterStats,
                                   ProducerDRState producerDRState)
    {
        m_factory = factory;
        m_drConsumerClusterId = consumerClusterId;
        m_drProducerClusterId = producerInfo.m_clusterId;
        m_drProducerClusterCreationTime = producerInfo.m_creationTime;
        m_expectedProducerClusterCreationId = producerInfo.m_creationTime;
        m_expectedDrProducerProtocolVersion = producerInfo.m_protocolVersion;
        m_sharedAdapters = sharedAdapters;
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
        m_requestSnapshot = requestSnapshot;
        m_consumerAdapter = consumerAdapter;
        m_configuredProducerHosts = producerInfo.m_nodes;
        m_coordinator = coordinator;
        m_locallyLedConsumerPartitions.addAll(locallyLedConsumerPartitions);
        m_clientInterface = clientInterface;
        m_producerState = producerDRState;
        m_clusterStats = clusterStats;
        m_perPartitionConsumerBufferLimitConfig = CONSUMER_BUFFER_LIMIT_MIN;
        m_perPartitionConsumerBufferBytesLimitConfig = CONSUMER_BUFFER_LIMIT_BYTES_MIN;
        configureLimits(m_usePermits, m_perPartitionConsumerBufferLimitConfig, m_perPartitionConsumerBufferBytesLimitConfig);
    }

    /**
     * Readies a dispatcher in a fixed order: reset creates the INITIALIZE state and executors,
     * stats are attached, and scheduleAwait queues a task that blocks on the initialization
     * barrier until initialize, shutdownConsumerPartition or finish opens it.
     */
    public static DRConsumerDispatcher createDRConsumerDispatcher(
            ProducerDRGateway.MeshMemberInfo producerInfo,
            DRConsumerComponentFactory factory,
            int consumerClusterId,
            DRConsumerClusterAdapter consumerAdapter,
            DRConsumerCoordinator coordinator,
            ClientInterface clientInterface,
            Map<Integer,DRInvocationAdapter> sharedAdapters,
            Set<Integer> locallyLedConsumerPartitions,
            boolean requestSnapshot, DRConsumerClusterStats clusterStats, ProducerDRState producerDRState) {
        DRConsumerDispatcher dispatcher = new DRConsumerDispatcher(producerInfo, factory, consumerClusterId, consumerAdapter,
                coordinator, clientInterface, sharedAdapters, locallyLedConsumerPartitions, requestSnapshot, clusterStats, producerDRState);
        // Finish initialization
        dispatcher.reset();

        // kick off stats
        dispatcher.m_stats = new DRConsumerStats(dispatcher);
        dispatcher.scheduleAwait();

        return dispatcher;
    }

    /**
     * An interrupt ends the wait early with a warning and the executor moves on to the next queued
     * task.
     */
    protected void scheduleAwait() {
        submitTask(new DispatcherTask("Wait on initialization barrier") {
            @Override
            public void execute() {
                try {
                    m_initializationBarrier.await();
                } catch (InterruptedException e) {
                    log.warn("Unexpected interrupt while waiting for DR initialization to cluster " + m_drProducerClusterId, e);
                }
            }
        });
    }

    public boolean shouldRequestSnapshot() {
        return m_requestSnapshot;
    }

    /**
     * Completes the deferred subscribe: the RECEIVE transition skips subscribe while a start
     * cursor is outstanding, so clearing the flag must be paired with the subscribe call.
     */
    private void resetPendingSendStartCursor() {
        if (m_waitingForStartCursorToSucceed) {
            m_waitingForStartCursorToSucceed = false;
            m_connectionService.subscribe(false);
        }
    }

    /**
     * Creates a fresh INITIALIZE state and executors only when there is no state yet or the old
     * one is DISABLE; on a live dispatcher it changes nothing, which lets updateCatalog call
     * initialize again without a teardown.
     */
    protected void reset() {
        if (m_dispatcherState == null || m_dispatcherState.getState() == State.DISABLE) {
            assert(m_primaryConsumerExecutor == null || m_primaryConsumerExecutor.isShutdown());
            assert(m_secondaryConsumerExecutor == null || m_secondaryConsumerExecutor.isShutdown());

            m_dispatcherState = m_factory.createInitializeState();
            m_primaryConsumerExecutor =
                    DRConsumerTaskUtils.getScheduledExecutorService("DR PC" + m_drProducerClusterId + " Consumer Primary",this);
            m_secondaryConsumerExecutor =
                    DRConsumerTaskUtils.getExecutorService("DR PC" + m_drProducerClusterId + " Consumer Secondary",this);
        }
    }

    /**
     * Forwarded to whichever state object is current, so the meaning of an ack depends on SYNC,
     * RECEIVE or DISABLE.
     */
    public void ack(int partitionId, long ackDRId, long averageRowLatencyNanos,
                    int consumerBufferUsed, int consumerBufferBytesUsed) {
        m_dispatcherState.ack(partitionId, ackDRId, averageRowLatencyNanos, consumerBufferUsed, consumerBufferBytesUsed);
    }

    /**
     * The waiting flag is set on the caller's thread before queuing, so a RECEIVE transition that
     * runs first already defers its subscribe. In the task, clusters the producer already knows
     * are skipped, and a sender loop is scheduled only when the pending map goes from empty to
     * non-empty, since a running loop sends the whole map.
     */
    public void sendStartCursor(ProducerDRGateway.MeshMemberInfo newMeshMember) {
        m_waitingForStartCursorToSucceed = true;
        submitTask(new DispatcherTask("Add StartCursor for " + newMeshMember.m_clusterId + " / " +
                newMeshMember.m_creationTime + " for producer cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                if (m_clustersKnownByRemoteProducer.contains(Pair.of(newMeshMember.m_clusterId, newMeshMember.m_creationTime))) {
                    return;
                }
                boolean shouldScheduleToSend = m_pendingStartCursorClusters.isEmpty();
                assert(!m_pendingStartCursorClusters.containsKey(newMeshMember.m_clusterId));
                DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
                clusterInfo.setClusterId(newMeshMember.m_clusterId);
                clusterInfo.setCreationId(newMeshMember.m_creationTime);
                clusterInfo.setProtocolVersion(newMeshMember.m_protocolVersion);
                clusterInfo.setGlobalPartitionCount(newMeshMember.m_partitionCount);
                for (HostAndPort hostPort: newMeshMember.m_nodes) {
                    DRAgent.NodeInfo.Builder nodeInfo = DRAgent.NodeInfo.newBuilder();
                    nodeInfo.setHostname(hostPort.getHost());
                    nodeInfo.setDrport(hostPort.getPort());
                    clusterInfo.addNodeInfo(nodeInfo);
                }
                m_pendingStartCursorClusters.put(newMeshMember.m_clusterId,clusterInfo.build());

                if (shouldScheduleToSend) {
                    scheduleToSendStartCursor();
                }
            }
        });
    }

    public long getLastAckedDRId(int partitionId) {
        return m_dispatcherState.getLastAckedDRId(partitionId);
    }

    /**
     * Returns the state's last seen drId, but when that is -1 for the MP partition or a partition
     * that existed at attach time, uses the drId of the snapshot segment registered for it, if
     * any; with m_preAddProducerPartitionCount 4, partition 2 at -1 falls back while partition 5,
     * added by elastic growth, stays -1.
     */
    public long getLastSeenDRId(int partitionId) {
        // compute lastSeen to be return it, by checking state etc.
        long lastSeen = m_dispatcherState.getLastSeenDRId(partitionId);
        if ((partitionId == MpInitiator.MP_INIT_PID || partitionId < m_preAddProducerPartitionCount) && lastSeen == -1) {
            // Nothing seen yet, so fall back to the DR id recorded from the snapshot.
            Pair<DRLogSegmentId, Long[]> snapshotState = getSiteStateFromSnapshot(partitionId);
            // getSiteStateFromSnapshot can potentially return null, so we need to check if we need to do this
            assert(m_dispatcherState.m_state != State.RECEIVE || !m_requestSnapshot || snapshotState != null); // sanity
            if (snapshotState != null) {
                if (log.isTraceEnabled()) {
                    log.trace("PC"+m_drProducerClusterId+"P"+partitionId +
                            " using DRId from lastAckedSegment as lastSeen drId: " + DRLogSegmentId.getDebugStringFromDRId(snapshotState.getFirst().drId));
                }
                lastSeen = snapshotState.getFirst().drId;
            }
        }
        return lastSeen;
    }

    @Override
    public void offer(InvocationBuffer ib) {
        m_dispatcherState.offer(ib);
    }

    @Override
    public State getState() {
        return m_dispatcherState.getState();
    }
    @Override
    public boolean checkState(DRConsumerState state) {
        return state == m_dispatcherState;
    }

    @Override
    public void unrecoverable(Throwable t) {
        unrecoverable(t, true);
    }

    /**
     * Queues on the primary executor; the task's preconditions are checked when it runs, not here.
     */
    public Future<?> submitTask(DispatcherTask task) {
        return getExecutorService().submit(task);
    }

    @Override
    public Future<?> submitTask(AbstractDRClient.DRClientResponseTask task) {
        return submitTask(createDispatcherTask(task));
    }

    private DispatcherTask createDispatcherTask(AbstractDRClient.DRClientResponseTask task) {
        return new DispatcherTask (task.getTaskName()) {
            @Override
            public void execute() {
                task.run();
            }
        };
    }

    /**
     * Checks preconditions before scheduling and returns null, after discarding the task, when
     * they fail; scheduleRetryInitialization stores that null. A repeating task uses the delay
     * both as initial delay and as the fixed gap between runs.
     */
    public ScheduledFuture<?> scheduleTask(DispatcherTask task, long delay, TimeUnit unit, boolean repeat) {
        if (!task.checkPreconditions()) {
            return null;
        }

        if (repeat) {
            return getExecutorService().scheduleWithFixedDelay(task, delay, delay, unit);
        } else {
            return getExecutorService().schedule(task, delay, unit);
        }
    }

    /**
     * The listener runs on the primary executor when the future completes, behind the usual
     * precondition gate.
     */
    public void addListener(ListenableFuture<?> fut, DispatcherTask listener) {
        fut.addListener(listener, getExecutorService());
    }

    @Override
    public void addListener(ListenableFuture<?> fut, AbstractDRClient.DRClientResponseTask listener) {
        fut.addListener(createDispatcherTask(listener), getExecutorService());
    }

    ScheduledExecutorService getExecutorService() {
        return m_primaryConsumerExecutor;
    }

    // Returns the shared adapter for the producer partition and the receiver's index in it
    Pair<DRInvocationAdapter,Integer> findAdapterForPartition(int producerPartitionId,
                                                               AbstractDRPartitionBufferReceiver receiver) {
        synchronized (m_sharedAdapters) {
            DRInvocationAdapter adapter = m_sharedAdapters.get(producerPartitionId);
            if (adapter == null) {
                // No shared adapter for this partition. Have one!
                long connectionId = ClientInterface.DR_REPLICATION_NORMAL_BASE_CID + producerPartitionId;
                adapter = new DRInvocationAdapter(this, connectionId);
                m_sharedAdapters.put(producerPartitionId,adapter);
            }
            int receiverIdx = adapter.registerReceiver(receiver);
            return Pair.of(adapter,receiverIdx);
        }
    }

    /**
     * The adapter must exist; it leaves the shared map only when unregisterReceiver returns true.
     */
    void removeAdapterForPartition(int producerPartitionId, AbstractDRPartitionBufferReceiver receiver) {
        synchronized (m_sharedAdapters) {
            DRInvocationAdapter adapter = m_sharedAdapters.get(producerPartitionId);
            assert (adapter != null);
            if (adapter.unregisterReceiver(receiver)) {
                m_sharedAdapters.remove(producerPartitionId);
            }
        }
    }


    /**
     * Runs on the secondary executor, with the same precondition gate applied at run time.
     */
    public Future<?> submitAsyncTask(DispatcherTask task) {
        return m_secondaryConsumerExecutor.submit(task);
    }

    @Override
    public Future<?> submitAsyncTask(AbstractDRClient.DRClientResponseTask task) {
        return submitAsyncTask(createDispatcherTask(task));
    }

    /**
     * Stops accepting new work without waiting; tasks already queued still run. The assert holds
     * because reset creates both executors as a pair.
     */
    public void shutdownExecutors() {
        if (m_primaryConsumerExecutor != null) {
            assert(m_secondaryConsumerExecutor != null);
            m_primaryConsumerExecutor.shutdown();
            m_secondaryConsumerExecutor.shutdown();
        }
    }

    /**
     * Waits up to 365 days per executor, in practice until both have drained.
     */
    public void awaitShutdown() throws InterruptedException {
        if (m_primaryConsumerExecutor != null) {
            assert(m_secondaryConsumerExecutor != null);
            m_primaryConsumerExecutor.awaitTermination(365, TimeUnit.DAYS);
            m_secondaryConsumerExecutor.awaitTermination(365, TimeUnit.DAYS);
        }
    }

    DRIdempotencyFilter constructIdempotencyFilter(DRNormalPartitionBufferReceiver partitionBufferReceiver,
                          DRConsumerDrIdTracker lastSeenTracker,
                          DRConsumerPartitionStatsSource partitionStats) {
        return new DRIdempotencyFilter(this, partitionBufferReceiver, lastSeenTracker, partitionStats );
    }

    /**
     * A later registration for the same partition replaces the earlier pair.
     */
    public void registerLastAckedSnapshotSegmentId(int producerPartitionId, DRLogSegmentId appliedSegment, Long[] logIds) {
        m_knownSegmentIds.put(producerPartitionId, Pair.of(appliedSegment, logIds));
    }

    public Pair<DRLogSegmentId, Long[]> getSiteStateFromSnapshot(int producerPartitionId) {
        return m_knownSegmentIds.get(producerPartitionId);
    }

    /**
     * Fails with IllegalStateException before a connection service exists.
     */
    public void subscribe() {
        Preconditions.checkState(m_connectionService != null);
        m_connectionService.subscribe(false);
    }

    /**
     * The latch is stored and the check run on the primary executor, ordered with other dispatcher
     * work; the argument tells the service whether producer partition 0 is led here.
     */
    void checkDropBarrier(ZKCountdownLatch latch) {
        Preconditions.checkState(m_connectionService != null);
        submitTask(new DispatcherTask("Schedule check for drop cluster") {
            @Override
            public void execute() {
                m_dropBarrier = latch;
                m_connectionService.checkDropBarrier(m_locallyLedProducerPartitions.contains(0));
            }
        });
    }

    /**
     * The partition's replicas are marked dirty in the topology before subscriptions are sent, so
     * the send sees the change.
     */
    public void subscribeToPartition(int partitionId) {
        submitTask(new DispatcherTask("Subscribing to partition " + partitionId) {
            @Override
            public void execute() {
                m_clusterTopology.markReplicasForPartitionDirty(partitionId);
                m_connectionService.sendSubscriptions();
            }
        });
    }

    /**
     * One-time wiring; a second call fails the checks with IllegalStateException, and
     * enableNetwork requires the adapter set here.
     */
    void configureDispatcherAdapterAndMpCoordinator(DRDispatcherAdapter dispatcherAdapter,
                                                    DRConsumerMpCoordinatorImpl mpCoordinator) {
        Preconditions.checkNotNull(dispatcherAdapter);
        Preconditions.checkState(m_dispatcherAdapter == null);

        Preconditions.checkNotNull(mpCoordinator);
        Preconditions.checkState(m_mpCoordinator == null);

        m_dispatcherAdapter = dispatcherAdapter;
        m_mpCoordinator = mpCoordinator;
    }

    void configureConsumerGateway(ConsumerDRGatewayImpl consumerGateway) {
        Preconditions.checkNotNull(consumerGateway);

        m_consumerGateway = consumerGateway;
    }

    /**
     * Checks that configureDispatcherAdapterAndMpCoordinator and initializeBufferReceiver have
     * run, then queues the attach attempt.
     */
    private void enableNetwork(boolean resumeReplication) {
        Preconditions.checkState(m_dispatcherAdapter != null);
        Preconditions.checkState(m_normalReceiver != null);
        submitTask(new InitializationTask(resumeReplication));
    }

    private void closeNetworkPool() {
        if (m_network != null) {
            try {
                m_network.shutdown();
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt cleaning up DR consumer network to cluster " + m_drProducerClusterId, e);
            }
            m_network = null;
        }
    }

    /**
     * Re-runnable entry point: reset revives a DISABLE dispatcher and the resume flag is cached.
     * With consumer connections enabled, the local catalog is read, its DR table partition columns
     * taken from cluster "cluster" and database "database", the attach task queued and the barrier
     * opened; otherwise the dispatcher is shut down and awaited.
     */
    public void initialize(boolean resumeReplication) {
        reset();
        m_cachedResumeReplicationFlag = resumeReplication;
        if (m_consumerAdapter.isConsumerConnectionEnabled()) {
            m_initialConsumerCatalogCommands =
                    m_consumerAdapter.getLocalCatalogCommands(m_expectedDrProducerProtocolVersion);
            Catalog initialConsumerCatalog =
                    DRCatalogDiffEngineHelper.deserializeCatalogCommandsForDr(m_initialConsumerCatalogCommands.commands);
            m_drTablePartitionColumns = CatalogUtil.getDRTableNamePartitionColumnMapping(
                    initialConsumerCatalog
                            .getClusters()
                            .get("cluster")
                            .getDatabases()
                            .get("database"));
            enableNetwork(resumeReplication);
            m_initializationBarrier.countDown();
        } else {
            try {
                shutdown(true);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupted exception fails initialize for DR producer cluster" +
                         m_drProducerClusterId, e);
            }
        }
    }

    /**
     * finish queues the DISABLE transition, whose task shuts the executors down; with
     * awaitTermination the caller then blocks until they drain. Both fields are cleared either
     * way, so the next reset creates new executors.
     */
    public void shutdown(boolean awaitTermination) throws InterruptedException {
        finish();
        if (awaitTermination) {
            awaitShutdown();
        }
        m_primaryConsumerExecutor = null;
        m_secondaryConsumerExecutor = null;
    }

    // Called to prepare for consumer leader migration: shuts down the receivers
    // of the producer partitions covered by the migrating consumer partition.
    private void shutdownProducerPartitions(final int consumerPartitionId) {
        // The consumer partition is dropped first so later recomputations of led producer
        // partitions no longer include it.
        m_locallyLedConsumerPartitions.remove(consumerPartitionId);

        Set<Integer> newShutdownConsumerPartition = new HashSet<>();
        newShutdownConsumerPartition.add(consumerPartitionId);
        // With 8 producer and 3 consumer partitions, consumer partition 1 maps to producer
        // partitions 1, 4 and 7.
        Set<Integer> pPartitionsToShutdown =
            getLedProducerPartitions(newShutdownConsumerPartition,
                                     m_producerPartitionCount,
                                     getConsumerPartitionCount());
        // Nothing to shut down, so the migration blocker is cleared at once rather than waiting
        // for tasks that are never queued.
        if (pPartitionsToShutdown.isEmpty()) {
            m_consumerGateway.clearLeaderMigrationBlocker(this, consumerPartitionId);
            log.info("No existing partitions were covered for Cluster " + m_drProducerClusterId +
                     " before or after SPI Migration when migrating consumer partition " + consumerPartitionId);
            return;
        }

        // Remove the Buffer receivers affected by what we are shutting down.
        Set<Integer> pPartitionsAlive = new HashSet<>(pPartitionsToShutdown);
        // Only producer partitions actually led here can be shut down; the rest go into
        // m_migratedProducerPartitions, and if none are led the blocker is cleared right away.
        pPartitionsAlive.retainAll(m_locallyLedProducerPartitions);
        if (!pPartitionsAlive.equals(pPartitionsToShutdown)) {
            log.info("Not all partitions were available for Cluster " + m_drProducerClusterId +
                    " for SPI Migration when migrating consumer partition " + consumerPartitionId +
                    ". Expecting shutting down Producer Partitions Receivers: " + pPartitionsToShutdown +
                    ". Getting : " + pPartitionsAlive);
            m_migratedProducerPartitions.addAll(pPartitionsToShutdown);
            m_migratedProducerPartitions.removeAll(pPartitionsAlive);
            if (pPartitionsAlive.isEmpty()) {
                m_consumerGateway.clearLeaderMigrationBlocker(this, consumerPartitionId);
                return;
            }
        }
        log.info("This node will no longer receive DR data from cluster " + m_drProducerClusterId + "'s partition " + pPartitionsAlive);
        m_normalReceiver.startPartitionReceiverShutdown(pPartitionsAlive);
        // Counts outstanding shutdowns; the task that brings it to zero clears the blocker, so
        // with partitions 1 and 4 alive the first finished task leaves 1 and the second clears it.
        final AtomicInteger numToShutdown = new AtomicInteger(pPartitionsAlive.size());
        for (final int producerPID: pPartitionsAlive) {
            // Work item that triggers completion of the consumer leader migration
            // when shutdown of DR buffer receivers is complete
            DispatcherTask postRenegWork = new DispatcherTask("Complete SPI Migration for DR producer partition" + producerPID) {
                @Override
                public void execute() {
                    if (log.isDebugEnabled()) {
                        log.debug("Removed P" + producerPID + " from locally led producer partitions list");
                    }
                    // Removing the partition shrinks the divisor, so the limits are recalculated
                    // right after.
                    m_locallyLedProducerPartitions.remove(producerPID);
                    calculatePartitionBufferLimits();
                    State state = getState();
                    // The receiver is shut down only in RECEIVE; in other states only the
                    // bookkeeping changes.
                    if (state == State.RECEIVE) {
                        m_normalReceiver.shutdownOnePartition(producerPID);
                    }
                    if (numToShutdown.decrementAndGet() == 0) {
                        m_consumerGateway.clearLeaderMigrationBlocker(DRConsumerDispatcher.this, consumerPartitionId);
                    }
                }
            };
            // The coordinator gets a callback that submits postRenegWork to the primary executor.
            renegMPForProducerPartition(producerPID, postRenegWork);
            // When dropping local, check the drop barrier for partition 0 here.
            if (m_consumerGateway.isDropLocal() && producerPID == 0) {
                m_connectionService.checkDropBarrier(true);
            }
        }
    }

    /**
     * Opens the barrier first, which also releases the scheduleAwait task and callers waiting in
     * updateCatalog or swapTables, then schedules the work after initialDelay seconds. Before
     * attach (count zero) or in INITIALIZE it does nothing, in SYNC it fails the dispatcher, and
     * in RECEIVE it shuts down the covered producer partitions.
     */
    public void shutdownConsumerPartition(final int consumerPartitionId, long initialDelay) {
        m_initializationBarrier.countDown();
        scheduleTask(new DispatcherTask("shutdown partitions") {
            @Override
            public void execute() {
                if (m_producerPartitionCount > 0) {
                    State state = getState();
                    if (state == State.SYNC) {
                        unrecoverable(new DRConsumerException("Failed to migrate partition for cluster " +
                                m_drProducerClusterId + " for partition " + consumerPartitionId + " during sync snapshot."));
                    }
                    if (state == State.RECEIVE) {
                        shutdownProducerPartitions(consumerPartitionId);
                    }
                }
            }
        }, initialDelay, TimeUnit.SECONDS, false);
    }

    public void deregisterStats() {
        m_stats.deregister();
    }

    public int getAgreedProtocolVersion() {
        return m_agreedProtocolVersion;
    }

    /**
     * Both ids must match, so a cluster recreated under the same id with a new creation id is
     * rejected.
     */
    boolean isExpectedProducerCluster(DRAgent.ClusterInfo producerClusterInfo) {
        return producerClusterInfo.getClusterId() == m_drProducerClusterId
                && producerClusterInfo.getCreationId() == m_expectedProducerClusterCreationId;
    }

    /**
     * Tries the configured hosts in order and returns the first acceptable client, or null when
     * the list is empty or every host is skipped or fails. A null from createClient skips the
     * host, a DRConsumerException is logged and the next host tried, and any other exception
     * becomes a fatal DRConsumerException for the whole attempt.
     */
    DrClientResult getClientToProducer() throws DRConsumerException {
        // Obtain a client to the producer
        if (m_configuredProducerHosts.isEmpty()) {
            log.info("Unable to attach to DR producer cluster " + m_drProducerClusterId + ". Unable to find " +
                     "cluster from Mesh Query or ConnectionSource.");
            return null;
        }
        log.info("Attempting to attach to DR producer cluster " + m_drProducerClusterId + ".");
        DrClientResult clientResult = null;
        for (HostAndPort producerHost: m_configuredProducerHosts) {
            log.info("Attempting to connect to Cluster " + m_drProducerClusterId + " at " + producerHost);
            try {
                clientResult = createClient(producerHost);
                if (clientResult == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("skipped host " + producerHost.getHost() + " during initial connection");
                    }
                    continue;
                }
                m_agreedProtocolVersion = clientResult.m_client.getAgreedProtocolVersion();
                // A client below protocol version 7 is closed and recorded in cluster stats; the
                // DRConsumerException thrown for it is caught by the per-host handler below, so
                // the loop moves on to the next host.
                if (m_agreedProtocolVersion < 7) {
                    if (m_clusterStats!=null) {
                        m_clusterStats.update(m_drProducerClusterId, DRCtrlRespFailure.CONSUMER_PRE_VERSION7.errorCode());
                    }
                    clientResult.m_client.close();
                    clientResult = null;
                    throw new DRConsumerException("Producer cluster " + m_drProducerClusterId +
                            "'s protocol version is too old to establish replication", true);
                }
            } catch (DRConsumerException e) {
                log.warn("Failed to connect to Cluster " + m_drProducerClusterId + " at "
                        + producerHost + ": " + e.getMessage());
                continue;
            } catch (Exception e) {
                // Some other internal exception. Hard failure.
                throw new DRConsumerException("Producer cluster " + m_drProducerClusterId + " refused the connection attempt: "
                        + e.getMessage(), true);
            }
            // Reached only with a usable client; ends the host loop.
            break;
        }
        return clientResult;
    }

    /**
     * Returns true at once when a connection service already exists. Otherwise it starts a network
     * pool, queries the producer with a short-lived client, settles the partition count and
     * catalog compatibility, computes the led producer partitions and topology, recovers receivers
     * when resuming and hands over to a new connection service; the finally block closes the pool
     * on every path that did not reach success, exceptions included.
     */
    boolean attachToMaster(boolean resumeReplication) throws DRConsumerException {
        if (m_connectionService != null) {
            // We're attached already.
            return true;
        }
        assert(m_network == null);
        m_network = m_factory.createNetworkPool();
        m_network.start();
        boolean success = false;
        try {
            DrClientResult clientResult = getClientToProducer();
            if (clientResult == null) { return false; }

            // Client is now connected. Run a DrQuery
            final DRConsumerProtocol.QueryResponse query = clientResult.m_client.query().get();
            clientResult.m_client.close();
            if (query == null) {
                return false;
            }

            final int agreedProtocolVersion = clientResult.m_client.getAgreedProtocolVersion();
            assert(m_initialConsumerCatalogCommands != null);
            final int consumerPartitionCount = m_consumerAdapter.getPartitionCount();
            m_producerPartitionCount = query.getGlobalPartitionCount();
            // Without a producer signature the predicate reports consistency for any local
            // signature.
            if (query.hasHashinatorSignature()) {
                m_hashinatorConsistencyCheck = new HashinatorConsistency(query.getHashinatorSignature());
            } else {
                m_hashinatorConsistencyCheck = new HashinatorConsistency(null);
            }
            // When resuming, the partition count recorded in the local site trackers replaces the
            // one the producer reports; failing to read it is unrecoverable.
            if (resumeReplication) {
                try {
                    m_producerPartitionCount = getProducerPartitionCountFromTrackers();
                } catch (final Exception e) {
                    unrecoverable(e);
                    return false;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Recovered with " + m_producerPartitionCount + " partitions");
            }

            // Count before any elastic growth, used by getLastSeenDRId.
            m_preAddProducerPartitionCount = m_producerPartitionCount;
            // Tell receiver the producer partition count
            m_normalReceiver.setProducerPartitionCount(m_producerPartitionCount);
            log.info("Producer cluster " + m_drProducerClusterId + " has " + m_producerPartitionCount +
                    " partitions, this cluster has " + consumerPartitionCount + '.' +
                    " Both clusters use " +
                    (m_hashinatorConsistencyCheck.test(TheHashinator.getConfigurationSignature()) ? "the same" : "different")  +
                    " hashinators.");

            final StringBuilder sb = new StringBuilder();
            // The catalog diff runs only on a fresh start; a mismatch becomes a fatal
            // DRConsumerException carrying the diff text, and the finally block closes the pool.
            if (!resumeReplication && !checkCatalogCompatibility(agreedProtocolVersion,
                    false,
                    m_initialConsumerCatalogCommands.commands, clientResult.m_catalogCommands,
                    m_drProducerClusterId, sb)) {
                throw new DRConsumerException(sb.toString(), true);
            }
            // Tell the dispatcher adapter which tables are replicated from the producer.
            m_dispatcherAdapter.setReplicableTables(m_drProducerClusterId, clientResult.m_catalogCommands, agreedProtocolVersion);

            // With 6 producer and 3 consumer partitions, leading consumer partitions 0 and 2 adds
            // producer partitions 0, 3, 2 and 5.
            m_locallyLedProducerPartitions.addAll(
                    getLedProducerPartitions(m_locallyLedConsumerPartitions, m_producerPartitionCount, consumerPartitionCount));
            log.info("DR consumer for PC" + m_drProducerClusterId + " starting with locally led producer partitions: "
                    + Arrays.toString(m_locallyLedProducerPartitions.toArray()));
            if (log.isDebugEnabled()) {
                log.debug("Locally led producer partitions for PC" + m_drProducerClusterId + " are "
                        + Arrays.toString(m_locallyLedProducerPartitions.toArray()));
            }

            m_clusterTopology = m_factory.createClusterTopology(m_drProducerClusterId, m_locallyLedProducerPartitions);
            // Trackers from setClusterTrackers are used when present, else collected synchronously
            // and this producer cluster's entry taken; receivers are then recovered in place. An
            // interrupt or execution failure is unrecoverable, and the handed-over trackers are
            // cleared either way.
            if (resumeReplication) {
                try {
                    //create trackers from replicated sites
                    if (m_initialTrackers == null) {
                        m_initialTrackers = (Map) m_dispatcherAdapter.collectPerPartitionTrackersSync(this, m_locallyLedProducerPartitions).get((int) m_drProducerClusterId);
                    }
                    recoverPartitionBufferReceivers(m_initialTrackers, m_locallyLedProducerPartitions, true);
                } catch (final InterruptedException | ExecutionException e) {
                    unrecoverable(e);
                }
                m_initialTrackers = null;
            }
            // Limits depend on how many producer partitions are led, so they are computed only
            // once that set is final.
            calculatePartitionBufferLimits();
            //populate the list of clusters the remote producer already knows about
            clientResult.m_client.getClustersAtConnectionTime().forEach(ci ->
                    m_clustersKnownByRemoteProducer.add(Pair.of((byte)ci.getClusterId(),ci.getCreationId()))
            );
            m_pendingStartCursorClusters.entrySet().removeIf( e ->
                    m_clustersKnownByRemoteProducer.contains(Pair.of(e.getKey(),e.getValue().getCreationId()))
            );

            if (m_pendingStartCursorClusters.isEmpty()) {
                m_waitingForStartCursorToSucceed = false;
            }
            DRConnectionService connectionService = m_factory.createConnectionService(m_clusterTopology);
            // The readiness callback installs the service and runs startup; the field is also
            // assigned right after, so later tasks see the service before the callback fires, and
            // the detection future is kept for startup to cancel.
            m_initialClusterDetectionFuture = connectionService.initialize(query, resumeReplication, () -> {
                m_connectionService = connectionService;
                try {
                    startup(resumeReplication);
                } catch (DRConsumerException e) {
                    unrecoverable(e);
                }
            });
            m_connectionService = connectionService;

            // The initial catalog commands are no longer needed once compatibility has been
            // checked.
            clearInitialCatalogCommands();
            log.info("Successfully connected to producer cluster " + m_drProducerClusterId
                    + " at " + clientResult.m_client.getProducerClusterHost());
            success = true;
            return true;
        } finally {
            if (!success) {
                // Clean up network pool
                closeNetworkPool();
            }
        }
    }

    /**
     * Collecting with an empty partition set returns per-cluster tracker data from the sites, and
     * the count is read from this producer cluster's entry; an empty result or a missing entry
     * throws DRConsumerException.
     */
    private int getProducerPartitionCountFromTrackers() throws DRConsumerException {
        // get trackers first
        final Map<Integer, DRDispatcherAdapter.ClusterTrackerData> site0Trackers =
                m_dispatcherAdapter.collectPerPartitionTrackersSync(this, Collections.emptySet());
        if (site0Trackers.isEmpty()) {
            throw new DRConsumerException("No site trackers found on this cluster");
        }
        final DRDispatcherAdapter.ClusterTrackerData clusterTrackers = site0Trackers.get((int)m_drProducerClusterId);
        if (clusterTrackers != null) {
            return clusterTrackers.getProducerPartitionCount();
        }
        throw new DRConsumerException("No site trackers were found for producer cluster " + m_drProducerClusterId);
    }

    /**
     * The returned future may be null, which recoverPartitionBufferReceivers treats as already
     * done.
     */
    Future<?> recoverOne(final int producerPartitionId, int producerClusterId, final DRDispatcherAdapter.PerProducerTrackerData perProducerTracker)
    {
        return m_normalReceiver.recoverPartitionBufferReceiver(producerPartitionId, producerClusterId, perProducerTracker);
    }

    /**
     * Starts recovery for every given partition before waiting on any, so they proceed together; a
     * partition without tracker data is recovered with a null tracker. When not resuming, the
     * partitions are newly covered: they join the led set, get receivers, the limits are
     * recomputed and subscriptions resent.
     */
    void recoverPartitionBufferReceivers(final Map<Integer, DRDispatcherAdapter.PerProducerTrackerData> trackers, Set<Integer> locallyLedProducerPartition,
                                                 boolean resumeReplication) throws InterruptedException, ExecutionException {
        log.info("This node will recover partition buffer receiver " + Arrays.toString(locallyLedProducerPartition.toArray()));
        // Recover a receiver for each producer partition and wait for all of them.
        final List<Future<?>> futList = new ArrayList<>();

        assert(trackers !=null);

        for(final int producerPartitionId :  locallyLedProducerPartition) {
            final DRDispatcherAdapter.PerProducerTrackerData perProducerTracker = trackers.get(producerPartitionId);
            log.info("Starting Receiver for PC" + m_drProducerClusterId + "P" + producerPartitionId +
                    (perProducerTracker != null ? (" at " + perProducerTracker.m_tracker.toShortString()) : " with no tracker"));
            final Future<?> fut = recoverOne(producerPartitionId, m_drProducerClusterId, perProducerTracker);
            futList.add(fut);
        }

        for (Future<?> fut : futList) {
            if (fut != null) {
                fut.get();
            }
        }
        if (!resumeReplication) {
            m_locallyLedProducerPartitions.addAll(locallyLedProducerPartition);
            // Add partition receivers for the newly covered partitions.
            if (m_normalReceiver != null) {
                m_normalReceiver.addPartitionReceiversIfNeed(locallyLedProducerPartition, m_drProducerClusterId);
            }
            //now recalculate partition buffer limits
            calculatePartitionBufferLimits();
            //now re-subscribe for changed partitions
            assert(m_connectionService != null);
            m_connectionService.subscribe(false);
        }
    }

    /**
     * Offers all pending start cursors to one client at a time until one succeeds; timeouts and
     * failures fall through to the next client and an unknown status is unrecoverable. On success
     * each pending cluster is marked known, the map cleared and the deferred subscribe made; an
     * empty map counts as success.
     */
    private boolean startCursor() {
        if (m_pendingStartCursorClusters.isEmpty()) {
            resetPendingSendStartCursor();
            return true;
        }

        boolean success = false;
        for (AbstractDRClient client : getClients()) {
            AbstractDRClient.ResponseSummary resp = client.startCursor(new ArrayList<>(m_pendingStartCursorClusters.values()));
            switch (resp.m_status) {
                case SUCCESS:
                    success = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Successfully sent start cursor to PC" + m_drProducerClusterId);
                    }
                    break;
                case RESPONSE_UNAVAILABLE:
                    // retry the task
                    if (log.isDebugEnabled()) {
                        log.debug("Timeout on start cursor to PC" + m_drProducerClusterId);
                    }
                    break;
                case FAILURE:
                    // retry the task
                    if (log.isDebugEnabled()) {
                        log.debug("Failure on start cursor to PC" + m_drProducerClusterId + ": " + resp.m_failureCause);
                    }
                    break;
                default:
                    // Something went very very wrong.
                    unrecoverable(new DRConsumerException("Unexpected failure on startCursor request to PC" +
                            m_drProducerClusterId + ": " + resp.m_failureCause));
                    break;
            }
            if (success) {
                break;
            }
        }
        if (success) {
            for (Map.Entry<Byte, DRAgent.ClusterInfo> e : m_pendingStartCursorClusters.entrySet()) {
                m_clustersKnownByRemoteProducer.add(Pair.of(e.getKey(),e.getValue().getCreationId()));
            }
            m_pendingStartCursorClusters.clear();
            resetPendingSendStartCursor();
        }
        return success;
    }

    /**
     * The task reschedules itself every 10 seconds while not yet in RECEIVE or while startCursor
     * fails, and the loop ends on success or when scheduleTask refuses it because the dispatcher
     * is disabled or failed.
     */
    private void scheduleToSendStartCursor() {
        submitTask(new DispatcherTask("Send StartCursor to cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                if (getState() != State.RECEIVE) {
                    // Not receiving yet; reschedule to come back again.
                    scheduleTask(this, 10, TimeUnit.SECONDS, false);
                    return;
                }
                if (!startCursor()) {
                    scheduleTask(this, 10, TimeUnit.SECONDS, false);
                }
            }
        });
    }

    /**
     * Picks the first real state once connections are ready, unless the producer side reports this
     * producer cluster as reset. A requested snapshot on a fresh start goes to SYNC unless the
     * coordinator reports the snapshot already complete; every other case goes to RECEIVE, first
     * telling the adapter the sync finished except on a fresh start without snapshot.
     */
    void startup(boolean resumeReplication) throws DRConsumerException {
        if (m_producerState != null &&
                m_producerState.isClusterReset(m_drProducerClusterId, m_drProducerClusterCreationTime)) {
            log.info("Consumer to Cluster " + m_drProducerClusterId + " not resuming as cluster is reset.");
            return;
        }
        if (m_initialClusterDetectionFuture != null) {
            m_initialClusterDetectionFuture.cancel(false);
            m_initialClusterDetectionFuture = null;
        }
        if (m_requestSnapshot && !resumeReplication && !m_coordinator.checkSnapshotCompletion()) {
            // Transitions here run directly on the calling thread rather than being queued.
            transition(State.SYNC, true);
        } else {
            if (!m_requestSnapshot && !resumeReplication) {
                log.info("Consumer to Cluster " + m_drProducerClusterId + " starting replication. " +
                        "Ready to accept normal buffers");
            } else {
                log.info("Consumer to Cluster " + m_drProducerClusterId + " continuing replication. " +
                        "Ready to accept normal buffers");
                m_consumerAdapter.onSyncSnapshotCompletion();
            }
            transition(State.RECEIVE, true);
        }
    }

    /**
     * The handle is kept so the DISABLE transition can cancel a pending retry; it is null when the
     * task's preconditions already fail.
     */
    void scheduleRetryInitialization(InitializationTask task) {
        log.warn("Failed to connect to configured producer cluster " + m_drProducerClusterId + " for " +
                "replication. Retrying in " + m_initializationRetryMillis / 1000 + " seconds...");
        m_retryTask = scheduleTask(task, m_initializationRetryMillis, TimeUnit.MILLISECONDS, false);
    }

    /**
     * The node leading producer partition 0 writes the merged snapshot trackers to the sites and
     * counts down a one-count ZooKeeper latch, while every other node blocks on that latch, so no
     * node leaves SYNC before the trackers are in place. Afterwards readers are resumed and mesh
     * dispatchers started in active-active mode, and the topology is marked dirty so all
     * partitions resubscribe.
     */
    private void transitionToNormalBuffers(Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) {
        log.info("Snapshot sync finished from cluster " + m_drProducerClusterId + ". " +
                "Switching back to regular invocation stream");
        m_consumerAdapter.onSyncSnapshotCompletion();

        boolean doSetSiteTracker = m_locallyLedProducerPartitions.contains(0);
        if (doSetSiteTracker) {
            try {
                Future<ClientResponse> fut;
                fut = m_dispatcherAdapter.setSiteTrackers(this,
                        m_drProducerClusterId, snapshotTrackers);
                ClientResponse response = fut.get();
                if (response.getStatus() != ClientResponse.SUCCESS) {
                    unrecoverable(new DRConsumerException("PC" + m_drProducerClusterId +
                            ": Failed to set merged tracker information on sites after sync snapshot"));
                }
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                unrecoverable(e);
            }
        }

        try {
            ZooKeeper zk = m_consumerAdapter.getZK();
            ZKCountdownLatch latch = new ZKCountdownLatch(zk, "/db/dr_replica_site_trackers_barrier", 1);
            if (doSetSiteTracker) {
                latch.countDown(true);
            } else {
                latch.await();
            }
        } catch (KeeperException | InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unexpected error waiting on ZK latch for site trackers", e);
            }
            unrecoverable(e);
        }

        if (m_consumerAdapter.isActiveActive()) {
            // If our mailbox was paused we can unpause now
            GaldeVo.instance().getNodeDRGateway().resumeAllReadersAsync();
        }
        // Mark all partitions dirty so that they'll resubscribe
        m_clusterTopology.markEverythingDirty();

        if (m_consumerAdapter.isActiveActive()) {
            // start dispatchers for other meshes when sync completion is done.
            m_consumerGateway.submitTask(() -> startMeshDispatchers(snapshotTrackers));
        }
    }

    /**
     * Trackers come from the snapshot, converted per consumer partition, or else from the sites.
     * Each new dispatcher skips the snapshot, gets the trackers before initialize(true) so its
     * resume path can use them, and queues a start cursor that announces this cluster to its
     * producer.
     */
    private void startMeshDispatchers(Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) {
        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> trackers = null;
        if (snapshotTrackers != null && !snapshotTrackers.isEmpty()) {
            trackers = rawTrackersToTrackerData(snapshotTrackers, getConsumerPartitionCount());
        } else {
            // No trackers from the snapshot; get the trackers from sites
            // and use them as a starting point.
            if (log.isDebugEnabled()) {
                log.debug("PC"+m_drProducerClusterId +
                        ": No trackers after snapshot completion. Getting from sites");
            }
            try {
                trackers = m_consumerGateway.getTrackersFromSites();
                if (trackers.isEmpty()) {
                    throw new DRConsumerException("Got empty site trackers");
                }
            } catch (DRConsumerException e) {
                log.error("PC"+m_drProducerClusterId +
                        ": Error trying to get trackers from sites - " + e.getMessage());
                unrecoverable(e);
            }
        }
        // This cluster as a mesh member, with its single DR interface and port, sent in the start
        // cursors below.
        ProducerDRGateway.MeshMemberInfo ourCluster =
                new ProducerDRGateway.MeshMemberInfo((byte) m_drConsumerClusterId, m_consumerAdapter.getClusterCreateTime(),
                m_consumerAdapter.getPartitionCount(), DRProducerProtocol.PROTOCOL_VERSION,
                new ArrayList<HostAndPort>(Arrays.asList(HostAndPort.fromParts(m_consumerAdapter.getDRInterface(), m_consumerAdapter.getDRPort()))));

        if (log.isDebugEnabled()) {
            log.debug("PC"+m_drProducerClusterId +
                    ": Trackers used to initialize other dispatchers - " + trackers);
        }
        for (ProducerDRGateway.MeshMemberInfo clusterInfo : m_initialClusters) {
            if (clusterInfo.m_clusterId == m_drProducerClusterId) {
                continue;
            }

            // The dispatcher is created without requesting a snapshot
            DRConsumerDispatcher newDispatcher = m_consumerGateway.createConsumerDispatcher(clusterInfo, false);
            assert(newDispatcher != null);
            // Populate tracker information on this dispatcher.
            newDispatcher.setClusterTrackers(trackers);
            // Send start cursor will be awaiting connection established.
            newDispatcher.sendStartCursor(ourCluster);
            // Initialize connections (and then onwards to receive at the end)
            newDispatcher.initialize(true);
        }
    }

    /**
     * Outer key is the producer cluster id, inner key the producer partition id. Each site tracker
     * is wrapped and its last-sent log id for every consumer partition set to the tracker's last
     * received log id; with 3 consumer partitions, entries 0, 1 and 2 all get that value.
     */
    private static Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>>
    rawTrackersToTrackerData(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers,
            int consumerPartitionCount) {
        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> trackers = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> e : snapshotTrackers.entrySet()) {
            HashMap<Integer, DRDispatcherAdapter.PerProducerTrackerData> producerTrackers = new HashMap<>();
            trackers.put(e.getKey(), producerTrackers);
            for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> partitionSiteTrackers : e.getValue().entrySet()) {
                DRDispatcherAdapter.PerProducerTrackerData trackerData =
                        new DRDispatcherAdapter.PerProducerTrackerData(partitionSiteTrackers.getValue());
                producerTrackers.put(partitionSiteTrackers.getKey(), trackerData);
                for (int consumerPid=0; consumerPid<consumerPartitionCount; consumerPid++) {
                    // Set the last sent tracker entries to the 'received' value, as the snapshot start point.
                    trackerData.m_lastSentLogIds.put(consumerPid, partitionSiteTrackers.getValue().getLastReceivedLogId());
                }

            }
        }
        return trackers;
    }

    /**
     * The barrier opens first so anything waiting on initialization is released; the DISABLE
     * transition is then queued, and a rejection because the executor is already shut down is
     * ignored.
     */
    private void finish() {
        m_initializationBarrier.countDown();
        try {
            transition(State.DISABLE, false);
        } catch (RejectedExecutionException ignored) { /* executor already shut down */ }
    }

    @Override
    public void transition(State destination, boolean executeDirect) {
        StateTransitionTask task = new StateTransitionTask(destination);
        if (executeDirect) {
            task.run();
        } else {
            submitTask(task);
        }
    }

    /**
     * SYNC and RECEIVE both report ACTIVE; any state not listed falls through to DISABLED.
     */
    DRRoleStats.State getStateForRoleStats() {
        switch(getState()) {
            case SYNC:
            case RECEIVE:
                return DRRoleStats.State.ACTIVE;
            case DISABLE:
                return DRRoleStats.State.STOPPED;
            case INITIALIZE:
                return DRRoleStats.State.PENDING;
        }
        return DRRoleStats.State.DISABLED;
    }

    /**
     * Ignored once DISABLE; otherwise the flag is set so no further task runs. A failure before
     * RECEIVE outside active-active mode crashes globally; otherwise the error is logged, reported
     * to the coordinator only when local, and the dispatcher disabled through finish.
     */
    void unrecoverable(Throwable t, boolean localFailure) {
        // are we disabled already?
        if (m_dispatcherState.getState() == State.DISABLE) {
            return;
        }
        m_encounteredUnrecoverable = true;

        String msg = "Terminating replication" + (t != null ? (": " + t.getMessage()) : "");
        if (m_dispatcherState.getState()!=State.RECEIVE && !m_consumerAdapter.isActiveActive()) {
            // Crash if we're not even replicating yet.
            GaldeVo.crashGlobalGaldeVo("Replication failed before DR startup completed.", true, t);
        } else {
            // Log the error, report it if it was local, and disconnect.
            log.error(msg,t);
            if (localFailure) {
                m_coordinator.reportUnrecoverable(t, m_drProducerClusterId);
            }
            finish();
        }
    }

    /**
     * Hosts are replaced on the primary executor and a parked InitializationTask is resubmitted,
     * so the attach is retried with the new list.
     */
    public void producerTopologyUpdated(ProducerDRGateway.MeshMemberInfo existingCluster) {
        submitTask(new DispatcherTask("Updating topology information from Producer Connect for Cluster " +
                                      existingCluster.m_clusterId) {
            @Override
            public void execute() {
                assert !existingCluster.m_nodes.isEmpty();
                assert existingCluster.m_clusterId == m_drProducerClusterId;
                m_configuredProducerHosts = existingCluster.m_nodes;
                if (m_waitForHostsTask != null) {
                    submitTask(m_waitForHostsTask);
                    m_waitForHostsTask = null;
                }
            }
        });
    }

    /**
     * Unless already disabled, shuts down and waits, leaving the dispatcher in DISABLE so the
     * following initialize rebuilds it with the new hosts.
     */
    private void handleHostnameChange(String newConnectionSource) throws InterruptedException {
        m_configuredProducerHosts = DRConsumerClusterAdapter.DRConsumerClusterAdapterImpl.getProducerHostsList(newConnectionSource);
        if (getState() != DRStateMachine.State.DISABLE) {
            shutdown(true);
        }
    }

    /**
     * Waits for initialization while running, then re-initializes with the cached resume flag,
     * switching producer hosts first if still in INITIALIZE outside active-active mode, and
     * applies the new limits and catalog version. When connections become disabled a running
     * dispatcher is shut down, while a disabled one is left as it is.
     */
    public void updateCatalog(
            int catalogVersion,
            String newConnectionSource,
            boolean usePermits,
            int maxPermits,
            int maxConsumerBytes)
    {
        try {
            if (getState() != State.DISABLE) {
                // Waits until initialization, shutdown or a partition shutdown has opened the
                // barrier. A one-year timeout, which amounts to waiting as long as it takes.
                boolean awaited = m_initializationBarrier.await(365, TimeUnit.DAYS);
                if (!awaited) { return; }
            }
            if (getState() != State.DISABLE || m_consumerAdapter.isConsumerConnectionEnabled()) {
                if (m_consumerAdapter.isConsumerConnectionEnabled()) {
                    if (newConnectionSource != null && getState() == State.INITIALIZE && !m_consumerAdapter.isActiveActive()) {
                         handleHostnameChange(newConnectionSource);
                    }
                    // Note resume flag may be overridden at this point
                    initialize(m_cachedResumeReplicationFlag);
                    configureLimits(usePermits,  maxPermits,  maxConsumerBytes);
                    m_normalReceiver.updateLocalCatalog(catalogVersion);
                } else {
                    shutdown(true);
                }
            }
        } catch (InterruptedException e) { // could be caused by shutdown or interrupt
            log.warn("Unexpected interrupted exception fails catalog update callback", e);
        }
    }

    void swapTables(Set<Pair<String, Long>> swappedTables) {
        try {
            // Table swaps are forwarded once initialization has opened the barrier and only while
            // replication is live. The set is kept so it can be read back later.
            if (m_initializationBarrier.await(365, TimeUnit.DAYS) &&
                    getState() != DRStateMachine.State.DISABLE &&
                    m_consumerAdapter.isConsumerConnectionEnabled()) {
                m_lastLocalSwappedTables = swappedTables;
                m_normalReceiver.swapLocalTables(swappedTables);
            }
        } catch (InterruptedException e) { // This should only be caused by interrupt
            log.warn("Unexpected interrupted exception fails table swap callback", e);
        }
    }

    /**
     * Retries finalizePromotePartition when the blocker node changes; m_stop is set when the node
     * was already gone at registration, so a later event does not promote a second time.
     */
    private class BlockerWatcher implements Watcher {
        final int m_partitionId;
        boolean m_stop;

        public BlockerWatcher(int partitionId){
            m_partitionId = partitionId;
        }

        @Override
        public void process(WatchedEvent event) {
            if (!m_stop) {
                finalizePromotePartition(m_partitionId);
            }
        }
    }

    /**
     * exists returns null when the migration blocker node is absent, meaning the old receivers are
     * gone; otherwise the watcher stays registered and retries the promotion on the next event. A
     * ZooKeeper error or interrupt is unrecoverable.
     */
    private boolean oldReceiversHaveShutdown(int partitionId) {
        String blockerpath =
            ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                    ConsumerDRGatewayImpl.getLeaderMigrationBlockerName(m_drProducerClusterId, partitionId));
        BlockerWatcher watcher = new BlockerWatcher(partitionId);
        try {
            boolean deleted = m_consumerAdapter.getZK().exists(blockerpath, watcher) == null;
            if (deleted) { watcher.m_stop = true; }
            log.debug("ZK blocker deleted=" + deleted);
            return deleted;
        } catch (InterruptedException | KeeperException e) {
            unrecoverable(e);
            return false;
        }
    }

    /**
     * Takes over producer partitions for a newly led consumer partition once the old receivers are
     * gone. It acts only after attach and in RECEIVE, and fails the dispatcher in SYNC; each
     * covered producer partition is drained through the MP coordinator and its trackers then
     * collected asynchronously.
     */
    public void finalizePromotePartition(final int partitionId) {
        DispatcherTask promoteTask = new DispatcherTask("Finalizing promoting partition " + partitionId) {
            @Override
            public void execute() {
                // nothing to do until the producer partition count is known
                if (m_producerPartitionCount > 0) {
                    State state = getState();
                    if (state == State.RECEIVE) {
                        // First check that old receivers of partition have shutdown because of SPI migration
                        if (!oldReceiversHaveShutdown(partitionId)) {
                            return;
                        }

                        // recompute locallyLedProducerPartitions
                        Set<Integer> newLocallyLedConsumerPartitions = new HashSet<Integer>();
                        newLocallyLedConsumerPartitions.add(partitionId);
                        Set<Integer> newLocallyLedProducerPartitions =
                                getLedProducerPartitions(newLocallyLedConsumerPartitions, m_producerPartitionCount,
                                        getConsumerPartitionCount());
                        if (newLocallyLedProducerPartitions.isEmpty()) {
                            log.info("No new partition will be covered for Cluster " + m_drProducerClusterId +
                                     " after promoting consumer partition " + partitionId);
                            return;
                        }
                        log.info("This node receives DR data from cluster " + m_drProducerClusterId + "'s partition " +
                                Arrays.toString(m_locallyLedProducerPartitions.toArray()) + ", producer partition " +
                                Arrays.toString(newLocallyLedProducerPartitions.toArray()) + " will be covered");
                        for (final int producerPID: newLocallyLedProducerPartitions) {
                            // Work item that collects the trackers for the producer partition
                            // once the MP coordinator has drained it
                            DispatcherTask postDrainWork = new DispatcherTask("Collect Tracker for P" + producerPID) {
                                @Override
                                public void execute() {
                                    try {
                                        m_dispatcherAdapter.collectPerPartitionTrackersASync(
                                                DRConsumerDispatcher.this, getConsumerPartitionCount(),
                                                producerPID);
                                    } catch (DRConsumerException | InterruptedException e) {
                                        unrecoverable(e);
                                    }
                                }
                            };
                            drainMPForProducerPartition(producerPID, postDrainWork);
                            // When dropping local, check the drop barrier for partition 0 here.
                            if (m_consumerGateway.isDropLocal() && producerPID == 0) {
                                m_connectionService.checkDropBarrier(true);
                            }
                        }
                        // The consumer partition joins the led set only after the drains for its
                        // producer partitions are requested.
                        m_locallyLedConsumerPartitions.add(partitionId);
                    } else if (state == State.SYNC) {
                        unrecoverable(new DRConsumerException("Failed to promote consumer to cluster "
                                + m_drProducerClusterId + " for partition " + partitionId + " during sync snapshot."));
                    }
                }
            }
        };
        submitTask(promoteTask);
    }

    /**
     * The coordinator gets a callback that submits postRenegWork to the primary executor.
     */
    private void renegMPForProducerPartition(final int producerPID, final DispatcherTask postRenegWork) {
        m_mpCoordinator.sendRenegMessage(m_drProducerClusterId, producerPID,
                () -> submitTask(postRenegWork));
    }

    /**
     * The coordinator gets a callback that submits postDrainWork to the primary executor.
     */
    private void drainMPForProducerPartition(final int producerPID, final DispatcherTask postDrainWork) {
        m_mpCoordinator.sendDrainMessage(m_drProducerClusterId, producerPID,
                () -> submitTask(postDrainWork));
    }

    DRConsumerStats getStatsContext() {
        return m_stats;
    }

    DRConsumerClusterStats getClusterStats() {
        return m_clusterStats;
    }

    /**
     * Checks who answered: refused outright while debug clients are disabled, closed with a null
     * result when the producer side reports the answering cluster as reset, and closed with a null
     * result and a collision code in stats when the cluster id or creation id differs from the
     * expected pair.
     */
    DrClientResult createClient(HostAndPort producer) throws DRConsumerException {
        assert m_network != null;
        if (m_debugClientsDisabled) {
            throw new DRConsumerException("Debug Clients Disabled prevents connection to " + producer.getHost());
        }

        DrClientResult clientResult = m_factory.createClient(m_network, producer.getHost(), producer.getPort(),
                m_drConsumerClusterId, m_consumerAdapter.getClusterCreateTime(),
                m_consumerAdapter.getInstanceId().getTimestamp(),
                m_consumerAdapter.getDRInterface(), m_consumerAdapter.getDRPort(),
                m_consumerAdapter.getConfiguredSslContext(),
                m_consumerAdapter.isSslHostCheckConfigured(),
                m_clusterStats);

        AbstractDRClient client = clientResult.m_client;
        DRAgent.ClusterInfo clusterInfo = client.getActualProducerClusterInfo();
        if (m_producerState != null && m_producerState.isClusterReset(
                (byte) clusterInfo.getClusterId(), clusterInfo.getCreationId())) {
            log.warn("Cluster at " + producer.getHost() + " is a member of already-reset cluster.");
            client.close();
            return null;
        }

        if (!isExpectedProducerCluster(clusterInfo)) {
            log.warn("Host " + producer.getHost() + " is a member of cluster " +
                    client.getActualProducerClusterInfo().getClusterId() + '/' +
                    client.getActualProducerClusterInfo().getCreationId() + " instead of the expected cluster " +
                    m_drProducerClusterId + '/' + m_expectedProducerClusterCreationId);
            if (m_clusterStats!=null) {
                m_clusterStats.update(m_drProducerClusterId, DRCtrlRespFailure.CONSUMER_CONVERSATION_COLLISION.errorCode());
            }
            client.close();
            clientResult = null;
        }

        return clientResult;
    }

    public AbstractDRClient getClient(String host) {
        Preconditions.checkState(m_connectionService != null);
        return m_connectionService.getClient(host);
    }

    public List<AbstractDRClient> getClients() {
        Preconditions.checkState(m_connectionService != null);
        return m_connectionService.getClients();
    }

    public byte getProducerClusterId() {
        return m_drProducerClusterId;
    }

    public int getConsumerClusterId() {
        return m_drConsumerClusterId;
    }

    public long getProducerClusterCreationId() {
        return m_expectedProducerClusterCreationId;
    }

    /**
     * Runs on the caller's thread, unlike disconnectClient which is queued; does nothing before a
     * connection service exists.
     */
    @Override
    public void connectionLost(String host, Long source) {
        if (m_connectionService != null) {
            m_connectionService.connectionLost(host, source);
        }
    }

    @Override
    public void disconnectClient(final String host) {
        submitTask(new DispatcherTask("Disconnect DR client to " + host) {
            @Override
            protected void execute() {
                if (m_connectionService != null) {
                    m_connectionService.disconnectClient(host);
                }
            }
        });
    }
    public void acceptPromotion() {
        submitTask(new DispatcherTask("Promote to global leader"){
            @Override
            public void execute() {

            }
        });
    }

    /**
     * Only in active-active mode and only once per dispatcher, calls pauseAndCheckForEmptyDatabase
     * before a sync snapshot.
     */
    void syncSnapshotPreconditions() throws DRConsumerException {
        if (m_consumerAdapter.isActiveActive()) {
            // need to ensure replicating dbs before starting snapshot sync. pause and check for replicating table names
            if (m_hasCheckedSnapshotPreconditions) { return; }

            m_dispatcherAdapter.pauseAndCheckForEmptyDatabase();
            m_hasCheckedSnapshotPreconditions = true;
        }
    }

    /**
     * Valid only in RECEIVE; the follow-up is bound to the current state object and dropped if it
     * is replaced first, and it redetects the cluster before resubscribing.
     */
    void reportBufferStreamGap(final int partitionId, final long expectedDRId) {
        Preconditions.checkState(m_dispatcherState.m_state == State.RECEIVE);
        submitTask(new StateTask(m_dispatcherState,
                "Sequence number gap detected for P" + partitionId + " expected drId " +
                        DRLogSegmentId.getDebugStringFromDRId(expectedDRId)) {
            @Override
            public void execute() {
                m_connectionService.detectCluster(true);
                m_connectionService.subscribe(false);
            }
        });
    }

    /**
     * Differing partition counts or a failed hashinator check make it heterogeneous; after an
     * elastic change the check always fails.
     */
    boolean isUpstreamHeterogeneous() {
        if (m_producerPartitionCount != m_consumerAdapter.getPartitionCount()) {
            return true;
        }
        return !m_hashinatorConsistencyCheck.test(TheHashinator.getConfigurationSignature());
    }

    public int getConsumerPartitionCount() {
        return m_consumerAdapter.getPartitionCount();
    }

    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    public DRConsumerMpCoordinatorImpl getMpCoordinator() {
        return m_mpCoordinator;
    }

    public void initializeBufferReceiver() {
        m_normalReceiver = m_factory.createNormalReceiver();
    }

    public Map<Integer, byte[]> getPartitionKeys() {
        return m_partitionKeys;
    }

    Set<Integer> getLocallyLedPartitions() {
        return m_locallyLedProducerPartitions;
    }

    ClusterTopology getClusterTopology() {
        return m_clusterTopology;
    }

    // Compute the producer partition ids from the consumer partition ids
    static Set<Integer> getLedProducerPartitions(Set<Integer> consumerPartitions, int producerPartitionCount, int consumerPartitionCount) {
        // Consumer partition c leads producer partitions c, c+n, c+2n and so on below the producer
        // count, n being the consumer count; with 7 producer and 3 consumer partitions, consumer
        // partitions {0, 2} lead {0, 3, 6, 2, 5}. The MP partition is added only when its id is in
        // the input set.
        Set<Integer> ledProducerPartitions = new HashSet<>();
        // SP
        for (Integer consumerPartitionId: consumerPartitions) {
            for (int producerPartitionId = consumerPartitionId;
                    producerPartitionId < producerPartitionCount; producerPartitionId += consumerPartitionCount) {
                ledProducerPartitions.add(producerPartitionId);
            }
        }
        // MP
        if (consumerPartitions.contains(MpInitiator.MP_INIT_PID)) {
            ledProducerPartitions.add(MpInitiator.MP_INIT_PID);
        }
        return ledProducerPartitions;
    }

    /*
     * @return False if catalogs are incompatible, true otherwise
     */
    static boolean checkCatalogCompatibility(int protocolVersion, boolean strict,
            String localCatalogCommands, String remoteCatalogCommands, byte remoteClusterId, StringBuilder sb) {
        assert(localCatalogCommands != null);
        assert(remoteCatalogCommands != null);

        // A local catalog that fails to parse propagates its exception; only a remote parse
        // failure becomes false with a message in sb.
        Catalog localCatalog = DRCatalogDiffEngineHelper.deserializeCatalogCommandsForDr(localCatalogCommands);
        Catalog remoteCatalog;

        try {
            remoteCatalog = DRCatalogDiffEngineHelper.deserializeCatalogCommandsForDr(remoteCatalogCommands);
        } catch (Exception e) {
            sb.append("Local cluster is unable to interpret the remote cluster's catalog and replication will break:\n");
            sb.append(e.getMessage());
            return false;
        }
        return doCatalogDiff(protocolVersion, strict, localCatalog, remoteCatalog, remoteClusterId, sb);
    }

    static boolean doCatalogDiff(int protocolVersion, boolean strict, Catalog localCatalog, Catalog remoteCatalog, byte remoteClusterId,
                       StringBuilder sb) {
        return DRCatalogDiffEngineHelper.doCatalogDiff(protocolVersion, strict, localCatalog, remoteCatalog, remoteClusterId, sb);
    }

    String getLocalCatalogCommands(int protocolVersion) {
        return m_consumerAdapter.getLocalCatalogCommands(protocolVersion).commands;
    }

    void clearInitialCatalogCommands() {
        m_initialConsumerCatalogCommands = null;
    }

    public boolean usePermits() {
        return m_usePermits;
    }

    public boolean isPaused() {
        return m_pause;
    }

    public int getPerPartitionConsumerBufferMax() {
        return m_perPartitionConsumerBufferMax;
    }

    public int getPerPartitionDRBufferConsumerBytesMax() {
        return m_perPartitionConsumerBufferBytesMax;
    }

    public int getPartitionResubscribeThreshold() {
        return m_partitionResubscribeThreshold;
    }

    /**
     * Copies the list without the local cluster's own entry; may be set only once.
     */
    public void setInitialClusters(List<ProducerDRGateway.MeshMemberInfo> initialClusters) {
        assert(m_initialClusters == null);
        List<ProducerDRGateway.MeshMemberInfo> filteredList = new ArrayList<>();
        for (ProducerDRGateway.MeshMemberInfo info: initialClusters) {
            if (info.m_clusterId == m_drConsumerClusterId) {
                continue;
            }
            filteredList.add(info);
        }
        m_initialClusters = filteredList;
    }

    /**
     * A known cluster id has its node list replaced in place, an unknown one is appended, and the
     * local cluster id is ignored.
     */
    public void updateInitialClusters(ProducerDRGateway.MeshMemberInfo newCluster) {
        if (newCluster.m_clusterId == m_drConsumerClusterId) {
            return;
        }
        for (ProducerDRGateway.MeshMemberInfo info: m_initialClusters) {
            if (info.m_clusterId == newCluster.m_clusterId) {
                info.m_nodes.clear();
                info.m_nodes.addAll(newCluster.m_nodes);
                return;
            }
        }
        m_initialClusters.add(newCluster);
    }

    /**
     * Keeps only this producer cluster's entry, null when missing, in which case attachToMaster's
     * resume path collects trackers from sites instead.
     */
    public void setClusterTrackers(Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> clusterTrackers) {
        assert(m_initialClusters == null);
        m_initialTrackers = (clusterTrackers.get((int)m_drProducerClusterId));
    }

    /**
     * Values below the minimums are raised before storing, so bufferLimit 100 becomes 256 with the
     * default minimum; the per-partition values are then recomputed.
     */
    public void configureLimits(boolean usePermits, int bufferLimit, int bufferBytes) {
        // don't let these be below the minimums....
        if (bufferLimit < CONSUMER_BUFFER_LIMIT_MIN) {
            bufferLimit = CONSUMER_BUFFER_LIMIT_MIN;
        }
        if (bufferBytes < CONSUMER_BUFFER_LIMIT_BYTES_MIN) {
            bufferBytes = CONSUMER_BUFFER_LIMIT_BYTES_MIN;
        }
        m_usePermits = usePermits;
        m_perPartitionConsumerBufferLimitConfig = bufferLimit;
        m_perPartitionConsumerBufferBytesLimitConfig = bufferBytes;
        calculatePartitionBufferLimits();
    }

    /**
     * Splits the configured limits evenly over the led producer partitions with a floor at the
     * minimums: 2048 buffers over 4 partitions gives 512, while 512 over 4 gives 128, raised to
     * the default 256. The resubscribe threshold is half the per-partition count and at least half
     * the minimum, so 512 gives 256; with no led partitions the minimums apply.
     */
    public void calculatePartitionBufferLimits() {
        if (m_locallyLedProducerPartitions.size() == 0) {
            m_perPartitionConsumerBufferMax = CONSUMER_BUFFER_LIMIT_MIN;
            m_perPartitionConsumerBufferBytesMax = CONSUMER_BUFFER_LIMIT_BYTES_MIN;
        } else {
            m_perPartitionConsumerBufferMax = m_perPartitionConsumerBufferLimitConfig / m_locallyLedProducerPartitions.size();
            m_perPartitionConsumerBufferBytesMax = m_perPartitionConsumerBufferBytesLimitConfig / m_locallyLedProducerPartitions.size();
            // ensure values are not below the minimums...
            if (m_perPartitionConsumerBufferBytesMax <= CONSUMER_BUFFER_LIMIT_BYTES_MIN) {
                m_perPartitionConsumerBufferBytesMax = CONSUMER_BUFFER_LIMIT_BYTES_MIN;
            }
            if (m_perPartitionConsumerBufferMax <= CONSUMER_BUFFER_LIMIT_MIN) {
                m_perPartitionConsumerBufferMax = CONSUMER_BUFFER_LIMIT_MIN;
            }
        }
        // resubscribe threshold is half of the per-partition buffer limit
        m_partitionResubscribeThreshold = m_perPartitionConsumerBufferMax / 2;
        // don't go below half of the minimum buffer limit
        if (m_partitionResubscribeThreshold < (CONSUMER_BUFFER_LIMIT_MIN / 2)) {
            m_partitionResubscribeThreshold = (CONSUMER_BUFFER_LIMIT_MIN / 2);
        }
        log.info("DR Consumer Partition Max Buffers " +
                m_perPartitionConsumerBufferMax + ", Max Buffer Bytes " +
                m_perPartitionConsumerBufferBytesMax + " and Resubscribe threshold is " +
                m_partitionResubscribeThreshold + " Use Permits is: " + usePermits());
    }

    public DRNormalBufferReceiver getDRNormalBufferReceiver() {
        return m_normalReceiver;
    }

    /**
     * Blocks the caller until the task has run; enabling sets the flag that makes createClient
     * throw and reports each current client's connection as lost. Interrupts and failures while
     * waiting are ignored.
     */
    public void detachableForTest(final boolean detachNow) {
        Future<?> clientsDisabled;
        clientsDisabled = submitTask(new DispatcherTask("Debug Set Clients Disabled to "
                + detachNow + " for producer cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                m_debugClientsDisabled = detachNow;
                if (detachNow) {
                    if (m_connectionService != null) {
                        List<AbstractDRClient> clients = m_connectionService.getClients();
                        for (AbstractDRClient cl : clients) {
                            m_connectionService.connectionLost(cl.m_host, cl.m_instance);
                        }
                    }
                }
            }
        });
        try {
            clientsDisabled.get();
        } catch (InterruptedException | ExecutionException e) {
            // Eat
        }
    }

    /**
     * The volatile flag is read through isPaused, so no task is needed.
     */
    public void pause() {
        log.info("Paused the ConsumerDispatcher for ProducerCluster " + m_drProducerClusterId);
        m_pause = true;
    }

    /**
     * Clears the flag and, when connected, resends subscriptions on the primary executor.
     */
    public void resume() {
        log.info("Resumed the ConsumerDispatcher for ProducerCluster " + m_drProducerClusterId);
        m_pause = false;
        if (m_connectionService != null) {
            submitTask(new DispatcherTask("Resubscribe producer cluster " + m_drProducerClusterId + " on resume") {
                @Override
                public void execute() {
                    m_connectionService.sendSubscriptions();
                }
            });
        }
    }

    Set<Pair<String, Long>> getLastLocalSwappedTables() {
        return m_lastLocalSwappedTables;
    }

    void resetLastLocalSwappedTables() {
        m_lastLocalSwappedTables = null;
    }

    /**
     * Queued so the pending map changes only on the primary executor.
     */
    void removePendingStartCursor(final byte clusterId) {
        submitTask(new DispatcherTask("Remove pending start cursor for cluster " + clusterId) {
            @Override
            public void execute() {
                m_pendingStartCursorClusters.remove(clusterId);
            }
        });
    }

    /**
     * Removes the cluster from the initial list only while in SYNC, before startMeshDispatchers
     * walks that list.
     */
    void removeStaleInitialCluster(final byte clusterId) {
        submitTask(new DispatcherTask("Remove reset cluster from initial clusters list") {
            @Override
            public void execute() {
                if (m_dispatcherState.m_state == State.SYNC) {
                    assert(m_initialClusters != null);
                    m_initialClusters.removeIf(meshMemberInfo -> meshMemberInfo.getClusterId() == clusterId);
                }
            }
        });
    }

    /**
     * Acts only in drop-local mode with a latch stored by checkDropBarrier: optionally counts
     * down, then deactivates this dispatcher through the gateway once the latch reaches zero.
     * ZooKeeper errors and interrupts are only logged at debug level.
     */
    void deactivateForDropLocal(boolean countDown) {
        if (m_consumerGateway.isDropLocal() && m_dropBarrier != null) {
            try {
                if (countDown) {
                    m_dropBarrier.countDown(false);
                }
                if (m_dropBarrier.isCountedDown()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Deactivate Dispatcher " + m_drProducerClusterId + " for drop cluster");
                    }
                    m_consumerGateway.deactivateConsumerDispatcher(m_drProducerClusterId);
                }
            } catch (KeeperException | InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unexpected error count down ZK latch for drop current cluster", e);
                }
            }
        }
    }

    /**
     * A shrink also lowers m_preAddProducerPartitionCount, and the hashinator check is forced to
     * fail. With 2 consumer partitions leading {0}, growth from 4 to 6 producer partitions moves
     * the led set from {0, 2} to {0, 2, 4}, adding receivers and resubscribing; shrinking back to
     * 4 removes 4 and shuts its receiver down, and limits are recalculated in both cases.
     */
    void handleProducerClusterElasticChange(final int newProducerPartitionCount) {
        submitTask(new DispatcherTask("Handle producer cluster elastic change") {
            @Override
            protected void execute() {
                // on shrink, remember the new count as the pre-add partition count
                if (m_producerPartitionCount > newProducerPartitionCount) {
                    m_preAddProducerPartitionCount = newProducerPartitionCount;
                }
                m_producerPartitionCount = newProducerPartitionCount;
                m_normalReceiver.setProducerPartitionCount(m_producerPartitionCount);
                // It's not comparable anymore.
                m_hashinatorConsistencyCheck = localSignature -> false;
                Set<Integer> newLocallyLedProducerPartitions =
                    getLedProducerPartitions(m_locallyLedConsumerPartitions, newProducerPartitionCount, getConsumerPartitionCount());
                if (newLocallyLedProducerPartitions.size() > m_locallyLedProducerPartitions.size()) {
                    m_locallyLedProducerPartitions.addAll(newLocallyLedProducerPartitions);
                    calculatePartitionBufferLimits();
                    m_normalReceiver.addPartitionReceiversIfNeed(m_locallyLedProducerPartitions, m_drProducerClusterId);
                    subscribe();
                } else if (newLocallyLedProducerPartitions.size() < m_locallyLedProducerPartitions.size()) {
                    Set<Integer> removedPartitions = new HashSet<>(m_locallyLedProducerPartitions);
                    removedPartitions.removeAll(newLocallyLedProducerPartitions);
                    m_locallyLedProducerPartitions.removeAll(removedPartitions);
                    m_normalReceiver.startPartitionReceiverShutdown(removedPartitions);
                    log.info("Shutting down partition receivers for PC " + m_drProducerClusterId + " partitions " +
                    removedPartitions + " because of Elastic Shrink");
                    for (int pid : removedPartitions) {
                        m_normalReceiver.shutdownOnePartition(pid);
                    }
                    calculatePartitionBufferLimits();
                }
                // Else it's a no-op.
            }
        });
    }

}
