package org.galdevo.dr2;

import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.FluentIterable;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.DRRoleStats;
import org.galdevo.ProducerDRGateway;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;
import org.galdevo.StartAction;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.compiler.deploymentfile.ConsumerLimitType;
import org.galdevo.compiler.deploymentfile.DrType;
import org.galdevo.dr2.AbstractDRClient.DRClientResponseHandler;
import org.galdevo.dr2.AbstractDRClient.DRClientResponseTask;
import org.galdevo.dr2.DRConsumerClusterAdapter.DRConsumerClusterAdapterImpl;
import org.galdevo.dr2.DRConsumerComponentFactory.DRConsumerComponentFactoryImpl;
import org.galdevo.dr2.DRConsumerProtocol.QueryResponse;
import org.galdevo.dr2.DRConsumerStatsBase.DRConsumerNodeStatsBase;
import org.galdevo.dr2.DRConsumerStatsBase.DRConsumerPartitionStatsBase;
import org.galdevo.iv2.Cartographer;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent.ClusterInfo;
import org.galdevo.pmsg.DRAgent.NodeInfo;

/**
 * Serves three roles in one object: the ConsumerDRGateway the server drives, the
 * DRClientResponseHandler configured on the gateway's own factory so response tasks run on the
 * gateway executors (addListener and offer throw instead), and the ClientInterfaceRepairCallback
 * that reports partition leader changes, which keep m_locallyLedConsumerPartitions current.
 */
public class ConsumerDRGatewayImpl implements ConsumerDRGateway,
                                              DRClientResponseHandler,
                                              ClientInterfaceRepairCallback
{
    private static final VoltLogger m_consumerLog = new VoltLogger("DRAGENT");

    // Milliseconds to wait to initialize again
    private static final int INIT_RETRY_MILLIS = Integer.getInteger("DR_INITIALIZATION_RETRY_MS", 10000 /* ten seconds */);

    // Timeout to get Table Stats when checking if database is empty
    private static final int TABLE_STATS_TIMEOUT_MILLIS = Integer.getInteger("DR_TABLE_STATS_TIMEOUT_MS", 60 * 1000);

    // The dispatcher adapter, used to retrieve the dispatchers, and for dispatching MP txns.
    // This reference is set to null on shutdown, so readers must check it each time they use it.
    private final AtomicReference<DRDispatcherAdapter> m_dispatcherAdapter;

    // MP Transaction Coordinator for the consumer
    private DRConsumerMpCoordinatorImpl m_mpCoordinator = null;

    // The consumer cluster adapter, used to retrieve configuration and cluster resources
    private final DRConsumerClusterAdapter m_consumerClusterAdapter;

    /**
     * Built from the cluster adapter in the constructor and bound to this gateway each time
     * setupInternal runs; every dispatcher receives it, and shutdown resets its persistent state.
     */
    private final DRConsumerCoordinator m_coordinator;

    // Factory used for the network pool and clients; also holds the response handler
    private final DRConsumerComponentFactoryImpl m_factory;

    /**
     * Used for the table statistics call, for execute-task calls that create empty trackers, and
     * as an argument to the dispatcher adapter, the MP coordinator and each dispatcher.
     */
    private final ClientInterface m_clientInterface;

    /**
     * Host id of this node; a partition counts as locally led when the host part of its master
     * HSId equals this value.
     */
    private final int m_hostId;

    /**
     * Cluster id of this consumer; passed to every client and dispatcher, and compared with the
     * elected leader so this cluster never creates a dispatcher for itself.
     */
    private final byte m_consumerClusterId;

    /**
     * Supplies partition ids and their current master HSIds, read when the locally led set is
     * built, when a new dispatcher reports current leaders, and when trackers are reset.
     */
    private final Cartographer m_cartographer;

    /**
     * Passed only to the MP coordinator when verifyStableResources creates it.
     */
    private final HostMessenger m_hostMessenger;

    // Set up in setupExecutors
    private ScheduledExecutorService m_executor;

    // Set up in setupExecutors, alongside m_executor
    private ScheduledExecutorService m_responseExecutor;

    /**
     * Set to true only by acceptPromotion, on the executor and only while the adapter exists; from
     * then on every dispatcher made by createConsumerDispatcher is promoted straight away. Nothing
     * in this class sets it back to false, not even shutdown.
     */
    private boolean m_isLeader;

    /**
     * Passed to each dispatcher created here and cleared by shutdown; this class itself never adds
     * entries to it.
     */
    private final Map<Integer, DRInvocationAdapter> m_sharedAdapters = new HashMap<>();

    // Expected conversation members, by producer cluster id
    private final Map<Byte, MeshMemberInfo> m_conversationFileMeshMembers = new HashMap<>();

    // Consumer partitions whose leader is on this host
    private Set<Integer> m_locallyLedConsumerPartitions = ImmutableSet.of();

    // Hosts we need to connect to; initially the configured remote hosts,
    // but updated with discovered hosts from producer topology updates.
    List<HostAndPort> m_hostsForConnect = null;

    /**
     * True once connect has returned true; initializeInternal returns at once while it is set.
     * setupInternal clears it, and so does updateCatalog when the consumer connection has been
     * disabled, so a later enable can connect again.
     */
    private boolean m_connected;
    /**
     * Selects the resume branch of connect, which restores dispatchers from site trackers instead
     * of requesting a snapshot. It is set when initialize finds valid trackers or when
     * updateCatalog runs while dispatchers exist.
     */
    private boolean m_resumeReplication = false;
    /**
     * Cleared when tracker recovery in initialize fails; after that initializeInternal returns
     * without connecting, and nothing in this class sets it back to true.
     */
    private boolean m_doInitialize = true;
    /**
     * Producer cluster id that the snapshot came from, or -1 while unknown. Its dispatcher holds
     * the initial cluster list, so topology updates and deactivations of other producers are
     * reported to that dispatcher.
     */
    private byte m_dataSourceCluster = -1;
    /**
     * Preferred snapshot cluster id; -1 makes connect elect a leader with findLeader, any other
     * value makes it look that cluster up with getLeaderMemberInfo. updateCatalog replaces it only
     * while no dispatcher exists.
     */
    private byte m_snapshotSource;

    // Trackers retrieved from the sites during initialize, cached until connect succeeds
    private Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> m_initialTrackers = null;

    // True when initialization could not proceed and should be tried again once the configuration changes
    private boolean m_reinitialize;
    /*
     * The pending initialize retry. It is kept so shutdown can cancel it; otherwise the retry
     * would still run after shutdown has reset the state it uses.
     */
    private Future<?> m_retryInitializeFuture;

    /**
     * One cluster-level stats source for the whole gateway, registered in the constructor; each
     * dispatcher is recorded in it as it is created.
     */
    DRConsumerClusterStats m_consumerClusterStats;

    // Set when drop of the local cluster has been requested
    private volatile boolean m_dropLocal = false;

    /**
     * Limit mode chosen by configureLimits: true limits the consumer by buffer count, false by
     * bytes. All three limit fields are handed together to each new dispatcher and to each
     * dispatcher on a catalog update.
     */
    private boolean m_usePermits;
    /**
     * Buffer count limit from maxbuffers, only used while m_usePermits is true.
     */
    private int m_consumerBuffersMax;
    /**
     * Byte limit parsed from maxsize by getConsumerBufferBytesLimit, only used while m_usePermits
     * is false.
     */
    private int m_consumerBufferBytesMax;

    // Used to determine the startup snapshot source.
    private final boolean m_isDatabaseEmpty;

    /**
     * Provides the producer DR state, cast to ProducerDRState, that tells createConsumerDispatcher
     * whether a producer cluster was reset and is passed on to every dispatcher.
     */
    private final ProducerDRGateway m_producerDRGateway;

    /**
     * Order matters here: the factory gets its response handler before any client is created, the
     * coordinator exists before setupInternal configures it, and m_isDatabaseEmpty is computed
     * before setupInternal creates the dispatcher adapter, which takes that flag. Executors and
     * limits follow, and the cluster stats source is registered last.
     */
    public ConsumerDRGatewayImpl(ClientInterface clientInterface, Cartographer cartographer,
            HostMessenger hostMessenger, byte clusterId, byte snapshotSource,
            String drInterface, int drPort, DrType drDeploymentConfig, ProducerDRGateway producerDRGateway)
    {
        m_producerDRGateway = producerDRGateway;
        m_clientInterface = clientInterface;
        m_hostId  = hostMessenger.getHostId();
        m_consumerClusterId = clusterId;
        m_cartographer = cartographer;
        m_hostMessenger = hostMessenger;
        m_snapshotSource = snapshotSource;

        //Configure the factory
        m_factory = new DRConsumerComponentFactoryImpl();
        // The gateway itself becomes the response handler of this factory; connect and
        // checkLeaderCatalogCompatibility use the same factory for their network pools and
        // clients.
        m_factory.configureResponseHandler(this);

        m_consumerClusterAdapter = new DRConsumerClusterAdapterImpl(drInterface, drPort, drDeploymentConfig);
        m_coordinator = new DRConsumerCoordinator(m_consumerClusterAdapter);

        // Runs a synchronous table statistics call, so construction can wait up to
        // TABLE_STATS_TIMEOUT_MILLIS; the result is computed once and kept for the life of the
        // gateway.
        m_isDatabaseEmpty = isDatabaseEmpty();
        // Starts as null so verifyStableResources, called from setupInternal just below, sees no
        // adapter and builds one.
        m_dispatcherAdapter = new AtomicReference<>(null);
        setupInternal();

        // Executors are created only here; a later setupInternal during restart leaves them
        // running.
        setupExecutors();

        // A null deployment section keeps the default limit values of the fields.
        configureLimits(drDeploymentConfig);

        m_consumerClusterStats = new DRConsumerClusterStats(m_consumerClusterId);
        // Removing any source already registered for this selector leaves only this gateway's
        // cluster stats answering it.
        GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRCONSUMERCLUSTER);
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.DRCONSUMERCLUSTER,
                m_consumerClusterStats);


    }

    /**
     * Attaches the coordinator to this gateway, creates the dispatcher adapter and MP coordinator
     * if needed, and reloads the configured producer hosts.
     */
    private void setupInternal() {
        // attach coordinator to consumers
        m_coordinator.configure(this);

        // Builds the adapter and MP coordinator only when the adapter reference is null, so the
        // first setup and each restart after shutdown both get a fresh pair while repeated calls
        // do nothing.
        verifyStableResources();


        // Resets the connect list to the hosts from the deployment, dropping any nodes that
        // producerTopologyUpdated added before.
        m_hostsForConnect = m_consumerClusterAdapter.getConfiguredProducerHosts();

        // A fresh setup must connect again before initializeInternal will skip its work.
        m_connected = false;
    }

    /**
     * Creates both executors once, each with a single thread from the same thread factory. Because
     * shutdown never sets these fields back to null, the null check keeps them for the whole life
     * of the gateway, even after they were shut down.
     */
    private void setupExecutors() {
        if (m_executor == null || m_responseExecutor == null) {
            ThreadFactory factory = CoreUtils.getThreadFactory(null,
                    "DRConsumerGateway", 262144, false);
            m_executor = new ScheduledThreadPoolExecutor(1, factory);
            m_responseExecutor = new ScheduledThreadPoolExecutor(1, factory);
        }
    }

    // Creates the dispatcher adapter and MP coordinator if they are not set up yet.
    private void verifyStableResources() {

        // The locally led set is rebuilt before the adapter exists, from the current master of
        // each partition; partitions with no master yet are left out.
        if (m_dispatcherAdapter.get() == null) {
            ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
            for (int pid : m_cartographer.getPartitions()) {
                Long hsId = m_cartographer.getHSIdForMaster(pid);
                // For example, partitions 0, 1 and 2 mastered on hosts 3, 5 and 3 with m_hostId 3
                // give the set {0, 2}.
                if (hsId != null && CoreUtils.getHostIdFromHSId(hsId) == m_hostId) {
                    builder.add(pid);
                }
            }
            m_locallyLedConsumerPartitions = builder.build();
            // The adapter receives the emptiness flag computed in the constructor; it is not
            // computed again on restart.
            m_dispatcherAdapter.set(new DRDispatcherAdapter(this, m_clientInterface, m_isDatabaseEmpty));
            // The MP coordinator is expected to be null here because shutdown clears it together
            // with the adapter.
            assert (m_mpCoordinator == null);
            m_mpCoordinator = new DRConsumerMpCoordinatorImpl(this, m_cartographer, m_hostMessenger, m_hostId,
                    m_clientInterface);
        }
    }

    /**
     * Leaves every limit unchanged for a null deployment section or one without a consumer limit.
     * A maxbuffers value takes precedence over maxsize.
     */
    public void configureLimits(DrType drDeploymentConfig) {
        if (drDeploymentConfig == null) {
            return;
        }

        try {
            ConsumerLimitType drlimits;
            if ((drlimits = drDeploymentConfig.getConsumerlimit()) != null) {
                if (drlimits.getMaxbuffers() != null) {
                    // Buffer count mode; the byte limit keeps its earlier value but is not used in
                    // this mode.
                    m_usePermits = true;
                    m_consumerBuffersMax = drlimits.getMaxbuffers();
                }
                else {
                    m_usePermits = false;
                    // Byte mode: m_usePermits is already false when parsing fails, so a bad
                    // maxsize leaves byte mode on with the previous byte limit, and the error is
                    // only logged.
                    m_consumerBufferBytesMax = getConsumerBufferBytesLimit(drlimits.getMaxsize());
                }
            }
        }
        catch (IllegalArgumentException e) {
            m_consumerLog.error("Failed to update DR consumer limit.", e);
        }
    }

    /**
     * Asks every registered dispatcher to drop a start cursor queued for the given producer
     * cluster; nothing happens once shutdown has cleared the adapter.
     */
    private void removePendingStartCursors(byte staleClusterId) {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        if (dispatcherAdapter != null) {
            for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                dispatcher.removePendingStartCursor(staleClusterId);
            }
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("StartCursor removed from all dispatchers for cluster " + staleClusterId);
            }
        }
    }

    // Sends a start cursor for the new mesh member through all dispatchers and waits for it to be queued.
    @Override
    public void queueStartCursors(final MeshMemberInfo newMeshMember) {
        // Runs on the executor so the dispatcher map is read on the thread that changes it; the
        // caller then waits in get until every dispatcher has been sent the cursor.
        final Future<?> fut = m_executor.submit(() -> {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter != null) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("StartCursor added to all dispatchers for cluster "
                            + newMeshMember.m_clusterId);
                }
                for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                    dispatcher.sendStartCursor(newMeshMember);
                }
            }
        });
        // Interruption and task failures are caught and ignored, so the caller returns in either
        // case without knowing whether the cursors went out.
        try { fut.get(); } catch(InterruptedException | ExecutionException e) {}
    }

    /**
     * Updates the known nodes of a producer cluster that is part of the expected conversations.
     * Existing dispatchers are told about the new topology; without dispatchers the nodes are
     * added to the hosts to connect to.
     */
    @Override
    public void producerTopologyUpdated(MeshMemberInfo existingCluster) {
        // Runs on the executor because it reads and replaces entries in
        // m_conversationFileMeshMembers and may append to m_hostsForConnect.
        m_executor.submit(() -> {
            byte clusterId = existingCluster.m_clusterId;
            MeshMemberInfo conversationFileMember = m_conversationFileMeshMembers.get(clusterId);
            // A producer that is not an expected conversation member, or one whose creation time
            // differs from the stored one, which means a cluster created at another time under the
            // same id, is ignored.
            if ((conversationFileMember == null) || (existingCluster.m_creationTime != conversationFileMember.m_creationTime)) {
                // Only clusters of the expected conversations with the same creation time are updated
                return;
            }
            // The stored member keeps its other fields but takes the newly reported node list.
            conversationFileMember = new MeshMemberInfo(conversationFileMember, existingCluster.m_nodes);
            m_conversationFileMeshMembers.put(clusterId, conversationFileMember);

            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            Map<Byte, DRConsumerDispatcher> dispatchers;
            // With dispatchers present, the producer's own dispatcher gets the new topology; if it
            // has none yet, the data source dispatcher, which tracks the initial clusters, is told
            // about it, but only when the report lists at least one node.
            if (dispatcherAdapter != null && !(dispatchers = dispatcherAdapter.getConsumerDispatchers()).isEmpty()) {
                DRConsumerDispatcher dispatcher = dispatchers.get(existingCluster.m_clusterId);
                if (dispatcher != null) {
                    dispatcher.producerTopologyUpdated(conversationFileMember);
                } else if (!existingCluster.m_nodes.isEmpty()) {
                    DRConsumerDispatcher leaderWatch = dispatchers.get(m_dataSourceCluster);
                    if (leaderWatch != null) {
                        leaderWatch.updateInitialClusters(existingCluster);
                    }
                }
            } else {
                // With no dispatcher yet, new nodes are merged into the connect list without
                // duplicates so the next connect attempt can reach them.
                for (HostAndPort hp : existingCluster.m_nodes) {
                    if (!m_hostsForConnect.contains(hp)) {
                        m_hostsForConnect.add(hp);
                    }
                }
                // Connects at once only if an earlier initializeInternal gave up and asked for
                // reinitialization, the consumer is enabled and there is a host to try.
                if (!m_hostsForConnect.isEmpty() && m_consumerClusterAdapter.isConsumerConnectionEnabled() && m_reinitialize) {
                    initializeInternal();
                }
            }
        });
    }


    /**
     * Creates and starts a dispatcher for the given producer cluster, without requesting a snapshot,
     * and records it as an expected conversation member.
     */
    @Override
    public void startConsumerDispatcher(final MeshMemberInfo producer) {
        // Runs on the executor; the dispatcher is built with requestSnapshot false, so replication
        // from this producer does not start with a snapshot.
        m_executor.submit(() -> {

            // Returns null for a producer the producer side has reset or one that already has a
            // dispatcher; in both cases the member is not recorded and nothing is started.
            DRConsumerDispatcher dispatcher = createConsumerDispatcher(producer, false);
            if (dispatcher != null) {
                assert (m_conversationFileMeshMembers.get(producer.m_clusterId) == null);
                m_conversationFileMeshMembers.put(producer.m_clusterId, producer);
                // The false argument matches the fresh-start calls in connect, while
                // initialize(true) is used there only after trackers were set on the dispatcher.
                dispatcher.initialize(false);
            }
        });
    }

    /**
     * Creates, configures and registers a dispatcher for one producer cluster.
     * Returns null if the producer cluster was reset or a dispatcher for it already exists.
     */
    DRConsumerDispatcher createConsumerDispatcher(final MeshMemberInfo producerClusterMember, final boolean requestSnapshot) {
        // Reset consumer stats; they will be registered when dispatcher is created.
        if (hasNoDispatcher()) {
            // Before the first dispatcher exists the default node and partition stats sources are
            // removed; stopConsumerDispatcher and shutdown register the defaults again once no
            // dispatcher is left.
            GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRCONSUMERNODE);
            GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRCONSUMERPARTITION);
        }

        ProducerDRState producerDRState = (ProducerDRState) m_producerDRGateway.getProducerDRState();
        // A producer cluster that was reset on purpose is not reconnected. Its dispatcher is
        // deactivated instead, which is queued as a separate executor task and runs after the
        // current one.
        if (producerDRState.isClusterReset(producerClusterMember.getClusterId(), producerClusterMember.m_creationTime)) {
            //ProducerDRGateway has stopped tracking the purposely reset producer cluster, do not reconnect
            m_consumerLog.warn("Cluster nodes " + producerClusterMember.m_nodes + " are members of already-reset cluster.");
            deactivateConsumerDispatcher(producerClusterMember.m_clusterId);
            return null;
        }

        // getDispatcher asserts that the adapter exists, so this method must run only between
        // setup and shutdown.
        DRConsumerDispatcher dispatcher = getDispatcher(producerClusterMember.m_clusterId);
        if (dispatcher != null) {
            m_consumerLog.warn("Dispatcher for cluster " + producerClusterMember.m_clusterId + " not created because it already exists");
            return null;
        }

        m_consumerLog.info("Creating dispatcher for cluster " + producerClusterMember.m_clusterId);

        // Each dispatcher gets its own factory; the factory is bound to the dispatcher only after
        // the dispatcher has been registered below.
        DRConsumerComponentFactoryImpl factory = new DRConsumerComponentFactoryImpl();
        dispatcher = DRConsumerDispatcher.createDRConsumerDispatcher(producerClusterMember, factory,
                                                                                m_consumerClusterId, m_consumerClusterAdapter,
                                                                                m_coordinator, m_clientInterface, m_sharedAdapters,
                                                                                m_locallyLedConsumerPartitions, requestSnapshot,
                                                                                m_consumerClusterStats,
                                                                                (ProducerDRState) m_producerDRGateway.getProducerDRState());

        // Configure dispatcher with gateway and dispatcher's adapter with dispatcher.
        dispatcher.configureLimits(m_usePermits, m_consumerBuffersMax, m_consumerBufferBytesMax);
        // Setup order is limits, gateway, adapter and MP coordinator, cluster stats, registration
        // in the adapter, then factory and buffer receiver.
        dispatcher.configureConsumerGateway(this);

        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        dispatcher.configureDispatcherAdapterAndMpCoordinator(dispatcherAdapter, m_mpCoordinator);

        // Recorded in the cluster stats before registration so the stats source knows the
        // dispatcher as soon as the adapter does.
        m_consumerClusterStats.updateDispatcher(producerClusterMember.m_clusterId, dispatcher);

        // Registration must come before the leader reports below, because repairCompleted ignores
        // partitions while the adapter holds no dispatcher.
        dispatcherAdapter.registerDispatcher(producerClusterMember.m_clusterId, dispatcher);

        factory.configure(dispatcher, dispatcher, dispatcher.getStatsContext());
        dispatcher.initializeBufferReceiver();

        // A dispatcher created after this host accepted promotion is promoted now, since
        // acceptPromotion only reached the dispatchers that existed at that time.
        if (m_isLeader) {
            dispatcher.acceptPromotion();
        }

        // Report the current partition leaders so locally led partitions are picked up
        for (int pid : m_cartographer.getPartitions()) {
            // Partitions mastered on this host are queued through repairCompleted and
            // addLocallyLedPartition; those already in the locally led set are skipped there, and
            // the queued tasks run after the current executor task ends.
            Long HSId = m_cartographer.getHSIdForMaster(pid);
            if (HSId != null) {
                repairCompleted(pid, HSId);
            }
        }

        return dispatcher;
    }

    /**
     * Shuts down the dispatcher of a producer cluster and removes its pending start cursors.
     */
    @Override
    public void deactivateConsumerDispatcher(final byte producerClusterId) {
        // Order: the data source dispatcher first forgets the cluster from its initial cluster
        // list, then pending start cursors for it are removed from all dispatchers, and only then
        // is its own dispatcher stopped.
        m_executor.submit(() -> {
            m_consumerLog.info("Deactivating consumer dispatcher for cluster " + producerClusterId);

            // getDispatcher asserts that the adapter exists, so this task expects to run before
            // shutdown.
            DRConsumerDispatcher dispatcher = getDispatcher(m_dataSourceCluster);
            if (dispatcher != null) {
                dispatcher.removeStaleInitialCluster(producerClusterId);
            }

            //Remove all pending producerClusterId StartCursors
            removePendingStartCursors(producerClusterId);
            stopConsumerDispatcher(producerClusterId);
        });
    }


    /**
     * Runs the same three deactivation steps as deactivateConsumerDispatcher for every producer
     * cluster that currently has a dispatcher, all within one executor task.
     */
    @Override
    public void deactivateAllConsumerDispatcher() {

        // After shutdown the adapter is gone and the task only logs that fact.
        m_executor.submit(() -> {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter == null) {
                m_consumerLog.info("Consumer dispatcher adapter is not set");
                return;
            }

            Set<Byte> consumerclusters = dispatcherAdapter.getConsumerDispatchers().keySet();
            for (byte clusterId : consumerclusters) {
                DRConsumerDispatcher dispatcher = getDispatcher(m_dataSourceCluster);
                if (dispatcher != null) {
                    dispatcher.removeStaleInitialCluster(clusterId);
                }

                //Remove all pending producerClusterId StartCursors
                removePendingStartCursors(clusterId);
                stopConsumerDispatcher(clusterId);
            }
        });
    }

    /**
     * Runs on the executor. The dispatcher is unregistered, shut down with its stats removed, and
     * then its MP transactions and conversation entry are removed, the latter even when no
     * dispatcher was registered for the cluster. Any failure is logged and the stats and drop
     * handling below still run.
     */
    private void stopConsumerDispatcher(byte producerClusterId) {
        m_consumerLog.info("Shutting down dispatcher for cluster " + producerClusterId);
        try {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter != null) {
                DRConsumerDispatcher deregisteredDispatcher = dispatcherAdapter.getConsumerDispatchers().get(producerClusterId);
                if (deregisteredDispatcher != null) {
                    // Unregistered before shutdown, so the adapter no longer lists the dispatcher
                    // while it is being shut down.
                    dispatcherAdapter.unregisterDispatcher(producerClusterId);
                    deregisteredDispatcher.shutdown(true);
                    deregisteredDispatcher.deregisterStats();
                }
            }

            // Shutdown the MP transactions from removed cluster.
            m_mpCoordinator.removeCluster(producerClusterId);
            // Removing the conversation entry means a later topology update for this producer is
            // ignored.
            m_conversationFileMeshMembers.remove(producerClusterId);
        }
        catch (Exception e) {
            m_consumerLog.warn("Unable to reset DR consumer for cluster: " + producerClusterId, e);
        }

        // restore the default receive stats if no more clusters are left
        if (hasNoDispatcher()) {
            // When the last dispatcher is gone, the default node and partition stats sources are
            // registered again.
            if (m_consumerLog.isDebugEnabled()) { m_consumerLog.debug("Has no dispatcher left"); }
            GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                    StatsSelector.DRCONSUMERNODE, new DRConsumerNodeStatsBase());
            GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                    StatsSelector.DRCONSUMERPARTITION, new DRConsumerPartitionStatsBase());

            // Continue dropping the local cluster
            if (m_dropLocal) {
                if (m_consumerLog.isDebugEnabled()) { m_consumerLog.debug("Deactivate DR Producer for drop current cluster."); }
                // A pending drop of the local cluster continues here by deactivating DR on the
                // node gateway; the flag is then cleared so this happens once per dropLocal call.
                GaldeVo.instance().getNodeDRGateway().deactivateDR(false);
                m_dropLocal = false;
            }
        }
    }

    /**
     * True after shutdown, when the adapter is gone, or when the adapter holds no dispatcher.
     */
    private boolean hasNoDispatcher() {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        return (dispatcherAdapter == null || dispatcherAdapter.getConsumerDispatchers().isEmpty());
    }

    /**
     * True for exactly one dispatcher; isSafeForReset with cluster id -1 accepts zero or one.
     */
    private boolean hasOnlyDispatcher() {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        return (dispatcherAdapter != null && dispatcherAdapter.getConsumerDispatchers().size() == 1);
    }

    /**
     * True only when the adapter exists and has a dispatcher for this producer.
     */
    private boolean hasDispatcher(byte producerClusterId) {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        return (dispatcherAdapter != null
                    && dispatcherAdapter.getConsumerDispatchers().containsKey(producerClusterId));
    }

    /**
     * Passes an error to the dispatcher of the reporting cluster only, using the two-argument form
     * with false; an unknown cluster id or a missing adapter makes this a no-op.
     */
    void unrecoverable(Throwable t, byte reportingClusterId) {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        if (dispatcherAdapter != null) {
            DRConsumerDispatcher dispatcher = dispatcherAdapter.getConsumerDispatchers().get(reportingClusterId);
            if (dispatcher != null) {
                dispatcher.unrecoverable(t, false);
            }
        }
    }

    @Override
    public void acceptPromotion() {
        m_executor.submit(() -> {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter != null) {
                // The leader flag is set only while the adapter exists, so a promotion queued
                // behind shutdown is dropped entirely.
                m_isLeader = true;
                for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                    dispatcher.acceptPromotion();
                }
            }
        });
    }

    // Get a list of dispatchers that is safe to examine. This method doesn't do any locking nor does it
    // check if we're running on the m_executor, so any thread can call this method but the dispatchers
    // might change. The caller must be careful.
    private List<DRConsumerDispatcher> getDispatcherListCopy() {
        // Reads the reference once, so a shutdown in between cannot turn a checked adapter into
        // null.
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        if (dispatcherAdapter == null) {
            return Collections.emptyList();
        }
        else {
            // Copying the values means later registrations or removals do not change the list the
            // caller iterates.
            return new ArrayList<>(dispatcherAdapter.getConsumerDispatchers().values());
        }
    }

    @Override
    public void updateCatalog(CatalogContext catalog, String newSource, byte snapshotSource) {
        // Runs on the executor so the catalog change is ordered with connect attempts and
        // dispatcher changes.
        m_executor.submit( () -> {
            // Clearing m_connected while the consumer is disabled lets initializeInternal connect
            // again once it is enabled.
            if (!m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
                m_connected = false;
            }

            try {
                // A TLS configuration error is logged and the rest of the update still runs.
                m_consumerClusterAdapter.updateConfiguredSslContext();
            } catch (IllegalArgumentException e) {
                m_consumerLog.error("Failed to update DR connection TLS/SSL configuration.", e);
            }

            // Limits are taken from the new deployment; a null DR section leaves them unchanged.
            configureLimits(catalog.getDeployment().getDr());

            // DR connection info in deployment may have changed
            if (hasNoDispatcher()) {
                // With no dispatcher, the connect list is reloaded only when a new source string
                // was given, while the snapshot source always takes the new value.
                if (newSource != null) {
                    m_hostsForConnect = m_consumerClusterAdapter.getConfiguredProducerHosts();
                }
                m_snapshotSource = snapshotSource;

                // Connects again only if the last initializeInternal gave up; if a retry is
                // already scheduled, that retry reads the new host list when it runs.
                if (m_reinitialize && !m_hostsForConnect.isEmpty() && m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
                    initializeInternal();
                }
            } else {
                // With dispatchers present, any later connect resumes from trackers instead of
                // starting with a snapshot. The limit fields passed below were read from the new
                // deployment at the start of this task.
                m_resumeReplication = true;
                DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
                if (dispatcherAdapter != null) {
                    // Each dispatcher gets the catalog version, the new source and the three limit
                    // values.
                    for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.updateCatalog(catalog.catalogVersion, newSource, m_usePermits, m_consumerBuffersMax, m_consumerBufferBytesMax);
                    }
                }
            }
        });
    }

    @Override
    public void reloadSslContext() {
        // Runs on the executor so the SSL context changes between, not during, connect attempts,
        // which read it in connectToClient.
        m_executor.submit(() -> {
            try {
                m_consumerClusterAdapter.updateConfiguredSslContext();
                m_consumerLog.info("DR connection TLS/SSL configuration reloaded");
            } catch (IllegalArgumentException e) {
                m_consumerLog.error("Failed to reload TLS/SSL configuration for DR connection", e);
            }
        });
    }

    /**
     * Parses a size: leading decimal digits followed by an optional unit whose first character, in
     * either case, is b, k, m or g for multipliers 1, 1024, 1024 times 1024 and 1024 cubed. For
     * example "64M" gives 64 × 1048576 = 67108864, "500" gives 500 and "12kb" counts as kilobytes
     * because only the first character of the suffix is read. An empty string, a missing number or
     * a suffix such as "x" or " k" throws IllegalArgumentException.
     */
    int getConsumerBufferBytesLimit(String smaxConsumerBytes) throws IllegalArgumentException {
        if (smaxConsumerBytes == null || smaxConsumerBytes.isEmpty()) {
            throw new IllegalArgumentException("Invalid maxsize value for drconsumer limit in deployment.");
        }

        // Group 1 takes the digits greedily, group 2 everything after them, and matches requires
        // the whole string to fit.
        String pattern = "([\\d]+)(.*)";
        Pattern r = Pattern.compile(pattern);

        // Create a matcher with an input string
        Matcher m = r.matcher(smaxConsumerBytes);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid maxsize value for drconsumer limit in deployment: " + smaxConsumerBytes);
        }
        else {
            int multiplier = 1;
            // The pattern always has two groups, so this branch runs every time; an empty suffix
            // is read as 'b'.
            if (m.groupCount() > 1) {
                char c = (m.group(2).length() > 0 ? Character.toLowerCase(m.group(2).charAt(0)) : 'b');
                switch (c) {
                case 'b':
                    multiplier = 1;
                    break;
                case 'k':
                    multiplier = 1024;
                    break;
                case 'm':
                    multiplier = 1024 * 1024;
                    break;
                case 'g':
                    multiplier = 1024 * 1024 * 1024;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid maxsize value for drconsumer limit in deployment: " + smaxConsumerBytes);
                }
            }
            // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, for a
            // digit string beyond the int range, which configureLimits logs.
            return Integer.parseInt(m.group(1)) * multiplier;
        }
    }

    @Override
    public void swapTables(final Set<Pair<String,Long>> swappedTables) {
        // Forwards the swapped table pairs to every dispatcher on the executor thread.
        m_executor.submit(() -> {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter != null) {
                for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                    dispatcher.swapTables(swappedTables);
                }
            }
        });
    }


    @Override
    public Map<Byte, DRRoleStats.State> getStates() {
        // Runs on the caller's thread over the live dispatcher map. It returns an empty map after
        // shutdown, a single entry of -1 mapped to PENDING when no dispatcher exists, and
        // otherwise one state per producer cluster id; any exception gives an empty map.
        try {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter == null) {
                return ImmutableMap.of();
            }
            Map<Byte, DRConsumerDispatcher> dispatchers = dispatcherAdapter.getConsumerDispatchers();

            if (dispatcherAdapter == null || dispatchers.isEmpty()) {
                return ImmutableMap.of((byte)-1, DRRoleStats.State.PENDING);
            }
            Map<Byte, DRRoleStats.State> dispatcherStates = new HashMap<>();
            for (DRConsumerDispatcher dispatcher : dispatchers.values()) {
                dispatcherStates.put(dispatcher.getProducerClusterId(), dispatcher.getStateForRoleStats());
            }
            return dispatcherStates;
        }
        catch(Exception e){
            m_consumerLog.error("Failed to get DR consumer stats", e);
            return ImmutableMap.of();
        }
    }

    private void initializeConversationFileMeshMembers(List<MeshMemberInfo> expectedClusterMembers) {
        // Fills the map only while it is empty, so the first source wins, either
        // setInitialConversationMembership or the mesh query in connect, and later calls do
        // nothing until entries are removed.
        if (m_conversationFileMeshMembers.isEmpty()) {
            for (MeshMemberInfo conversationMember : expectedClusterMembers) {
                m_conversationFileMeshMembers.put(conversationMember.m_clusterId, conversationMember);
            }
        }
    }

    /**
     * Returns true when site trackers exist and, if a data source cluster is known, include that
     * cluster. On false the collected trackers are cached in m_initialTrackers for connect; on
     * true they are not cached, and connect collects them again.
     */
    private boolean hasValidClusterTracker() throws DRConsumerException {
        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> clusterTracker = getTrackersFromSites();
        if (clusterTracker.isEmpty()) {
            m_initialTrackers = clusterTracker;
            return false;
        }
        // Active-active setups that recovered trackers are expected to have their conversation
        // members already set.
        assert(!m_consumerClusterAdapter.isActiveActive() || !m_conversationFileMeshMembers.isEmpty());
        // For example, with data source 2 and trackers only for clusters 1 and 3, the check fails
        // and recovery does not resume.
        if (m_dataSourceCluster != -1 && !clusterTracker.containsKey((int) m_dataSourceCluster)) {
            m_initialTrackers = clusterTracker;
            return false;
        }
        return true;
    }

    @Override
    public void setInitialConversationMembership(byte dataSourceCluster, List<MeshMemberInfo> expectedClusterMembers) {
        // Sets fields directly on the caller's thread, not on the executor; initialize reads them
        // only if this call comes first.
        m_dataSourceCluster = dataSourceCluster;
        if (m_consumerLog.isInfoEnabled() && !expectedClusterMembers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (MeshMemberInfo memberInfo : expectedClusterMembers) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(memberInfo.m_clusterId).append("/").append(memberInfo.m_creationTime);
            }

            m_consumerLog.info("This cluster is a DR consumer establishing connection back with: " + sb);
        }
        // Members are stored only if none were recorded before.
        initializeConversationFileMeshMembers(expectedClusterMembers);
    }

    /**
     * A JOIN start action returns at once without queuing anything. Trackers are checked only when
     * the start action joins or an actual recovery is requested; otherwise initializeInternal
     * starts fresh and connect requests a snapshot.
     */
    @Override
    public void initialize(final StartAction startAction, final boolean doActualRecover) {
        //Must not initialize with dispatcher on a Join startAction.
        if (startAction == StartAction.JOIN) return;

        m_executor.submit(() -> {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("ConsumerDRGatewayImpl.initialize("+startAction+", "+doActualRecover+')');
            }

            if (startAction.doesJoin() || doActualRecover) {
                // Pull trackers from sites
                try {
                    // Valid trackers switch connect to the resume path.
                    if (hasValidClusterTracker()) {
                        m_resumeReplication = true;
                    } else if (m_consumerClusterAdapter.isActiveActive() && !m_conversationFileMeshMembers.isEmpty()) {
                        // Active-active DR with expected conversations, but no trackers were recovered
                        assert (m_initialTrackers != null && m_initialTrackers.isEmpty());
                        // Active-active with conversation members but no trackers cannot resume,
                        // so this gateway gives up; clearing m_doInitialize stops every later
                        // connect attempt too.
                        String errMsg = "DR Subsystem could not be recovered because the Sync Snapshot did not complete " +
                                        "successfully. Please restart the cluster in CREATE mode and with the DR " +
                                        "connection source of an existing cluster.";
                        m_consumerLog.error(errMsg);
                        m_doInitialize = false;
                        return;
                    }
                } catch (DRConsumerException e) {
                    // A tracker retrieval error also clears m_doInitialize, so no connect is
                    // attempted afterwards.
                    String errMsg = "DR Subsystem could not be initialized because the tracker retrieval failed: ";
                    m_consumerLog.error(errMsg, e);
                    m_doInitialize = false;
                    return;
                }
            }
            initializeInternal();
        });
    }

    /**
     * Runs on the executor, either from a queued task or as its own scheduled retry. It returns at
     * once when already connected or after a failed tracker recovery. Otherwise it connects if
     * enabled and hosts exist, schedules itself again after INIT_RETRY_MILLIS when connect returns
     * false or throws DRConsumerException, and on any other exception or missing configuration
     * sets m_reinitialize so producerTopologyUpdated or updateCatalog can start it again.
     */
    private void initializeInternal() {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("ConsumerDRGatewayImpl.initializeInternal(). m_connected: "+m_connected+", m_doInitialize: "+m_doInitialize);
        }
        if (m_connected) return;

        // Cleared before the checks so that only the branches below that give up set it again.
        m_reinitialize = false;
        // This is false when tracker recovery failed in initialize
        if (!m_doInitialize) { return; }

        if (m_consumerClusterAdapter.isConsumerConnectionEnabled() && m_hostsForConnect != null && !m_hostsForConnect.isEmpty()) {
            try {
                try {
                    // A DRConsumerException here only logs a warning; m_connected stays false, so
                    // the retry below is scheduled.
                    m_connected = connect(m_resumeReplication);
                } catch (DRConsumerException e) {
                    m_consumerLog.warn("Error connecting to mesh : " + e.getMessage());
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Error connecting to mesh ", e);
                    }
                }
                if (!m_connected) {
                    // Failed to connect
                    m_consumerLog.warn("Failed to connect to cluster mesh. Retrying in " +
                            INIT_RETRY_MILLIS + " ms");
                    try {
                        // The future is kept so shutdown can cancel the retry; a rejected schedule
                        // while the executor shuts down simply ends the retries.
                        m_retryInitializeFuture = m_executor.schedule(this::initializeInternal,
                                INIT_RETRY_MILLIS,
                                TimeUnit.MILLISECONDS);
                    }
                    catch (RejectedExecutionException ignore) {
                        if (m_consumerLog.isDebugEnabled()) {
                            m_consumerLog.debug("Possible error during executor shutdown.", ignore);
                        }
                    }
                } else {
                    // A successful connect leaves no pending retry to cancel.
                    m_retryInitializeFuture = null;
                }
            } catch (Exception e) {
                m_consumerLog.error("Unexpected error in DR consumer trying to connect to " + m_hostsForConnect, e);
                // A message about an invalid snapshot cluster id, thrown by getLeaderMemberInfo,
                // skips the extra restart hint.
                if (e.getMessage() == null || !e.getMessage().contains(
                        "specified for snapshot is not a valid cluster of this mesh")) {
                    m_consumerLog.error("This cluster is not receiving DR data from other clusters. Cluster may need to be restarted after fixing the problem.");
                }
                // Any other exception ends the retries; only a later configuration or topology
                // change restarts initialization.
                m_reinitialize = true;
            }
        } else {
            if (!m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
                m_consumerLog.info("DR consumer is disabled. Will connect to producers once consumer is enabled");
            } else {
                m_consumerLog.info("No DR connection sources specified. Will try connecting when connection sources is updated");
            }
            // With the consumer disabled or no sources configured, initialization waits for
            // updateCatalog or a topology update to call it again.
            m_reinitialize = true;
        }
    }

    /**
     * Serializes a one-entry map of producer cluster id to partition count with Java serialization
     * and sends it, after the ordinal of INIT_DRID_TRACKER written as a 4-byte int, in an
     * execute-task call through the client interface. The calling thread blocks on each attempt
     * and repeats the call until a response has status SUCCESS; any exception ends the loop with a
     * warning only.
     */
    @Override
    public void populateEmptyTrackersIfNeeded(final byte producerClusterId, final int producerPartitionCount) {
        // The map holds just this producer, so each call covers one cluster.
        Map<Byte, Integer> clusterIdToPartitionCountMap = new HashMap<Byte, Integer>();
        clusterIdToPartitionCountMap.put(producerClusterId, producerPartitionCount);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(clusterIdToPartitionCountMap);
            oos.flush();
            byte[] clusterIdToPartitionCountMapBytes = baos.toByteArray();
            oos.close();

            // Need to send cluster id:partition count map as a byte array
            ByteBuffer params = ByteBuffer.allocate(clusterIdToPartitionCountMapBytes.length + 4 + 1);
            // The task type comes first in the parameter bytes, followed by the serialized map.
            params.putInt(ExecutionEngine.TaskType.INIT_DRID_TRACKER.ordinal());
            params.put(clusterIdToPartitionCountMapBytes);
            byte[] paramsBytes = params.array();

            // Retry until the task succeeds
            while (true) {
                // A new future is needed for every attempt because a SettableFuture can be set
                // only once.
                final SettableFuture<Boolean> fut = SettableFuture.create();
                m_clientInterface.callExecuteTaskAsync(response -> fut.set(response.getStatus() == ClientResponse.SUCCESS), paramsBytes);

                // get waits until the callback has set the result from the response status.
                if (fut.get()) {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Succeeded in populating empty trackers " +
                                            "for producer cluster " + producerClusterId);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            m_consumerLog.warn("Unexpected failure in " +
                               "PopulateEmptyTrackers for Producer cluster " + producerClusterId);
        }
    }

    /**
     * Returns false when no producer host accepts a client or the mesh query yields null, so
     * initializeInternal retries; otherwise it sets up dispatchers, or takes the leader role, and
     * returns true. The client used here serves only the version check, the mesh query and the
     * catalog check, and is closed in the finally block together with the network pool.
     */
    private boolean connect(boolean resumeReplication) throws DRConsumerException {
        VoltNetworkPool network = m_factory.createNetworkPool();
        network.start();
        DrClientResult clientResult = null;
        try {
            // contacts nodes looking for cluster mesh response
            clientResult = connectToClient(network, m_hostsForConnect);
            // No host accepted a client; returning false leads to a scheduled retry.
            if (clientResult == null) {
                return false;
            }

            // Every dispatcher member created below carries this version, taken from the first
            // connection.
            int agreedVersion = clientResult.m_client.getAgreedProtocolVersion();
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Mesh Connection to " + clientResult.m_client.getProducerClusterHost() +
                        " succeeded; Agreed protocol version on initial mesh connection is " + agreedVersion +
                        " Resume Replication: " + resumeReplication);
            }

            // Protocol versions below 7 are rejected with a DRConsumerException, which
            // initializeInternal catches and retries after the delay.
            if (agreedVersion < 7) {
                throw new DRConsumerException("Remote cluster's protocol version is too old to establish replication", true);
            }

            // Query the mesh
            QueryResponse query = clientResult.m_client.query(true).get();
            // A null answer to the mesh query is treated like a failed connection.
            if (query == null) {
                return false;
            }

            // Fresh start: any dispatcher created in this branch requests a snapshot.
            if (!resumeReplication) {
                if (!m_consumerClusterAdapter.isActiveActive() ) {

                    // In one-way replication verifyReplicaSourceInfo throws
                    // IllegalArgumentException when a configured host appears in another cluster
                    // of the query; initializeInternal treats that as an unexpected error and
                    // stops retrying.
                    verifyReplicaSourceInfo(query);
                    assert (getDispatcher(query.getClusterId()) == null);
                    // The producer member takes the connect list as its node list.
                    MeshMemberInfo producerInfo =
                            new MeshMemberInfo(query.getClusterId(), query.getCreationId(),
                                    query.getGlobalPartitionCount(), agreedVersion, m_hostsForConnect);
                    DRConsumerDispatcher dispatcher = createConsumerDispatcher(producerInfo, true);
                    assert (dispatcher != null);

                    dispatcher.initialize(false);

                } else {
                    // select leader host
                    MeshMemberInfo leaderInfo = m_snapshotSource == -1?findLeader(query, agreedVersion):
                        getLeaderMemberInfo(query, m_snapshotSource, agreedVersion);

                    // When the elected leader is this cluster, no dispatcher is created and
                    // connect still returns true; the log says this cluster waits for others to
                    // connect to it.
                    if (leaderInfo.m_clusterId == m_consumerClusterId) {
                        // I will become the leader cluster. Just wait for other members to connect
                        m_consumerLog.info("This is the leader DR cluster. Waiting for other clusters to join");
                    } else {
                        // check the leader catalog
                        checkLeaderCatalogCompatibility(leaderInfo, query, clientResult, true);
                        // Reached only with a compatible leader catalog; otherwise
                        // checkLeaderCatalogCompatibility threw DRConsumerException and the
                        // attempt is retried after the delay.
                        m_consumerLog.info("Connecting to leader cluster: " + leaderInfo.m_clusterId);

                        // Every cluster in the query becomes a conversation member, unless members
                        // were recorded before, and the leader becomes the data source cluster.
                        List<MeshMemberInfo> meshMembers = collectAllClusters(query);
                        m_dataSourceCluster = leaderInfo.m_clusterId;
                        initializeConversationFileMeshMembers(meshMembers);


                        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();

                        if (dispatcherAdapter != null) {
                            DRConsumerDispatcher dispatcher;
                            // The dispatcher is created and given the initial mesh members while
                            // holding the adapter's monitor; initialize runs only after the
                            // monitor is released.
                            synchronized(dispatcherAdapter) {
                                dispatcher = createConsumerDispatcher(leaderInfo, true);
                                if (dispatcher != null) {
                                    dispatcher.setInitialClusters(meshMembers);
                                }
                            }
                            if (dispatcher != null) {
                                dispatcher.initialize(false);
                            }
                        }
                    }
                }
            } else {

                // Trackers cached by hasValidClusterTracker are reused; otherwise they are
                // collected now.
                if (m_initialTrackers == null) {
                    m_initialTrackers = getTrackersFromSites();
                }
                // The query's clusters are indexed by id for the node-list refresh below.
                List<MeshMemberInfo> meshClusters = collectAllClusters(query);
                Map<Byte,MeshMemberInfo> meshQueryClusters = new HashMap<>();
                for (MeshMemberInfo info : meshClusters) {
                    meshQueryClusters.put(info.m_clusterId, info);
                }

                // One-way resume: a single dispatcher for the producer that answered starts from
                // the recovered trackers without a snapshot request.
                if (!m_consumerClusterAdapter.isActiveActive() ) {

                    // Reconnect to the producer cluster
                    m_consumerLog.info("This cluster is a DR consumer establishing connection with " + query.getClusterId() +
                            "/" + query.getCreationId());
                    MeshMemberInfo producerInfo =
                            new MeshMemberInfo(query.getClusterId(), query.getCreationId(),
                                    query.getGlobalPartitionCount(), agreedVersion, m_hostsForConnect);

                    DRConsumerDispatcher dispatcher = createConsumerDispatcher(producerInfo, false);
                    assert (dispatcher != null);

                    dispatcher.setClusterTrackers(m_initialTrackers);
                    dispatcher.initialize(true);
                } else {

                    // Outer tracker keys are cluster ids stored as int; they are narrowed to byte
                    // to compare with the conversation map.
                    Set<Byte> trackerClusterIds = new HashSet<Byte>();
                    for (int clusterId : m_initialTrackers.keySet()) {
                        trackerClusterIds.add((byte)clusterId);
                    }

                    // Clusters reported by the mesh query
                    Set<Byte> commonClusters = meshQueryClusters.keySet();
                    // This is the live key set of m_conversationFileMeshMembers, while
                    // commonClusters is the live key set of the local meshQueryClusters map, so
                    // retainAll below removes entries only from that local map.
                    Set<Byte> conversationClusters = m_conversationFileMeshMembers.keySet();
                    // Conversation clusters that have no tracker
                    Set<Byte> missingTracker = Sets.difference(conversationClusters, trackerClusterIds);
                    // Add empty trackers for clusters with no trackers
                    for (byte missingTrackerForCluster : missingTracker) {
                        // Every conversation cluster without a recovered tracker gets empty
                        // trackers on the sites before its dispatcher is created below; for
                        // example, conversation clusters {1, 2, 4} with trackers for {1, 2} only
                        // populate cluster 4.
                        MeshMemberInfo clusterInfo = m_conversationFileMeshMembers.get(missingTrackerForCluster);
                        populateEmptyTrackersIfNeeded(clusterInfo.m_clusterId, clusterInfo.m_partitionCount);

                    }

                    // Keeps clusters that are both in the mesh answer and in the conversation set;
                    // each of those takes the node list the mesh reported, unless that list is
                    // empty.
                    commonClusters.retainAll(conversationClusters);
                    for (byte clusterId : commonClusters) {
                        List<HostAndPort> hostAndPorts = meshQueryClusters.get(clusterId).m_nodes;
                        if (!hostAndPorts.isEmpty()) {
                            m_conversationFileMeshMembers.put(clusterId,
                                    new MeshMemberInfo(m_conversationFileMeshMembers.get(clusterId),
                                                         hostAndPorts));
                        }
                    }
                    // Describes this consumer cluster with its single DR interface and port; it is
                    // sent as a start cursor to each restarted dispatcher.
                    MeshMemberInfo ourCluster =
                            new MeshMemberInfo(m_consumerClusterId,
                                                                 m_consumerClusterAdapter.getClusterCreateTime(),
                                                                 m_consumerClusterAdapter.getPartitionCount(),
                                                                 agreedVersion,
                                                                 new ArrayList(Arrays.asList(
                                                                 HostAndPort.fromParts(
                                                                 m_consumerClusterAdapter.getDRInterface(),
                                                                 m_consumerClusterAdapter.getDRPort()))));

                    //Restart consumer dispatchers for the cluster members we know how to talk to based on previous config
                    for (byte clusterId : conversationClusters) {
                        // Each conversation member gets a dispatcher that resumes from the shared
                        // trackers; a null result for a reset or already present producer is
                        // skipped. Each one is sent start cursors for this cluster and for every
                        // conversation cluster, its own included, before initialize(true).
                        DRConsumerDispatcher dispatcher =
                                createConsumerDispatcher(m_conversationFileMeshMembers.get(clusterId), false);
                        if (dispatcher != null) {
                            dispatcher.setClusterTrackers(m_initialTrackers);
                            // Send start cursors for this cluster and for all conversation clusters
                            dispatcher.sendStartCursor(ourCluster);
                            for (byte missingClusterId : conversationClusters) {
                                dispatcher.sendStartCursor(m_conversationFileMeshMembers.get(missingClusterId));
                            }
                            dispatcher.initialize(true);
                        }
                    }
                    // With no conversation members, this recovered cluster takes the leader role
                    // and creates no dispatcher.
                    if (conversationClusters.isEmpty()) {
                        // I will become the leader cluster. Just wait for other members to connect
                        m_consumerLog.info("This is the recovered leader DR cluster. Waiting for other clusters to join");
                    }
                }
            }
            // Cached trackers are dropped only on success; after an early false return or an
            // exception they stay for the next attempt.
            m_initialTrackers = null;
        } finally {
            //Don't hang on to this connection
            if (clientResult != null) {
                // Closed whether connect succeeded or not.
                clientResult.m_client.close();
            }
            try {
                // Errors shutting down the pool are only logged at debug level so they do not
                // replace the result or the original exception.
                network.shutdown();
            }
            catch (Exception e) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Error shutting down server network pool", e);
                }
            }

        }
        return true;
    }

    /**
     * Checks whether any DR table of the database holds rows.
     *
     * @return true if no DR table has rows; false if any has rows or the statistics could not be read.
     */
    private boolean isDatabaseEmpty() {
        // Runs once from the constructor and blocks it while the statistics call is pending.
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Checking if the database is empty for electing snapshot source.");
        }

        // Only DR enabled tables are considered.
        Set<String> drTables = new HashSet<>();
        // Collects the type names of tables flagged for DR; with none, the database counts as
        // empty without asking for statistics.
        for (Table table : GaldeVo.instance().getCatalogContext().database.getTables()) {
            if (table.getIsdred()) {
                drTables.add(table.getTypeName());
            }
        }
        if (drTables.isEmpty())
            return true;

        SyncCallback cb = new SyncCallback();
        // Calls @Statistics TABLE as the internal admin user and waits on a SyncCallback. A failed
        // submission, a timeout or a null or failed response all count as not empty, which makes
        // findLeader choose this cluster.
        if (!m_clientInterface.getInternalConnectionHandler().callProcedure(m_clientInterface.getInternalUser(),
                true,  // admin
                -1,
                cb,
                "@Statistics",
                "TABLE",
                0)) {
            m_consumerLog.warn("Failed to get Table Statistics, assuming database is not empty.");
            return false;
        }
        if (!cb.checkForResponse(TABLE_STATS_TIMEOUT_MILLIS)) {
            m_consumerLog.warn("Failed to get Table Statistics response, assuming database is not empty.");
            return false;
        }
        ClientResponse resp = cb.getResponse();
        if (resp == null || ClientResponse.SUCCESS != resp.getStatus()) {
            m_consumerLog.warn("Failed to get Table Statistics response, invalid or null response, assuming database is not empty.");
            return false;
        }
        VoltTable t = resp.getResults()[0];
        // Rows for tables without the DR flag are ignored even if they hold tuples; the first DR
        // table row with a nonzero TUPLE_COUNT ends the scan with false.
        while (t.advanceRow()) {
            String tableName = t.getString("TABLE_NAME");
            long rowCount = t.getLong("TUPLE_COUNT");

            if (rowCount != 0 && drTables.contains(tableName)) {
                m_consumerLog.warn("Database is not empty table " + tableName + " has " + rowCount + " rows.");
                return false;
            }
        }
        return true;
    }

    /**
     * Collects trackers in two rounds: the first shows which producer clusters have trackers and
     * their partition counts, and the largest count, together with the locally led consumer
     * partitions and the consumer partition count, picks the producer partitions for the second
     * round. An absent adapter or no trackers give an empty map.
     */
    Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> getTrackersFromSites() throws DRConsumerException {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        if (dispatcherAdapter == null) {
            return new HashMap<>();
        }
        // Collect trackers without led partitions first to learn the producer partition counts,
        // then collect the trackers of the producer partitions led by this host.
        Map<Integer, DRDispatcherAdapter.ClusterTrackerData> site0Trackers = dispatcherAdapter.collectPerPartitionTrackersSync(null, Collections.<Integer>emptySet());
        // No producer cluster has trackers, so the second round is skipped.
        if (site0Trackers.isEmpty()) {
            return new HashMap<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>>(site0Trackers);
        }

        // For example, producer clusters with 8 and 12 partitions give 12; getAsInt cannot fail
        // because the map is not empty here.
        int maxPartitionCount =
                site0Trackers
                .values()
                .stream()
                .mapToInt(DRDispatcherAdapter.ClusterTrackerData::getProducerPartitionCount)
                .max()
                .getAsInt();

        int consumerPartitionCount = m_consumerClusterAdapter.getPartitionCount();

        Set<Integer> allLedPartitions = new HashSet<Integer>(DRConsumerDispatcher.getLedProducerPartitions(m_locallyLedConsumerPartitions,
                                                                                                                           maxPartitionCount,
                                                                                                                           consumerPartitionCount));
        // The outer map is copied into a new HashMap, so callers can change it without touching
        // the adapter's map.
        return new HashMap<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>>(dispatcherAdapter.collectPerPartitionTrackersSync(null, allLedPartitions));
    }

     /**
      * Skips the first cluster in the query's list and throws IllegalArgumentException when any
      * configured producer host is a node of a later cluster. For example, with configured host
      * a:5555 and a query listing clusters 1 then 2, a node a:5555 in cluster 2 fails the check.
      */
     private void verifyReplicaSourceInfo(QueryResponse query) {

        // Verify correct DR source
        boolean first = true;
        for (ClusterInfo clusterInfo : query.getClusters()) {
            if (first) {
                first = false;
                continue;
            }

            for (NodeInfo nodeInfo : clusterInfo.getNodeInfoList()) {
                HostAndPort nodeHostPort = HostAndPort.fromParts(nodeInfo.getHostname(), nodeInfo.getDrport());
                // The host and port pair is compared exactly, so the same host on another DR port
                // does not match.
                if (m_consumerClusterAdapter.getConfiguredProducerHosts().contains(nodeHostPort)) {
                    throw new IllegalArgumentException("Invalid DR connection sources specified in deployment file. " +
                        nodeInfo.getHostname() + " is not part of master cluster");
                }
            }
        }
    }

    /**
     * Tries the producer hosts in turn, starting at a random one, until a client is created.
     * Failures of earlier attempts are reported to the log.
     *
     * @return the client result, or null if no host could be connected
     * @throws DRConsumerException if a host failed with an unexpected error
     */
    private DrClientResult connectToClient(VoltNetworkPool network, List<HostAndPort> producerHosts)
            throws DRConsumerException {

        // A time-seeded random start spreads attempts across the hosts; i runs through size values
        // and is reduced modulo size. For example, with 3 hosts and start 2 the order is index 2,
        // 0, then 1. The list must not be empty, since nextInt(0) throws IllegalArgumentException.
        int start = new Random(System.currentTimeMillis()).nextInt(producerHosts.size());
        int i = start;
        while (i < start + producerHosts.size()) {
            HostAndPort hostPort = producerHosts.get(i % producerHosts.size());
            try {
                DrClientResult result =
                        m_factory.createClient(network, hostPort.getHost(), hostPort.getPort(),
                                m_consumerClusterId,
                                m_consumerClusterAdapter.getClusterCreateTime(),
                                m_consumerClusterAdapter.getInstanceId().getTimestamp(),
                                m_consumerClusterAdapter.getDRInterface(),
                                m_consumerClusterAdapter.getDRPort(),
                                m_consumerClusterAdapter.getConfiguredSslContext(),
                                m_consumerClusterAdapter.isSslHostCheckConfigured(),
                                m_consumerClusterStats);
                return result;
            }  catch (DRConsumerException e) {
                // An expected connection failure is logged with its cause message, when there is
                // one, and the next host is tried.
                String cause = (e.getCause() != null) ? e.getCause().getMessage() : null;
                    m_consumerLog.warnFmt("%s%s", e.getMessage(),
                            StringUtils.isEmpty(cause) ? "" : ": " + cause);
            } catch (Throwable e) {
                // Any other throwable stops the loop at once and is rethrown as a
                // DRConsumerException naming the host and the whole list.
                throw new DRConsumerException("Producer cluster host " + hostPort + " among " +
                        producerHosts + " refused the connection attempt: " + e.getMessage(), true);
            }
            ++i;
        }
        // Every host failed with DRConsumerException.
        return null;
    }

    /**
     * Turns each node of a cluster into its hostname and DR port, keeping the node order.
     */
    private static List<HostAndPort> findHostsFromClusterInfo(ClusterInfo clusterInfo) {
       List<HostAndPort> hostPorts = new ArrayList<HostAndPort>();
       for (NodeInfo nodeInfo : clusterInfo.getNodeInfoList()) {
           hostPorts.add(HostAndPort.fromParts(nodeInfo.getHostname(), nodeInfo.getDrport()));
       }
       return hostPorts;
    }

    // Returns the member info of the configured snapshot source cluster
    private MeshMemberInfo getLeaderMemberInfo(QueryResponse query, byte expectedLeader, int agreedProtocolVersion)
            throws DRConsumerException {
        // Only the entry with the configured id counts. It must have a positive recovery id, and a
        // creation id no later than this cluster's create time.
        for (ClusterInfo currCluster : query.getClusters()) {
            byte currClusterId = (byte) currCluster.getClusterId();
            if (currClusterId != expectedLeader){
                continue;
            }
            // A source that is not available yet throws DRConsumerException, so initializeInternal
            // retries later.
            if (currCluster.getRecoveryId() <= 0) {
                throw new DRConsumerException("Preferred snapshot cluster " + expectedLeader + " is not available currently");
            }
            // A source created after this cluster throws RuntimeException, which ends the retries.
            if (currCluster.getCreationId() > GaldeVo.instance().getClusterCreateTime()) {
                throw new RuntimeException("Preferred snapshot cluster " + expectedLeader + " must be one that was created before this joining cluster.");
            }

            return new MeshMemberInfo(currClusterId, currCluster.getCreationId(), findHostsFromClusterInfo(currCluster), agreedProtocolVersion);
        }
        // A source id missing from the query also throws RuntimeException; initializeInternal
        // recognizes this message and skips its restart hint.
        throw new RuntimeException("Cluster id " + expectedLeader + " specified for snapshot is not a valid cluster of this mesh.");
    }


    /**
     * Starts with this cluster as the candidate, using its instance id timestamp as recovery id
     * and a null node list. Example with an empty database, this cluster id 3 at recovery id 500,
     * and the query listing cluster 1 at 700, cluster 2 at 400 and cluster 4 at 400: cluster 1 is
     * skipped as higher, cluster 2 becomes leader at 400, and cluster 4 ties but loses on the
     * larger id, so cluster 2 is returned.
     */
    private MeshMemberInfo findLeader(QueryResponse query, int agreedProtocolVersion) {
        MeshMemberInfo leader =
                new MeshMemberInfo(m_consumerClusterId, m_consumerClusterAdapter.getClusterCreateTime(), null,
                                   agreedProtocolVersion);
        // A smaller recovery id wins, so this cluster is replaced only by a remote cluster with a
        // lower or equal recovery id.
        long leaderRecoveryId = m_consumerClusterAdapter.getInstanceId().getTimestamp();
        byte leaderClusterId  = m_consumerClusterId;

        m_consumerLog.info("This cluster: clusterId = " + leaderClusterId + " Recovery Id: " + leaderRecoveryId);

        // If the local cluster database is not empty, it is selected leader. Otherwise we scan remote
        // clusters in the mesh. The search focuses on clusters that have a positive recovery id and
        // at least one node, and whose recovery id is smaller than that of the current leader found so far.
        // When recovery ids are equal, the smaller cluster id wins.
        if (!m_isDatabaseEmpty) {
            m_consumerLog.info("I have data so I will become leader");
        } else {
            for (ClusterInfo currCluster : query.getClusters()) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Processing cluster: \n" + currCluster.toString());
                }

                byte currClusterId = (byte) currCluster.getClusterId();
                if (currCluster.getRecoveryId() <= 0 ||
                    currCluster.getNodeInfoCount() <= 0 ||
                    !(currCluster.getRecoveryId() < leaderRecoveryId ||
                      (currCluster.getRecoveryId() == leaderRecoveryId && currClusterId < leaderClusterId))) {
                    continue;
                }

                List<HostAndPort> hostPorts = findHostsFromClusterInfo(currCluster);
                // The leader changes only when the cluster lists at least one node, so a returned
                // remote leader always has hosts to connect to.
                if (!hostPorts.isEmpty()) {
                    leaderRecoveryId = currCluster.getRecoveryId();
                    leaderClusterId = currClusterId;
                    leader = new MeshMemberInfo(leaderClusterId, currCluster.getCreationId(), hostPorts, agreedProtocolVersion);
                }
            }
        }

        m_consumerLog.info("Selected Leader Cluster is cluster " + leader.m_clusterId);

        return leader;
    }

    /**
     * Verify catalog compatibility with the leader cluster
     *
     * @param strict If {@code true}, verify catalog is compatible for negotiated DR protocol
     * @throws DRConsumerException If catalog incompatible or connect to leader cluster failed.
     */
    private void checkLeaderCatalogCompatibility(MeshMemberInfo leader,
                                                 QueryResponse query,
                                                 DrClientResult result,
                                                 boolean strict) throws DRConsumerException {
        // If the leader is not the cluster that answered the query, a separate connection to the
        // leader is opened and closed again. This fails with DRConsumerException on an unexpected
        // error. If no leader host answers, no error is raised. The catalog is compared with the
        // leader's commands when the leader answered, otherwise with those from the initial connection.
        if (leader.m_clusterId != query.getClusterId() ||
            leader.m_creationTime != query.getCreationId()) {
            // Only a separate pool for the leader is created here; the caller's client and pool
            // stay open.
            VoltNetworkPool network = null;
            try {
                network = m_factory.createNetworkPool();
                network.start();
                // A leader with no answering host leaves the initial connection's catalog commands
                // in place for the comparison.
                DrClientResult clientResult = connectToClient(network, leader.m_nodes);
                if (clientResult != null) {
                    result = clientResult;
                    clientResult.m_client.close();
                }
            } finally {
                try {
                    if (network != null) {
                        network.shutdown();
                    }
                } catch (Exception e) {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Error shutting down server network pool", e);
                    }
                }
            }
        }

        // The catalog is compared at the protocol version agreed on whichever client result is
        // used, and the collected difference text becomes the exception message.
        StringBuilder catalogDiff = new StringBuilder();
        int agreedProtocolVersion = result.m_client.getAgreedProtocolVersion();
        if (!DRConsumerDispatcher.checkCatalogCompatibility(agreedProtocolVersion, strict,
                                                            m_consumerClusterAdapter.getLocalCatalogCommands(agreedProtocolVersion).commands,
                                                            result.m_catalogCommands, leader.m_clusterId, catalogDiff)) {
            throw new DRConsumerException(catalogDiff.toString(), true);
        }
    }

    /**
     * Package-private way for collaborators to run work on the gateway's main executor, ordered
     * with its other tasks.
     */
    void submitTask(Runnable task) {
        m_executor.submit(task);
    }

    // Collect all producer clusters from discovered cluster member QueryResponse
    private List<MeshMemberInfo> collectAllClusters(QueryResponse query) {
        // The result follows the query's order and includes every reported cluster, even one with
        // an empty node list.
        List<ClusterInfo> rawList = query.getClusters();
        List<MeshMemberInfo> members = new ArrayList<>(rawList.size());
        for (ClusterInfo info : rawList) {
            List<HostAndPort> nodeInfoList = new ArrayList<>(info.getNodeInfoCount());
            for (NodeInfo n : info.getNodeInfoList()) {
                nodeInfoList.add(HostAndPort.fromParts(n.getHostname(), n.getDrport()));
            }
            members.add(new MeshMemberInfo((byte)info.getClusterId(), info.getCreationId(),
                    info.getGlobalPartitionCount(), info.getProtocolVersion(), nodeInfoList));
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Mesh Query reported Cluster " + info.getClusterId() +
                        " with hosts: " + nodeInfoList.stream().map(HostAndPort::toString).collect(Collectors.joining(", ")));
            }
        }
        return members;
    }

    /**
     * The gateway accepts response tasks only through submitTask and submitAsyncTask.
     */
    @Override
    public void addListener(final ListenableFuture<?> start, final DRClientResponseTask drClientResponseTask)
    {
        throw new UnsupportedOperationException(
                                               "addListener should not be called on gateway response handler");

    }

    /**
     * Response tasks run on the main executor, so they are ordered with every other gateway task.
     */
    @Override
    public Future<?> submitTask(final DRClientResponseTask drClientResponseTask)
    {
        return m_executor.submit(drClientResponseTask);
    }

    /**
     * Async response tasks use the separate response executor and can run while the main executor
     * is busy, for example while connect blocks in a mesh query.
     */
    @Override
    public Future<?> submitAsyncTask(final DRClientResponseTask drClientResponseTask)
    {
        return m_responseExecutor.submit(drClientResponseTask);
    }

    @Override
    public void offer(final InvocationBuffer invocationBuffer)
    {
        throw new UnsupportedOperationException("offer should not be called on gateway response handler");
    }

    @Override
    public void connectionLost(final String hostname, final Long hsId)
    {

    }
    @Override
    public void disconnectClient(final String disconnectReason)
    {

    }


    /**
     * Shuts down all dispatchers and resets the consumer state on the executor thread.
     * On restart the internal state is set up again and the executors keep running;
     * otherwise the executors are shut down.
     *
     * @param isRestart whether the consumer is set up again after the shutdown
     * @param isBlocking whether to wait for the shutdown task to finish
     * @throws InterruptedException
     * @throws ExecutionException
     */
    @Override
    public void shutdown(final boolean isRestart, final boolean isBlocking) throws InterruptedException, ExecutionException {
        // Can be called from any thread; the work itself happens in the task below.
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("ConsumerDRGateway.shutdown(isRestart: "+isRestart+", isBlocking: "+isBlocking+')');
        }

        // The task runs on the executor so it cannot interleave with other gateway tasks.
        Callable<?> shutdownTask = () -> {
            try {
                // Locks the AtomicReference object itself while dispatchers are shut down and the
                // reference is cleared.
                synchronized(m_dispatcherAdapter) {
                    DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
                    if (dispatcherAdapter != null) {
                        for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                            dispatcher.shutdown(true);
                            dispatcher.deregisterStats();
                        }
                        dispatcherAdapter.shutdownAdapter();
                        // From here on hasNoDispatcher reports no dispatchers and the many tasks
                        // that read the adapter do nothing.
                        m_dispatcherAdapter.set(null);
                    }
                }

                m_mpCoordinator.shutdown();
                m_mpCoordinator = null;
                // Resets the shared adapters, led partitions, partition count and coordinator
                // state that setupInternal and later connects build again.
                m_sharedAdapters.clear();
                m_locallyLedConsumerPartitions = ImmutableSet.of();
                m_consumerClusterAdapter.resetPartitionCount();
                m_coordinator.resetPersistentState();

                // Cancels a pending connect retry without interrupting one that is already
                // running.
                if (m_retryInitializeFuture != null) {
                    m_retryInitializeFuture.cancel(false);
                    m_retryInitializeFuture = null;
                }

                // Replace the stats sources with the default ones
                GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRCONSUMERNODE);
                // Default stats sources replace the ones dispatchers registered.
                GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSourcesFor(StatsSelector.DRCONSUMERPARTITION);
                GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                        StatsSelector.DRCONSUMERNODE, new DRConsumerNodeStatsBase());
                GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                        StatsSelector.DRCONSUMERPARTITION, new DRConsumerPartitionStatsBase());
                // On restart the adapter, MP coordinator, locally led set and host list are
                // rebuilt within the same task.
                if (isRestart) {
                    setupInternal();
                }
            } catch (Exception e) {
                m_consumerLog.warn("Unable to reset DR consumer: " + e.getMessage());
            }
            return null;
        };

        // Submitted before the executors are shut down, so the task still runs: executor shutdown
        // lets tasks already queued finish.
        Future<?> fut = m_executor.submit(shutdownTask);

        // Without restart, both executors stop taking tasks; later submits throw
        // RejectedExecutionException.
        if (!isRestart) {
            m_executor.shutdown();
            m_responseExecutor.shutdown();
        }

        // Without blocking, the caller returns while the shutdown task may still be queued.
        if (isBlocking) {
            fut.get();
        }
    }

    /**
     * Shuts down all components, then resets the trackers and initializes again.
     * @throws ExecutionException
     */
    @Override
    public void restart(final boolean isBlocking) throws InterruptedException, ExecutionException {
        // The reset task is queued after the shutdown task on the same single-threaded executor,
        // so it always runs after setupInternal has rebuilt the adapter, even when isBlocking is
        // false.
        shutdown(true, isBlocking);
        m_executor.submit(this::resetTrackersAndReinitialize);
    }

    /**
     * Shuts down the given consumer partition in all dispatchers if it is led by this host,
     * and removes it from the locally led partitions.
     * @throws ExecutionException
     */
    public void shutdownPartitions(final int consumerPartitionId) throws InterruptedException, ExecutionException {
        // Queued on the executor, so this method returns without waiting for the partition to be
        // shut down.
        submitTask(() -> {
            try {
                DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
                // Partitions not led here, or a missing adapter, make the task do nothing.
                if (m_locallyLedConsumerPartitions.contains(consumerPartitionId) && dispatcherAdapter != null) {
                    for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.shutdownConsumerPartition(consumerPartitionId, 0);
                    }

                    // Builds a new immutable set without the partition rather than changing the
                    // old one.
                    m_locallyLedConsumerPartitions = FluentIterable.from(m_locallyLedConsumerPartitions)
                    .filter(Predicates.not(Predicates.equalTo(consumerPartitionId))).toSet();
                }

            } catch (Exception e) {
                m_consumerLog.warn("Unable to migrate DR consumer partition: " + e.getMessage());
            }
        });
    }

    /**
     * Adds the partition to the locally led partitions if its new leader is on this host
     * and at least one dispatcher exists.
     */
    @Override
    public void repairCompleted(int pid, long initiatorHSId)
    {

        // Called both by the cluster and by createConsumerDispatcher and leaderMigrated.
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Repair completed for P"+pid+" and HSId=" +
                    CoreUtils.getHostIdFromHSId(initiatorHSId));
        }
        // The host check and the queued addition both run only while some dispatcher exists.
        if (!hasNoDispatcher()) {
            // Dispatchers are only created on the first connection to a producer,
            // so don't add partitions at repair before a dispatcher exists.
            if (CoreUtils.getHostIdFromHSId(initiatorHSId) == m_hostId) {
                // addLocallyLedPartition queues the change on the executor, so this callback does
                // not wait for it.
                addLocallyLedPartition(pid);
            }
        }
    }


    /**
     * Three cases: leadership moved away from this host for a partition led here, so the partition
     * is shut down; leadership arrived on this host, handled like a repair; otherwise nothing
     * happens. For example, partition 4 led here whose new HSId is on another host goes to
     * shutdownPartitions.
     */
    @Override
    public void leaderMigrated(int partitionId, long initiatorHSId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received leader migration COMPLETED for P"+partitionId+" and HSId=" + initiatorHSId);
        }
        // Reads the locally led set on the caller's thread, not on the executor.
        if (m_locallyLedConsumerPartitions.contains(partitionId) && CoreUtils.getHostIdFromHSId(initiatorHSId) != m_hostId) {
            // The partition leader moved away from this host
            try {
                shutdownPartitions(partitionId);
            } catch (InterruptedException | ExecutionException e) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Unexpected error submitting consumer task", e);
                }
            }
        } else if (CoreUtils.getHostIdFromHSId(initiatorHSId) == m_hostId) {
            // A partition already led here is skipped later by addLocallyLedPartition.
            repairCompleted(partitionId, initiatorHSId);
        }
    }

    @Override
    public void leaderMigrationStarted(int partitionId, long initiatorHSId) {
        // Create a ZK blocker per producer cluster if the partition leader is about to move away
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received leader migration started for P"+partitionId+" and HSId=" + initiatorHSId);
        }

        // Only a partition led here whose leader is moving to another host gets blockers.
        if (m_locallyLedConsumerPartitions.contains(partitionId) && CoreUtils.getHostIdFromHSId(initiatorHSId) != m_hostId ) {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter == null) {
                return;
            }

            for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                byte producerClusterId = dispatcher.getProducerClusterId();
                try {
                    if (m_consumerLog.isDebugEnabled()) { m_consumerLog.debug("Creating ZK blocker for " + producerClusterId); }
                    // Creates one ephemeral node per producer cluster under
                    // /db/dr_consumer_partition_migration, named as in
                    // getLeaderMigrationBlockerName. The node disappears with this host's
                    // ZooKeeper session, and an existing node is only logged.
                    m_consumerClusterAdapter.getZK()
                                  .create(ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                                                            getLeaderMigrationBlockerName(producerClusterId, partitionId)),
                                          null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);

                } catch (Exception e) {
                    m_consumerLog.warn("Unexpected error occured while trying to create ZK blocker for partition migration", e);
                    // Any failure other than an existing node makes that dispatcher unrecoverable.
                    if (!(e instanceof KeeperException.NodeExistsException)) {
                        dispatcher.unrecoverable(e);
                    }
                }
            }
        }
    }

    /**
     * For example, producer cluster 1 and partition 7 give PC1_CP7; the same name is used to
     * create and to delete the node.
     */
    static String getLeaderMigrationBlockerName(byte drProducerClusterId, int partitionId) {
        return "PC" + drProducerClusterId + "_CP" + partitionId;
    }

    /**
     * Removes the blockers for the partition for every dispatcher, without checking whether this
     * host created them.
     */
    @Override
    public void leaderMigrationFailed(final int partitionId, final long initiatorHSId) {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        if (dispatcherAdapter != null) {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Received leader migration FAILED for P"+partitionId+" and HSId=" + initiatorHSId);
            }
            for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                clearLeaderMigrationBlocker(dispatcher, partitionId);
            }
        }
    }

    /**
     * Deletes with version -1, which matches any version of the node. A missing node is ignored,
     * while any other failure is logged and makes the dispatcher unrecoverable.
     */
    final void clearLeaderMigrationBlocker(DRConsumerDispatcher dispatcher, int partitionId) {
        // Delete ZK blocker
        try {
            if (m_consumerLog.isDebugEnabled()) { m_consumerLog.debug("Deleting ZK blocker for " + dispatcher.m_drProducerClusterId); }
            m_consumerClusterAdapter.getZK()
                          .delete(ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                                                    getLeaderMigrationBlockerName(dispatcher.m_drProducerClusterId, partitionId)),
                                  -1);
        } catch (Exception e) {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Error occured while trying to clear ZK blocker for partition migration", e);
            }
            if (!(e instanceof KeeperException) || ((KeeperException)e).code() != KeeperException.Code.NONODE) {
                m_consumerLog.error("Unexpected error occured while trying to clear ZK blocker for partition migration",
                        e);
                dispatcher.unrecoverable(e);
            }
        }
    }

    /**
     * Returns null after shutdown until setupInternal runs again.
     */
    @Override
    public DRConsumerMpCoordinator getDRConsumerMpCoordinator() {
        return m_mpCoordinator;
    }

    /**
     * Reads the adapter without locking; the assertion means callers must run while the adapter
     * exists. Returns null when the producer has no dispatcher.
     */
    DRConsumerDispatcher getDispatcher(byte producerClusterId) {
        DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
        assert dispatcherAdapter != null;
        return dispatcherAdapter.getConsumerDispatchers().get(producerClusterId);
    }

    /**
     * Checks on the executor thread whether a reset is allowed.
     * For cluster id -1 it is allowed if there is at most one dispatcher. For a given cluster
     * it is allowed if a dispatcher exists and, after pausing it, it has not received a stream start.
     */
    @Override
    public boolean isSafeForReset(byte clusterId) {
        // Checked first so a gateway with no executor answers false without queuing anything.
        if (m_executor == null) {
            // Executor not set up, not safe for reset
            return false;
        }

        try {
            // The accessor method has to be executed on the executor thread
            return m_executor.submit(() -> {
                if (clusterId == -1) {
                    return hasNoDispatcher() || hasOnlyDispatcher();
                } else {
                    // Checking a specific cluster pauses its dispatcher as a side effect, and the
                    // dispatcher stays paused whatever the answer.
                    return hasDispatcher(clusterId) && !pauseAndCheckStreamStartReceived(clusterId);
                }
            }).get();
        }
        // Interrupted or failed task, or the executor is shutting down
        catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
            // Any failure to run the check counts as not allowed.
            return false;
        }
    }

    /**
     * Pauses the dispatcher of the cluster and returns whether its receiver has received a stream start.
     * @param clusterId
     * @return false if there is no dispatcher or receiver
     */
    private boolean pauseAndCheckStreamStartReceived(byte clusterId) {
        // getDispatcher asserts that the adapter exists, so this runs only while the gateway is
        // set up.
        DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
        if (dispatcher != null && dispatcher.m_normalReceiver != null) {
            // The pause comes before the check so the answer is taken while the dispatcher is
            // paused.
            dispatcher.pause();
            return dispatcher.m_normalReceiver.hasReceivedStreamStart();
        }
        return false;
    }

    /**
     * Queues the pause and returns without waiting; a rejected submit after executor shutdown is
     * ignored.
     */
    @Override
    public void pauseConsumerDispatcher(byte clusterId) {
        assert m_executor != null;
        try {
            m_executor.submit(() -> {
                DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
                if (dispatcher!= null) {
                    dispatcher.pause();
                }
            });
        } catch (RejectedExecutionException ignoreAlreadyShutdown) { }
    }

    /**
     * Same as pauseConsumerDispatcher but resumes; a dispatcher that is gone by the time the task
     * runs is skipped.
     */
    @Override
    public void resumeConsumerDispatcher(byte clusterId) {
        assert m_executor != null;
        try {
            m_executor.submit(() -> {
                DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
                if (dispatcher!= null) {
                    dispatcher.resume();
                }
            });
        } catch (RejectedExecutionException ignoreAlreadyShutdown) { }
    }

    /**
     * Runs on the caller's thread. A negative id reaches all dispatchers through a copied list;
     * otherwise only the named cluster's dispatcher is told.
     */
    @Override
    public void clusterUnrecoverable(byte clusterId, Throwable t) {
        if (clusterId < 0) {
            List<DRConsumerDispatcher> dispatchers = getDispatcherListCopy();
            for (DRConsumerDispatcher dispatcher : dispatchers) {
                dispatcher.unrecoverable(t);
            }
            return;
        }
        DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
        if (dispatcher != null) {
            dispatcher.unrecoverable(t);
        }
    }

    /**
     * Runs on the executor after the restart's shutdown task. When the tracker reset fails, the
     * error is logged and the conversation members are kept, but initializeInternal is called in
     * either case.
     */
    private void resetTrackersAndReinitialize() {
        try {
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            assert (dispatcherAdapter != null);
            // -1 is passed as the cluster selector for the reset of all trackers.
            dispatcherAdapter.resetAllTrackersSync(-1);

            // Don't clear until the last step, in case some error occurs
            m_conversationFileMeshMembers.clear();

        } catch (DRConsumerException e) {
            m_consumerLog.error("DR Subsystem could not clear all applied trackers and conversations", e);
        }
        // m_connected was cleared by setupInternal, so this tries to connect again unless
        // m_doInitialize was cleared earlier.
        initializeInternal();
    }

    /**
     * Resets this producer's trackers for every partition id the cartographer lists, not only the
     * locally led ones.
     */
    @Override
    public void resetDrAppliedTracker(final byte clusterId) {
        m_executor.submit(() ->{
            m_consumerLog.info("Resetting Applied Tracker for cluster " + clusterId);
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            assert (dispatcherAdapter != null);
            try {
                dispatcherAdapter.resetPerPartitionTrackersSync(new HashSet<Integer>(m_cartographer.getPartitions()), clusterId);
            } catch (Exception e) {
                m_consumerLog.error("DR Subsystem could not clear applied tracker for cluster " + clusterId, e);
            }
        });
    }

    /**
     * Same reset for each producer cluster that currently has a dispatcher; a failure for one
     * cluster is logged and the others still run.
     */
    @Override
    public void resetDrAppliedTracker() {
        m_executor.submit(() ->{
            DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
            if (dispatcherAdapter == null) {
                m_consumerLog.info("Consumer dispatcher adapter is not set");
                return;
            }
            m_consumerLog.info("Resetting  Applied Tracker for all clusters");
            Set<Byte> consumerclusters = dispatcherAdapter.getConsumerDispatchers().keySet();
            for (byte clusterId : consumerclusters) {
                try {
                    dispatcherAdapter.resetPerPartitionTrackersSync(new HashSet<Integer>(m_cartographer.getPartitions()), clusterId);
                } catch (Exception e) {
                    m_consumerLog.error("DR Subsystem could not clear applied tracker for cluster " + clusterId, e);
                }
            }
        });
    }

    /**
     * Adding is idempotent: a partition already in the set triggers no promotion. For example, {0,
     * 2} with pid 1 becomes {0, 2, 1} in insertion order, and each dispatcher finishes promoting
     * partition 1.
     */
    @Override
    public void addLocallyLedPartition(int pid) {
        m_executor.submit(() -> {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Existing locally led consumer partitions are " +
                                    Arrays.toString(m_locallyLedConsumerPartitions.toArray()) +
                                    ", consumer partition " + pid + " is promoted at this node.");
            }

            // The check and the new set are made on the executor, so concurrent repair reports for
            // the same partition promote it once.
            if (!m_locallyLedConsumerPartitions.contains(pid)) {
                ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
                builder.addAll(m_locallyLedConsumerPartitions);
                builder.add(pid);
                m_locallyLedConsumerPartitions = builder.build();

                DRDispatcherAdapter dispatcherAdapter = m_dispatcherAdapter.get();
                if (dispatcherAdapter != null) {
                    for (DRConsumerDispatcher dispatcher : dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.finalizePromotePartition(pid);
                    }
                }
            }
        });
    }

    /**
     * Prepares to drop the local cluster: sets the drop flag and hands each dispatcher
     * a ZK countdown latch for the drop barrier of its producer cluster.
     */
    @Override
    public void dropLocal() {
        // Sets the drop flag first, so stopConsumerDispatcher deactivates DR once the last
        // dispatcher stops.
        m_executor.submit(() -> {
            m_dropLocal = true;
            ZooKeeper zk = m_consumerClusterAdapter.getZK();

            for (DRConsumerDispatcher dispatcher : getDispatcherListCopy()) {
                byte producerClusterId = dispatcher.getProducerClusterId();
                try {
                    // Each latch has count 1 at the cluster's path under
                    // /db/dr_replica_drop_barrier; a failure creating it is logged at debug level
                    // and that dispatcher gets no latch.
                    ZKCountdownLatch latch = new ZKCountdownLatch(zk,
                            ZKUtil.joinZKPath("/db/dr_replica_drop_barrier", "cluster" + producerClusterId), 1);
                    dispatcher.checkDropBarrier(latch);
                } catch (KeeperException|InterruptedException e) {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Unexpected error creating ZK latch for drop current cluster", e);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread over live adapter state. Example: data source cluster 2 in
     * RECEIVE with 3 initial clusters and only 2 dispatchers gives false; once a third dispatcher
     * exists it gives true.
     */
    @Override
    public boolean isSafeForDropLocal() {
        // Without any dispatcher it is not considered safe
        if (hasNoDispatcher()) {
            return false;
        }

        // If there is a data source cluster
        if (m_dataSourceCluster != -1) {
            // A data source without a dispatcher does not block the drop.
            DRConsumerDispatcher dispatcher = getDispatcher(m_dataSourceCluster);
            if (dispatcher != null) {
                // That is being dispatched
                if (dispatcher.m_dispatcherState.m_state != DRStateMachine.State.RECEIVE) {
                    return false;
                }
                // Need all initial clusters being dispatched
                List<MeshMemberInfo> initialClusters = dispatcher.getInitialClusters();
                // A null initial cluster list skips the count check.
                if (initialClusters != null
                        && getDispatcherListCopy().size() < initialClusters.size()) {
                    return false;
                }
            }
        }

        // Consider it's safe and let other condition disallow drLocal from happening
        return true;
    }

    /**
     * Read by dispatchers of this package to see whether a local drop is pending.
     */
    boolean isDropLocal() {
        return m_dropLocal;
    }

    /**
     * The dispatcher for the producer is expected to exist; the new partition count is applied on
     * the executor thread.
     */
    @Override
    public void handleProducerClusterElasticChange(byte producerClusterId, final int newProducerPartitionCount) {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received elastic change notification for PC "+producerClusterId+". New partition count="+newProducerPartitionCount);
        }
        m_executor.submit(() -> {
            DRConsumerDispatcher dispatcher = getDispatcher(producerClusterId);
            assert (dispatcher != null);
            dispatcher.handleProducerClusterElasticChange(newProducerPartitionCount);
        });
    }

    /**
     * Logs producers as clusterId/creationId pairs from a copy of the dispatcher list, or a single
     * line when the consumer is disabled or has no dispatcher.
     */
    @Override
    public void logActiveConversations() {
        if (!m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
            m_consumerLog.info("DR consumer is not enabled");
            return;
        }

        List<DRConsumerDispatcher> dispatchers = getDispatcherListCopy();
        if (dispatchers.isEmpty()) {
            m_consumerLog.info("This cluster is a DR consumer, but currently not replicating data from any other cluster");
        } else {
            StringBuilder sb = new StringBuilder();
            for (DRConsumerDispatcher dispatcher : dispatchers) {
                if (sb.length() > 0) { sb.append(", "); }
                sb.append(dispatcher.getProducerClusterId()).append("/").append(dispatcher.getProducerClusterCreationId());
            }

            m_consumerLog.info("This cluster is a DR consumer replicating data from: " + sb);
        }
    }
}
