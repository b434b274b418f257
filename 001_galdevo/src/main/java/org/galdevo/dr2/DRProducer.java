/*
 * Produces the outgoing replication stream of this cluster: DR log buffers from local partition
 * sites are stored per partition, and per-consumer stream readers hand them to connected consumer
 * clusters. One thread runs run(), which drains m_taskQueue, so most changes to the stream, reader
 * and consumer maps are posted there as tasks rather than made under locks. Startup goes through
 * startAndWaitForGlobalAgreement, the state machine's callback initialStatesConverged, initForSite
 * once per local site, completeInitialization and startListening, and the queue keeps that order.
 * Agreed conversations are written to checksummed conversation files so a recovering node can
 * rebuild its readers. Stats are rebuilt on the task thread and published through m_statsRef for
 * the three stats sources to read.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hadoop_voltpatches.util.PureJavaCrc32C;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.SynchronizedStatesManager;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.CommandLog;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRProducerNodeStats;
import org.galdevo.DRProducerStatsBase;
import org.galdevo.DRRoleStats;
import org.galdevo.ProducerDRGateway;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.metrics.DRProducerClusterMetricRecorder;
import org.galdevo.dr2.metrics.DRProducerNodeMetricRecorder;
import org.galdevo.dr2.metrics.DRProducerPartitionMetricRecorder;
import org.galdevo.dr2.snapshot.StreamingDRPartitionStreamReader;
import org.galdevo.dr2.snapshot.SyncSnapshotGateway;
import org.galdevo.elastic.ElasticCoordinator;
import org.galdevo.elastic.ElasticOperationStateException;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.metrics.recorder.NetworkMetricRecorder;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.PbdSegmentName;
import org.galdevo.utils.VoltTrace;

/**
 * <p>Persists DR log streams and distributes them to consumer clusters.</p>
 *
 * <p>All work is serialized through a single task queue run by this thread.</p>
 */
public class DRProducer extends Thread implements ProducerDRGateway {
    private static final VoltLogger drLog = new VoltLogger("DR");
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");

    private static final int MAX_QUEUE_PERMIT_NUM = Integer.getInteger("DR_MAX_QUEUE_PERMIT", 40000);
    private static final int MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS = Integer.getInteger("MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS", 30 * 1000);

    // One time warning flag for bringing up a consumer cluster with old protocol version. A statement will be
    // logged to warn the user about the feature will not be functioning properly. Being static is because if
    // this happens it will happen for all partitions of this particular Volt cluster.
    private static boolean m_oldConsumerwarningPosted = false;

    /**
     * Shared pool of single-thread executors for buffer compression; one executor per slot keeps a
     * partition's compression work in order because a partition always maps to the same slot.
     */
    private final static ExecutorService[] m_compressionPool;
    static {
        // Sized at a quarter of the available processors, with at least two threads; for example
        // 16 processors give 4 executors and 4 processors give 2.
        int threadCount = Math.max(2, CoreUtils.availableProcessors()/4);
        m_compressionPool = new ExecutorService[threadCount];
        for (int ii = 0; ii < threadCount; ii++) {
            m_compressionPool[ii] = CoreUtils.getSingleThreadExecutor("DR Buffer Compression - " + ii);
        }
    }

    /**
     * Picks the executor by partition id modulo the pool size, so with 4 executors partitions 2, 6
     * and 10 all share executor 2 and their buffers are compressed in submission order.
     */
    public static ExecutorService getCompressionExecutor(int partitionId) {
        return m_compressionPool[partitionId%m_compressionPool.length];
    }

    /**
     * Immutable snapshot of the three stats lists, swapped in whole through m_statsRef so readers
     * on other threads never see cluster, node and partition stats from different refreshes.
     */
    private static class DRProducerStatsTriad {

        List<DRProducerClusterStats> clusterStats;
        Collection<DRProducerNodeStats> nodeStats;
        List<PartitionDRStats>  partitionStats;

        public DRProducerStatsTriad(
                List<DRProducerClusterStats> clusterStats,
                Collection<DRProducerNodeStats> nodeStats,
                List<PartitionDRStats> partitionStats
            )
        {
            // A null list becomes an empty one, so stats readers can iterate without null checks;
            // the lists are wrapped as unmodifiable views, not copied.
            this.clusterStats = Collections.unmodifiableList(clusterStats != null ? clusterStats : Collections.emptyList());
            this.nodeStats = Collections.unmodifiableCollection(nodeStats != null ? nodeStats : Collections.emptySet());
            this.partitionStats = Collections.unmodifiableList(partitionStats != null ? partitionStats : Collections.emptyList());
        }

    }

    /**
     * Set by dropLocal on the task thread and cleared by deactivateDRProducer after it logs that
     * the local cluster left the mesh; volatile because isDropLocal may be called from other
     * threads.
     */
    private volatile boolean m_dropLocal = false;

    public boolean isDropLocal() {
        return m_dropLocal;
    }

    /**
     * Exposes the conversation state machine as an opaque object to callers of the gateway
     * interface.
     */
    @Override
    public Object getProducerDRState() {
        return m_stateMachine;
    }

    /**
     * Produce a row iterator over DRProducerStatsBase.DRProducerPartition per-partition DR stats
     * This is used for computing statistics at runtime.
     */
    private class PartitionStatsSource extends DRProducerStatsBase.DRProducerPartitionStatsBase {

        /**
         * Rows come from the partition list of the latest triad in m_statsRef, not from live
         * readers, so a query returns values from the last updateStats run; interval stats are not
         * supported.
         */
        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            return cast(m_statsRef.get().partitionStats.iterator());
        }

        /**
         * Fills this class's columns after the ones written by the base class, each placed at the
         * base offset plus the column's enum ordinal.
         */
        @Override
        protected int updateStatsRow(Object rowKey, Object rowValues[]) {
            // Skip the columns already set by super.
            final int offset = super.updateStatsRow(rowKey, rowValues);
            PartitionDRStats stat = (PartitionDRStats) rowKey;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.CLUSTER_ID.ordinal()] = stat.clusterId;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.REMOTE_CLUSTER_ID.ordinal()] = stat.consumerClusterId;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.PARTITION_ID.ordinal()] = stat.partition;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.STREAMTYPE.ordinal()] = stat.streamType;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.TOTALBYTES.ordinal()] = stat.totalBytes;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.TOTALBYTESINMEMORY.ordinal()] = stat.totalBytesInMemory;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.TOTALBUFFERS.ordinal()] = stat.totalBuffers;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.LASTQUEUEDDRID.ordinal()] = stat.lastQueuedDRId;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.LASTACKDRID.ordinal()] = stat.lastAckedDRId;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.LASTQUEUEDTIMESTAMP.ordinal()] = stat.lastQueuedTimestamp;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.LASTACKTIMESTAMP.ordinal()] = stat.lastAckedTimestamp;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.QUEUE_GAP.ordinal()] = stat.queueGap;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.ISSYNCED.ordinal()] = stat.synced;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.MODE.ordinal()] = stat.mode;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.CONNECTION_STATUS.ordinal()] = stat.connectionStatus;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.AVAILABLE_BYTES.ordinal()] = stat.consumerBufferBytesAvailable;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.AVAILABLE_BUFFERS.ordinal()] = stat.consumerBufferAvailable;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.CONSUMER_LIMIT_TYPE.ordinal()] = stat.consumerLimitType;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.DR_ROUNDTRIPTIME_1MINUTE_MAX.ordinal()] = stat.roundTrip1mMax;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.DR_ROUNDTRIPTIME_1MINUTE_AVG.ordinal()] = stat.roundTrip1mAvg;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.DR_ROUNDTRIPTIME_5MINUTE_MAX.ordinal()] = stat.roundTrip5mMax;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.DR_ROUNDTRIPTIME_5MINUTE_AVG.ordinal()] = stat.roundTrip5mAvg;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.CURRENT_DR_PROTOCOL.ordinal()] = stat.current_protocol_version;
            rowValues[offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.SUPPORTED_DR_PROTOCOL.ordinal()] = stat.supported_protocol_version;
            // The returned index is the base offset plus the number of partition columns, marking
            // where any further columns would start.
            return offset + DRProducerStatsBase.DRProducerPartitionStatsBase.DRProducerPartition.values().length;
        }
    }

    /**
     * Node-level stats rows, one per consumer cluster, read from the cached triad like the
     * partition rows.
     */
    private class NodeStatsSource extends DRProducerStatsBase.DRProducerNodeStatsBase {

        @Override
        protected int updateStatsRow(Object rowKey, Object rowValues[]) {
            // Base columns come first; the producer's node columns start at the returned offset.
            final int offset = super.updateStatsRow(rowKey, rowValues);
            DRProducerNodeStats nodeStats = (DRProducerNodeStats) rowKey;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.CLUSTER_ID.ordinal()] = nodeStats.clusterId;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.REMOTE_CLUSTER_ID.ordinal()] = nodeStats.consumerClusterId;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.STATE.ordinal()] = nodeStats.state.toString();
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.SYNCSNAPSHOTSTATE.ordinal()] = nodeStats.syncSnapshotState;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.ROWSINSYNCSNAPSHOT.ordinal()] = nodeStats.rowsInSyncSnapshot;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.ROWSACKEDFORSYNCSNAPSHOT.ordinal()] = nodeStats.rowsAckedForSyncSnapshot;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.QUEUEDEPTH.ordinal()] = nodeStats.queueDepth;
            rowValues[offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.REMOTECREATIONTIMESTAMP.ordinal()] = nodeStats.remoteCreationTs * 1000L; // in microseconds
            return offset + DRProducerStatsBase.DRProducerNodeStatsBase.DRProducerNode.values().length;
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            return cast(m_statsRef.get().nodeStats.iterator());
        }
    }

    /**
     * Cluster stats rows start at index 0 with no base offset, unlike the partition and node
     * sources, so the column enum ordinals are used directly as indexes.
     */
    private class ClusterStatsSource extends DRProducerStatsBase.DRProducerClusterStatsBase {

        @Override
        protected int updateStatsRow(Object rowKey, Object rowValues[]) {
            // Each row key is one DRProducerClusterStats built by getClusterDRStatsImpl, one per
            // consumer cluster with a recorded failure code.
            DRProducerClusterStats clusterStats = (DRProducerClusterStats) rowKey;
            rowValues[DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.CLUSTER_ID.ordinal()] = clusterStats.clusterId;
            rowValues[DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.REMOTE_CLUSTER_ID.ordinal()] = clusterStats.consumerClusterId;
            rowValues[DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.STATE.ordinal()] = clusterStats.state.toString();
            rowValues[DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.LAST_FAILURE_CODE.ordinal()] = clusterStats.lastErrorCode;
            rowValues[DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.SUPPORTED_DR_PROTOCOL.ordinal()] = clusterStats.drProtocolVersion;
            // Returns the column count as the next free index.
            return DRProducerStatsBase.DRProducerClusterStatsBase.DRProducerCluster.values().length;
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            // Reads the cluster list from the cached triad, so a stats query never runs on or
            // waits for the task thread.
            return cast(m_statsRef.get().clusterStats.iterator());
        }
    }

    /**
     * Single permit that lets exactly one of initialStatesConverged or blockOnDRStateConvergence
     * clear m_shutdown and open m_startBarrier; the second caller finds no permit and does
     * nothing.
     */
    private final Semaphore m_setupPermit = new Semaphore(1);
    /**
     * run() waits on this before processing any task; shutdown also counts it down so a thread
     * that never converged can still exit.
     */
    private final CountDownLatch m_startBarrier = new CountDownLatch(1);
    /**
     * FIFO queue of work for the producer thread; package-private and also handed to each binary
     * log partition stream, so tasks posted in order from one thread run in that order.
     */
    final LinkedBlockingQueue<Runnable> m_taskQueue = new LinkedBlockingQueue<>();
    /**
     * Bounds the invocation buffer tasks in flight; each InvocationBufferTask takes one permit
     * when built and gives it back when its buffer is stored, fails or is discarded, so site
     * threads block in offer once all permits are taken.
     */
    private final Semaphore m_queuePermit = new Semaphore(MAX_QUEUE_PERMIT_NUM);

    /**
     * ZooKeeper handle used to create and remove the elastic-operation action blocker.
     */
    private final ZooKeeper m_zk;

    /**
     * Network pool and listener exist only while DR listening is enabled and started;
     * enableNetwork creates both and closeNetwork sets both back to null.
     */
    VoltNetworkPool m_network = null;
    DRProducerConnectionInterface m_connectionInterface = null;
    /**
     * -1 when no listen port is set; updateCatalog only takes a new port while the network is
     * down.
     */
    int m_drListenPort = -1;
    String m_portInterface;

    /**
     * This cluster's DR id, taken from the catalog; it prefixes DR log nonces and conversation
     * file names and is rejected as a consumer id.
     */
    final byte m_producerClusterId;
    /**
     * Follows the catalog's producer-enabled flag and is refreshed by updateCatalog; decides
     * whether startup waits for state convergence and whether listening may start.
     */
    private boolean m_drListeningEnabled;

    /**
     * Set on the caller's thread by deactivateDR(true) before its task runs, so connect rejects
     * new consumers at once; cleared when activateDRProducer runs.
     */
    private volatile boolean m_resetAllInitiated;

    /**
     * Readers for one consumer cluster, keyed by partition id; while isSyncingSnapshot is true the
     * readers stream the sync snapshot, otherwise they stream the DR log.
     */
    public static class ClusterStreamReaders {
        public long consumerCreationId;
        public boolean isSyncingSnapshot;
        /**
         * Sorted by partition id so reader dispatch and stats walk partitions in a stable order.
         */
        public TreeMap<Integer, DRPartitionStreamReader> readers;

        public ClusterStreamReaders(long consumerCreationId, boolean isSyncingSnapshot) {
            this.consumerCreationId = consumerCreationId;
            this.isSyncingSnapshot = isSyncingSnapshot;
            readers = new TreeMap<Integer, DRPartitionStreamReader>();
        }
    }

    // Stream readers of each active consumer cluster, keyed by consumer cluster id
    private final TreeMap<Byte, ClusterStreamReaders> m_activeClusterStreamReaders = new TreeMap<>();

    // Normal operation partition buffer queues, which will be added to when the corresponding partition site
    // creates log streams during startup
    private final TreeMap<Integer, DRPartitionStream> m_partitionStreams = new TreeMap<>();

    // Recovered partition streams that no local site writes to yet. They are either picked up by a site
    // during initialization or deleted once they are no longer needed.
    private final TreeMap<Integer, DRPartitionStream> m_danglingPartitionStreams = new TreeMap<>();

    //
    // Unique Id bookkeeping for command logging before switching to DR invocation buffer queues
    //
    private int m_lastPartitionBlockingMpBuffers = -1;
    /**
     * Together with m_lastPartitionBlockingMpBuffers, holds the partition whose durable
     * multi-partition unique id is currently the lowest, and that id; both stay at -1 until every
     * local site has reported once.
     */
    private long m_lastUniqueIdBlockingMpBuffers = -1L;
    /**
     * Latest durable multi-partition unique id reported per local partition by
     * setCommandLoggedUniqueId; its minimum bounds what every stream may treat as durable.
     */
    private final HashMap<Integer,Long> m_perPartitionDurableMpUniqueIds = new HashMap<>();
    /**
     * Count of local sites, raised by initForSite and lowered by notifyDecommissionPartitions; it
     * sizes the sync latch in forceAllBuffersToDisk and tells setCommandLoggedUniqueId when all
     * sites have reported.
     */
    int m_sitesPerHost = 0;

    // shutdown plumbing
    private volatile boolean m_shutdown = true;

    // Artifacts for recovery
    private final File m_drLogDir;
    private final File m_snapshotDir;
    private final Pattern m_conversationsPattern;

    // Cached catalog command
    private DRCatalogCommands m_catalogCommands;

    /**
     * Volatile flag read by stats and gateway callers; run() clears it when an unexpected error
     * breaks replication.
     */
    private volatile boolean m_active;
    /**
     * Becomes true in startListening; several tasks ignore enable and disable requests until then,
     * and isStarted reports it.
     */
    private boolean m_commandLogReplayComplete = false;
    /**
     * Startup mode (for example NEW, RECOVER, REJOIN) which decides whether conversations and DR
     * logs are recovered and truncated.
     */
    private final ProducerDRGateway.Mode m_mode;
    /**
     * True only when command logging is on and asynchronous; new streams then start with durable
     * unique ids of 0 instead of Long.MAX_VALUE.
     */
    private final boolean m_asyncCommandLogEnabled;
    /**
     * Global partition count reported to consumers; updated by query from the cartographer and by
     * elastic partition count changes.
     */
    private int m_configuredPartitions;
    // Minimum interval between scheduled stats updates
    private static final int m_drStatsTickInterval= DRConsumerStats.STATS_TICK_INTERVAL;
    /**
     * Time of the last stats refresh; scheduleDRTickTask compares it against the tick interval.
     */
    private long m_tickStartTS = System.currentTimeMillis();
    /**
     * Prevents more than one stats refresh task from being queued at a time; reset in the task's
     * finally block.
     */
    private boolean m_tickScheduled = false;

    /**
     * Starts with an empty triad so stats sources never see null before the first refresh.
     */
    private final AtomicReference<DRProducerStatsTriad> m_statsRef = new AtomicReference<>(new DRProducerStatsTriad(null, null, null));
    /**
     * SHA-1 digest reused for every table signature; it is only used from the constructor and from
     * updateCatalog's task, never concurrently.
     */
    private MessageDigest m_md = null;
    /**
     * Maps a 64-bit hash of each DR table's signature to the table name; rebuilt on every catalog
     * update.
     */
    private ImmutableMap<Long, String> m_signatureToNames;


    private static final String s_HostPrefix = "Host_";

    /**
     * Coordinates DR state across hosts through synchronized states; most global decisions
     * (enable, break, snapshot, cursor) are proposed through it and come back as calls on this
     * producer.
     */
    final ProducerDRState  m_stateMachine;

    /**
     * Connection cache entry for one consumer cluster, kept from its first successful connect
     * until it is removed or replaced by a cluster with another creation id.
     */
    private static class ConsumerClusterMetadata {
        /**
         * Creation id identifies one incarnation of the consumer cluster; a connect with the same
         * cluster id but a different creation id is rejected as a collision.
         */
        final long   m_creationId;
        int          m_protocolVersion;
        long         m_recoveryId;
        /**
         * Cache consumer node information that may be used for sending Mesh Update to other consumer clusters.
         */
        Set<HostAndPort> m_nodeInfo; // hostname and dr port

        private ConsumerClusterMetadata(long creationId, int protocolVersion, long recoveryId) {
            m_creationId = creationId;
            m_protocolVersion = protocolVersion;
            m_recoveryId = recoveryId;
        }

        /**
         * Add node to set of known consumer nodes.
         * @param nodeInfo node hostname and dr port
         * @return if node set changed as a result
         */
        public boolean addNodeInfo(HostAndPort nodeInfo) {
            // A null address leaves the set untouched and reports no change; the set is created on
            // the first real address.
            if (nodeInfo == null) {
                return false;
            }
            if (m_nodeInfo == null) {
                m_nodeInfo = new HashSet<>();
            }
            return m_nodeInfo.add(nodeInfo);
        }

        /**
         * Remove node from set of known consumer nodes.
         * @param nodeInfo node hostname and dr port
         * @return if node set changed as a result
         */
        public boolean removeNodeInfo(HostAndPort nodeInfo) {
            // Returns false when either the set or the address is missing, so disconnects from
            // unknown nodes are harmless.
            if (m_nodeInfo != null && nodeInfo != null) {
                return m_nodeInfo.remove(nodeInfo);
            }
            return false;
        }

        @Override
        public String toString() {
            return "(" + m_creationId + ", " + m_protocolVersion + ", " + m_recoveryId + ")";
        }
    }

    /**
     * Consumer clusters that passed connect, with their creation id, protocol version, recovery id
     * and node addresses; a cluster can be here before it has an agreed conversation.
     */
    private final Map<Byte, ConsumerClusterMetadata> m_connectedConsumerClusters = new HashMap<>();
    /**
     * Conversations recovered at startup; moved into m_activeConsumerClusters and then set to null
     * by the task that startListening posts.
     */
    private Map<Byte, ProducerDRState.ConversationInfo> m_initialConversations = new HashMap<>();
    /**
     * Conversations agreed through the state machine, keyed by consumer cluster id; a cluster
     * counts as active only when both its id and creation id match.
     */
    private final Map<Byte, ProducerDRState.ConversationInfo> m_activeConsumerClusters = new HashMap<>();
    /**
     * Last failure code reported per consumer cluster; its key set decides which clusters appear
     * in the cluster stats.
     */
    private final Map<Byte, DRCtrlRespFailure> m_lastReportedFailure = new HashMap<>();

    /**
     * While true, snapshot requests fail as stale; set when a sync snapshot should be discarded or
     * after recovering in the ACTIVE_SNAPSHOT state.
     */
    boolean                 m_rejectSnapshotRequests = false;
    /**
     * Only one snapshot request or StartCursor request is handled at a time; the response handlers
     * clear these flags on the task thread.
     */
    private boolean          m_snapshotRequestInProgress = false;
    private boolean          m_startCursorInProgress = false;
    /**
     * -1 means no protocol version has been negotiated; the first connect sets it, and
     * deactivation resets it to -1.
     */
    private int             m_activeProtocolVersion = -1;

    private final ClientInterface m_ci;
    /**
     * Exists only while a sync snapshot is set up; nulled after it is shut down in several places,
     * so code on other threads keeps its own reference.
     */
    private SyncSnapshotGateway m_snapshotGateway = null;
    /**
     * Partitions that finished their sync snapshot, per consumer cluster; when a cluster's set
     * covers all snapshot partitions its readers switch to the DR log.
     */
    private final Map<Byte, Set<Integer>> m_snapshotFinishes = new HashMap<>();

    /**
     * Supplies per-partition target row counts for DR buffers through getTargetRowCount.
     */
    private final DRBufferSizeTuner m_bufferSizeTuner = new DRBufferSizeTuner();

    /**
     * Cached by cacheSnapshotRestoreTruncationPoint and cacheRejoinStartDRSNs through the task
     * queue, consumed once by completeInitialization and then set back to null.
     */
    private ImmutableMap<Integer, Long> m_truncationPoints = null;
    private ImmutableMap<Integer, Long> m_rejoinStartDRSNs = null;

    /**
     * Used only for its side effects while listing the DR log directory: it records each DR log
     * partition in m_danglingPartitionStreams and deletes files it does not recognize.
     */
    private class PartitionStreamInitializer implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Recognize files belonging to this producer cluster
            PbdSegmentName pbdSegName = PbdSegmentName.parseFile(drLog, pathname);
            // A conversation file name looks like clusterId_rREVISION.dcf, for example 3_r12.dcf
            // for cluster 3.
            Matcher conversationsMatcher = m_conversationsPattern.matcher(pathname.getName());

            // A non-null nonce means the file is a DR log segment; the partition comes from the
            // text after the last underscore of the nonce.
            if (pbdSegName.m_nonce != null) {
                // a DR log buffer
                int partitionId = parsePartitionFromPbdNonce(pbdSegName.m_nonce);
                // 16383 is the multi-partition initiator's partition id
                if (partitionId >= m_configuredPartitions && partitionId != MpInitiator.MP_INIT_PID) {
                    // The stream is still recovered after this warning; only the count mismatch is
                    // logged.
                    drLog.warn("DR log file for P" + partitionId + " found but configured partition count is "
                            + m_configuredPartitions);
                }

                // Placeholder; the stream is created once the recovered conversations are known.
                m_danglingPartitionStreams.put(partitionId, null);
            } else if (conversationsMatcher.matches()) {
                // Not a DR stream and matching the conversation file name pattern. Already processed.
            } else {
                // Everything else is invalid. Get rid of them.
                if (!pathname.delete()) {
                    drLog.warn("Failed to remove unrecognized file " + pathname.getAbsolutePath());
                }
                else {
                    drLog.info("Deleted unrecognized file: " + pathname.getAbsolutePath());
                }
            }

            // Returning false keeps listFiles from collecting anything, since the work is already
            // done.
            return false;
        }
    }

    /**
     * Deletes every regular file in the DR log directory, conversation files included; directories
     * are left alone.
     */
    private static class DRFileCleaner implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isFile() && !pathname.delete()) {
                drLog.warn("Failed to remove stale DR file " + pathname.getAbsolutePath());
            }
            // Nothing is collected; failures are only logged.
            return false;
        }
    }

    /**
     * Scans conversation files and copies into the shared summary the content of the file with the
     * highest valid revision.
     */
    static class LatestConversationsFinder implements FileFilter {
        private final Pattern m_pattern;
        private final ProducerDRState.ConversationsSummary m_details;

        LatestConversationsFinder(Pattern pattern, ProducerDRState.ConversationsSummary details) {
            m_pattern = pattern;
            m_details = details;
        }

        @Override
        public boolean accept(File pathname) {
            // Files whose name does not match, or whose content fails readConversationsFile's
            // checksum, are skipped.
            Matcher matcher = m_pattern.matcher(pathname.getName());
            ProducerDRState.ConversationsSummary conv;
            // The assignment inside the condition only runs after the name matched, so unrelated
            // files are never opened.
            if (matcher.matches() && (conv = readConversationsFile(pathname)) != null) {
                try {
                    // The revision from the file name must equal the one inside the file; for
                    // example a file named 3_r7.dcf holding revision 6 is ignored.
                    int revision = Integer.parseInt(matcher.group(1));
                    if (revision < 0) {
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Got conversation file with negative version/revision number");
                        }
                    }
                    else if (revision != conv.m_conversationsRevision) {
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Got conversation file with inconsistent filename and content");
                        }
                    }
                    else if (revision > m_details.m_conversationsRevision) {
                        // Only a strictly higher revision replaces the summary, so with files at
                        // revisions 4 and 7 the result is revision 7 regardless of listing order.
                        m_details.m_conversationsRevision = conv.m_conversationsRevision;
                        m_details.m_activeProtocolVersion = conv.m_activeProtocolVersion;
                        m_details.m_conversations = conv.m_conversations;
                        m_details.m_resetConversations = conv.m_resetConversations;
                    }
                }
                catch (NumberFormatException ex) {
                    if (drLog.isDebugEnabled()) {
                        drLog.debug("Got conversation file with invalid version number", ex);
                    }
                }
            }

            // Always false; the result is read from the summary object passed in.
            return false;
        }
    }

    /**
     * Plain setter that logs the old and new value whenever the version changes.
     */
    void setActiveProtocolVersion(int protocolVersion) {
        if (protocolVersion != m_activeProtocolVersion) {
            drLog.info("Setting active protocol version from " + m_activeProtocolVersion + " to " + protocolVersion);
        }
        m_activeProtocolVersion = protocolVersion;
    }

    /**
     * Parses the three-line conversation file written by writeConversationsFile: revision, JSON
     * summary and CRC32C of the first two lines. Returns null on any read, parse or checksum
     * problem so callers simply skip the file.
     */
    private static ProducerDRState.ConversationsSummary readConversationsFile(File file) {
        ProducerDRState.ConversationsSummary retval = null;
        BufferedReader br = null;
        try {
            // Reads UTF-8 to match the byte encoding the checksum is computed over.
            br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8));

            // The CRC covers the UTF-8 bytes of the revision and JSON lines without line endings,
            // matching writeConversationsSummary.
            PureJavaCrc32C crc = new PureJavaCrc32C();
            String revisionLine = br.readLine();
            if (revisionLine == null) {
                throw new IOException("Revision number line not found");
            }
            crc.update(revisionLine.getBytes(StandardCharsets.UTF_8));
            // A revision line that is not a number raises NumberFormatException, handled below by
            // a debug log and a null result.
            int revision = Integer.parseInt(revisionLine);
            long savedChecksum = 0;
            boolean readChecksum = false;

            String jsonLine = br.readLine();
            if (jsonLine == null) {
                throw new IOException("Conversation information JSON line not found");
            }
            crc.update(jsonLine.getBytes(StandardCharsets.UTF_8));

            // A missing checksum line leaves readChecksum false, so a file cut short after the
            // JSON line is rejected like a checksum mismatch.
            String checksumLine = br.readLine();
            if (checksumLine != null)
            {
                savedChecksum = Long.parseLong(checksumLine);
                readChecksum = true;
                // Any fourth line makes the whole file invalid.
                if (br.readLine() != null) {
                    throw new IOException("Unexpected lines found after checksum");
                }
            }

            // The summary is built only when the stored checksum matches the recomputed one.
            if (readChecksum && savedChecksum == crc.getValue()) {
                retval = new ProducerDRState.ConversationsSummary();
                JSONObject summaryJSON = new JSONObject(jsonLine);
                int activeProtocolVersion = summaryJSON.getInt("activeProtocolVersion");
                JSONArray conversationsJSON = summaryJSON.getJSONArray("conversations");
                Map<Byte, ProducerDRState.ConversationInfo> conversations = new HashMap<>();
                int conversationCount = conversationsJSON.length();
                for (int i = 0; i < conversationCount; i++) {
                    JSONObject conversation = conversationsJSON.getJSONObject(i);
                    byte clusterId = (byte) conversation.getInt("clusterId");
                    // Node information stored with a conversation is dropped before building
                    // ConversationInfo, so recovered conversations carry no cached node addresses.
                    if (conversation.has("clusterNodeInfo")) {
                        conversation.remove("clusterNodeInfo");
                    }
                    ProducerDRState.ConversationInfo conversationInfo = new ProducerDRState.ConversationInfo(conversation);
                    conversations.put(clusterId, conversationInfo);
                }
                // resetConversations is a JSON object whose keys are cluster ids as strings, for
                // example {"2": 17}, parsed back into byte keys and long values.
                JSONObject resetConversationsJSON = summaryJSON.getJSONObject("resetConversations");
                Map<Byte, Long> resetConversations = new HashMap<>();
                Iterator<String> resetConversationsIterator = resetConversationsJSON.keys();
                while (resetConversationsIterator.hasNext()) {
                    String clusterId = resetConversationsIterator.next();
                    resetConversations.put(Byte.valueOf(clusterId), Long.valueOf(resetConversationsJSON.getLong(clusterId)));
                }
                retval.m_conversationsRevision = revision;
                retval.m_activeProtocolVersion = activeProtocolVersion;
                retval.m_conversations = conversations;
                retval.m_resetConversations = resetConversations;
            }
            else if (drLog.isDebugEnabled()) {
                drLog.debug("Checksum not found or did not match for conversation file " + file);
            }
        }
        catch (IOException ex) {
            drLog.warn("Unexpected error trying to read conversation file " + file + ". Ignoring.", ex);
        }
        catch (JSONException ex) {
            drLog.warn("Unexpected error trying to parse conversation information in " + file + ". Ignoring.", ex);
        }
        catch (NumberFormatException ex) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Invalid conversation file contents in " + file + ". Ignoring.", ex);
            }
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (IOException ex) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Error closing conversation file", ex);
                }
            }
        }

        // Null unless every line was present and the checksum matched.
        return retval;
    }

    /**
     * Writes the agreed conversations to a file named after this cluster and the revision, for
     * example 3_r5.dcf, using the current active protocol version; a failed write breaks all
     * replication.
     */
    void writeConversationsFile(int revision, Map<Byte, ProducerDRState.ConversationInfo> conversations, Map<Byte, Long> resetConversations) {
        File file = new File(m_drLogDir, m_producerClusterId + "_r" + revision + ".dcf");

        try {
            writeConversationsFile(file, revision, m_activeProtocolVersion, conversations, resetConversations);
        }
        catch (IOException|JSONException ex) {
            drLog.warn("Breaking replication because writing the conversation file failed: " + ex.getMessage());
            m_stateMachine.breakAllReplication();
        }
    }

    /**
     * Writes the revision and JSON lines, then the checksum returned for them, flushes and forces
     * the file contents to disk before returning, so a file that passes the checksum in
     * readConversationsFile was fully written.
     */
    static void writeConversationsFile(File file, int revision, int activeProtocolVersion
            , Map<Byte, ProducerDRState.ConversationInfo> conversations, Map<Byte, Long> resetConversations)
            throws IOException, JSONException {

        // The writer is closed in the finally block, which also closes this stream.
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

        try {
            long checksum = writeConversationsSummary(bw, revision, activeProtocolVersion
                    , conversations, resetConversations);
            bw.write(String.valueOf(checksum));
            bw.newLine();
            bw.flush();
            // force(true) asks the OS to write data and metadata to the storage device before the
            // method returns.
            fos.getChannel().force(true);
        } finally {
            bw.close();
        }
    }

    /**
     * Overload that writes a numeric revision as its decimal text.
     */
    static long writeConversationsSummary(BufferedWriter bw, int revision, int activeProtocolVersion
            , Map<Byte, ProducerDRState.ConversationInfo> conversations, Map<Byte, Long> resetConversations)
            throws IOException, JSONException {
        return writeConversationsSummary(bw, String.valueOf(revision), activeProtocolVersion
                , conversations, resetConversations);
    }

    /**
     * Writes the revision line and the JSON conversation summary line.
     * @return the CRC32C checksum of both lines
     * @throws JSONException
     */
    static long writeConversationsSummary(BufferedWriter bw, String revision, int activeProtocolVersion
            , Map<Byte, ProducerDRState.ConversationInfo> conversations, Map<Byte, Long> resetConversations)
            throws IOException, JSONException {
        // The checksum is built over exactly the bytes written for both lines, excluding newlines,
        // so readConversationsFile can recompute it line by line.
        PureJavaCrc32C crc = new PureJavaCrc32C();
        crc.update(revision.getBytes(StandardCharsets.UTF_8));

        bw.write(revision);
        bw.newLine();

        // Summary JSON has activeProtocolVersion, a conversations array of objects each with
        // clusterId plus ConversationInfo's own fields, and a resetConversations object.
        JSONStringer stringer = new JSONStringer();
        stringer.object();
        stringer.key("activeProtocolVersion").value(activeProtocolVersion);
        stringer.key("conversations");
        stringer.array();
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : conversations.entrySet()) {
            stringer.object();
            stringer.key("clusterId").value(entry.getKey());
            entry.getValue().toJSON(stringer);
            stringer.endObject();
        }
        stringer.endArray();
        stringer.key("resetConversations");
        stringer.object();
        // Byte keys are written as decimal strings since JSON object keys must be strings.
        for (Map.Entry<Byte, Long> entry : resetConversations.entrySet()) {
            stringer.key(entry.getKey().toString()).value(entry.getValue());
        }
        stringer.endObject();

        stringer.endObject();
        String summaryJSONStr = stringer.toString();
        crc.update(summaryJSONStr.getBytes(StandardCharsets.UTF_8));
        bw.write(summaryJSONStr);
        bw.newLine();

        return crc.getValue();
    }

    /**
     * Runs the filter over every entry of the directory for its side effects; an IOException
     * wrapped inside a RuntimeException by a filter is unwrapped back into an IOException, while
     * other runtime errors pass through.
     */
    private void scanPersistentFiles(File drLogDir, FileFilter actor) throws IOException {
        try {
            drLogDir.listFiles(actor);
        }
        catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw new IOException(e);
            }
            throw e;
        }
    }

    /**
     * Builds the signature-hash-to-name map for DR tables only: each key is the first 8 bytes of
     * the SHA-1 of the table signature, read as a little-endian long.
     */
    private void buildHashToTableNameMap(Cluster cluster) {
        // Tables are taken from the catalog database named "database".
        final Database db = cluster.getDatabases().get("database");
        ImmutableMap.Builder<Long, String> bldr = ImmutableMap.builder();
        for (Table table : db.getTables()) {
            if (table.getIsdred()) {
                // The shared digest must be reset before each table, or the previous table's bytes
                // would be included in the hash.
                m_md.reset();
                m_md.update(table.getSignature().getBytes());
                ByteBuffer bb = ByteBuffer.wrap(m_md.digest());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                Long hash = Long.valueOf(bb.getLong());
                bldr.put(hash, table.getTypeName());
            }
        }
        m_signatureToNames = bldr.build();
    }

    /**
     * Reads catalog and instance settings, prepares the DR log directory, builds the state machine
     * and registers the three stats sources. The thread is not started here;
     * startAndWaitForGlobalAgreement starts it.
     */
    public DRProducer(File drLogDir, File snapshotDir, ProducerDRGateway.Mode mode, boolean active, int configuredPartitions, int configuredHosts)
            throws IOException, RuntimeException {
        super("DRProducer");
        m_drLogDir = drLogDir;
        // Works on the absolute form of the directory for existence and permission checks.
        File realDrLogDir = new File(m_drLogDir.getAbsolutePath());
        m_snapshotDir = snapshotDir;
        m_mode = mode;
        m_active = active;
        m_configuredPartitions = configuredPartitions;
        GaldeVoInterface instance = GaldeVo.instance();
        CommandLog commandLog = instance.getCommandLog();
        // Synchronous command logging or no command logging both count as not asynchronous.
        m_asyncCommandLogEnabled = commandLog.isEnabled() && !commandLog.isSynchronous();
        m_ci = instance.getClientInterface();
        m_catalogCommands = null;
        // SHA-1 must be available for table signature hashing; if it is missing the process exits.
        try {
            m_md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            assert(false);
            System.exit(-1);
        }

        Cluster cluster = instance.getCatalogContext().cluster;

        // Build hashed names to table map to populate partition stream metadata
        buildHashToTableNameMap(cluster);

        // The catalog stores the DR cluster id as an int; it is narrowed to a byte because DR ids
        // and stream nonces use byte cluster ids.
        m_producerClusterId = (byte)cluster.getDrclusterid();
        m_drListeningEnabled = cluster.getDrproducerenabled();
        m_zk = instance.getHostMessenger().getZK();

        // Per-host state machine members are named Host_ followed by the host id;
        // collectLocalNodeInfo checks membership using the same prefix.
        String hostIdStr = s_HostPrefix + Integer.toString(instance.getHostMessenger().getHostId());
        SynchronizedStatesManager perHostStatesManager;
        // If ZooKeeper setup fails, the state machine is built with a null states manager instead
        // of failing the constructor.
        try {
            perHostStatesManager = new SynchronizedStatesManager(
                    GaldeVo.instance().getHostMessenger().getZK(),
                    "/db/synchronized_states","PER_HOST_DR_STATES", hostIdStr);
        } catch (KeeperException | InterruptedException e) {
            perHostStatesManager = null;
        }

        m_conversationsPattern = createConversationFilePattern(m_producerClusterId);

        // A missing directory is created; an existing one must be readable and writable, otherwise
        // construction fails with IOException.
        if (!realDrLogDir.exists()) {
            if (!realDrLogDir.mkdir()) {
                throw new IOException("Cannot create invocation buffer overflow directory");
            }
        } else if (!realDrLogDir.canRead() || !realDrLogDir.canWrite()) {
            throw new IOException("Invocation buffer overflow directory does not have read or write permissions");
        }

        // The state machine receives this producer and calls back into it, for example
        // initialStatesConverged once all hosts agree on the initial state.
        m_stateMachine = new ProducerDRState(perHostStatesManager,  "DR_PRODUCER_STATES", drLog, this, configuredHosts);

        // Stats sources read m_statsRef, which already holds an empty triad, so queries before the
        // first refresh return no rows.
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.DRPRODUCERNODE, new NodeStatsSource());
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.DRPRODUCERPARTITION, new PartitionStatsSource());
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.DRPRODUCERCLUSTER, new ClusterStatsSource());

        // Metric recorders receive the same lists as m_statsRef on each refresh and are told when
        // a consumer cluster goes away.
        drProducerClusterRecorder = DRProducerClusterMetricRecorder.create();
        drProducerNodeRecorder = DRProducerNodeMetricRecorder.create();
        drProducerPartitionRecorder = DRProducerPartitionMetricRecorder.create();
    }

    /**
     * Assumes the cluster has readers; an unknown cluster id throws NullPointerException.
     */
    DRPartitionStreamReader getDRPartitionStreamReadersForTest(byte clusterId, int partitionId) {
        return m_activeClusterStreamReaders.get(clusterId).readers.get(partitionId);
    }

    /**
     * DR log nonce is clusterId_partitionId, for example 3_12 for cluster 3 and partition 12.
     */
    static String createPBDNonce(byte producerClusterId, int partitionId) {
        return producerClusterId + "_" + partitionId;
    }

    static int parsePartitionFromPbdNonce(String nonce) {
        // Takes the digits after the last underscore, so "3_12" yields 12.
        return Integer.parseInt(nonce.substring(nonce.lastIndexOf('_') + 1));
    }

    /**
     * Matches names like 3_r12.dcf for cluster 3 and captures the revision digits as group 1.
     */
    static Pattern createConversationFilePattern(byte producerClusterId) {
        return Pattern.compile(producerClusterId + "_r(\\d+)\\.dcf");
    }

    // Remove all unused recovered per-partition DR buffer queues, which are stored temporarily in the dangling queue map
    private void deleteRecoveredDRLogs() throws IOException {
        // Every dangling stream is dropped from both maps and its files deleted; none of them
        // belongs to a local site.
        for (DRPartitionStream danglingPartitionStream : m_danglingPartitionStreams.values()) {
            m_partitionStreams.remove(danglingPartitionStream.getPartitionId());
            danglingPartitionStream.delete();
            drLog.info("Deleted DR log for non-local partition " + danglingPartitionStream.getPartitionId());
        }

        // Cleared after the loop rather than during it, since removing entries while iterating
        // values() would fail.
        m_danglingPartitionStreams.clear();
    }

    /**
     * Best effort: an IOException from listing is ignored.
     */
    private void cleanupAllDRFiles() {
        File realDrLogDir = new File(m_drLogDir.getAbsolutePath());
        try {
            scanPersistentFiles(realDrLogDir, new DRFileCleaner());
        }
        catch (IOException ex) {
        }
    }

    /**
     * Called by the state machine once all hosts agree on the initial DR state. It recovers or
     * deletes local DR logs according to that state, persists the agreed conversations and
     * releases the start barrier.
     */
    void initialStatesConverged(ProducerDRState.StateChange currentState) {

        if(drLog.isDebugEnabled()) {
            drLog.debug("Ready to initialize DR with state " + currentState.toString());
        }

        // With listening enabled, a DR_DISABLED state breaks any replication; otherwise the state
        // must be NO_SNAPSHOT or ACTIVE_SNAPSHOT.
        if (m_drListeningEnabled) {
            // breakReplication only queues a task and returns at once, and the start barrier is
            // not released here.
            if (currentState.m_status == ProducerDRState.DR_STATUS.DR_DISABLED) {
                breakReplication(null, null);
                return;
            }
            assert (currentState.m_status == ProducerDRState.DR_STATUS.NO_SNAPSHOT
                    || currentState.m_status == ProducerDRState.DR_STATUS.ACTIVE_SNAPSHOT);

            // Recover the DR logs of the existing conversations, if any
            if (currentState.m_conversations.isEmpty()) {
                assert (currentState.m_status == ProducerDRState.DR_STATUS.NO_SNAPSHOT);
                if (drLog.isDebugEnabled()) {
                    drLog.debug(
                            "Initialized active protocol version to uninitialized state in the absence of conversations"
                    );
                }
                // Without conversations there is nothing to recover, so leftover DR files from
                // earlier runs are deleted.
                m_activeProtocolVersion = -1;
                cleanupAllDRFiles();
            } else {
                // With conversations, the agreed protocol version is restored and every DR log
                // file in the directory becomes a dangling stream until a local site claims it.
                m_activeProtocolVersion = currentState.m_activeProtocolVersion;
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Recovered active protocol version to " + m_activeProtocolVersion);
                }
                m_initialConversations.putAll(currentState.m_conversations);
                // A sync snapshot that was active before restart cannot be resumed, so new
                // snapshot requests are rejected until it is discarded.
                if (currentState.m_status == ProducerDRState.DR_STATUS.ACTIVE_SNAPSHOT) {
                    m_rejectSnapshotRequests = true;
                }

                File realDrLogDir = new File(m_drLogDir.getAbsolutePath());
                PartitionStreamInitializer partitionStreamInitializer = new PartitionStreamInitializer();
                try {
                    // The scan fills m_danglingPartitionStreams with null placeholders for each
                    // partition found, and the loop below replaces each placeholder with an opened
                    // stream.
                    scanPersistentFiles(realDrLogDir, partitionStreamInitializer);
                    // initialize active dangling partition streams
                    for (int partitionId : m_danglingPartitionStreams.keySet()) {
                        // Replacing values for existing keys does not change the map's structure,
                        // so the keySet loop can keep going; durable ids start at 0 with
                        // asynchronous command logging and at Long.MAX_VALUE otherwise.
                        m_danglingPartitionStreams.put(partitionId, addPartitionStream(partitionId
                                , currentState.m_conversations
                                , m_asyncCommandLogEnabled ? 0L : Long.MAX_VALUE
                                , m_asyncCommandLogEnabled ? 0L : Long.MAX_VALUE
                                , m_activeProtocolVersion
                        ));
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Initialized old DR log for P" + partitionId);
                        }
                    }
                } catch (IOException e) {
                    drLog.warn("Recovery of existing DR log files failed");
                }
                drLog.info("DR logging is active because DR log files from a previous invocation of the database exist");
                // Recovered DR log files mean replication was active before the restart, so the
                // flag is set before any conversation is rebuilt.
                GaldeVo.instance().setReplicationActive(true);
            }

            // Every mode except NEW persists the converged conversations so a later recovery finds
            // the latest revision.
            if (m_mode != ProducerDRGateway.Mode.NEW) {
                // Remember the latest revision global conversations
                writeConversationsFile(currentState.m_conversationsRevision, currentState.m_conversations, currentState.m_resetConversations);
            }

            // Only RECOVER recreates the blocker here, and only when a protocol version was
            // recovered.
            if (m_mode == ProducerDRGateway.Mode.RECOVER) {
                // Protocol versions below 8 don't support elastic operations during DR
                if (m_activeProtocolVersion != -1 && m_activeProtocolVersion < 8) {
                    VoltZK.createActionBlocker(m_zk, "/db/action_blockers/no_elastic_blocker", CreateMode.PERSISTENT,
                            drLog, "block elastic operation request");
                }
            }

            // Do replication stuff when the initial discovery between all live nodes converged
            if (m_setupPermit.tryAcquire()) {
                // m_shutdown starts true; clearing it together with opening the barrier lets run()
                // enter its loop.
                m_shutdown = false;
                m_startBarrier.countDown();
            } else {
                // The permit was already taken, for example by blockOnDRStateConvergence, so the
                // barrier is already open.
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Bypassed DR Start Barrier");
                }
            }
        } else {
            // The producer is not enabled now, so it's impossible to have valid conversations
            assert (currentState.m_status == ProducerDRState.DR_STATUS.DR_DISABLED);
            // Cleanup all DRFiles
            cleanupAllDRFiles();
        }
    }


    // Conversations recovered at startup, and the cluster that was their snapshot source
    @Override
    public Pair<Byte, List<MeshMemberInfo>> getInitialConversations() {
        // Must be called before startListening's task nulls the map.
        assert m_initialConversations != null;
        List<MeshMemberInfo> list = new ArrayList<>(m_initialConversations.size());
        // -1 means no recovered conversation is marked as the snapshot source; if several are, the
        // last one iterated wins.
        byte dataSource = -1;
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> e : m_initialConversations.entrySet()) {
            ProducerDRState.ConversationInfo info = e.getValue();
            if (info.m_isSnapshotSource) {
                dataSource = e.getKey();
            }
            list.add(
                    MeshMemberInfo.createFromHostStrings(
                            e.getKey(),
                            info.m_clusterCreationId,
                            info.m_clusterPartitionCount,
                            info.m_clusterProtocolVersion,
                            info.m_clusterNodeInfo
                    )
            );
        }
        // Pair of the snapshot source cluster id and one mesh entry per recovered conversation.
        return Pair.of(dataSource, list);
    }

    @Override
    public Map<Long, String> getSignatureToTableNames() {
        return m_signatureToNames;
    }

    /**
     * Used during startup to hold the caller until the state machine has converged; an interrupt
     * ends the wait early without error.
     */
    private void blockOnDRStateConvergence() {
        // With DR listening disabled there is no state to converge on, so start right away
        if (!m_drListeningEnabled) {
            // No convergence callback will come when listening is disabled, so this thread takes
            // the permit and opens the barrier itself.
            if (m_setupPermit.tryAcquire()) {
                m_shutdown = false;
                m_startBarrier.countDown();
            }
        } else {
            try {
                m_startBarrier.await();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Protocol versions below 7 are reported as 7, so a cluster whose version is -1 or 5 answers
     * with 7, while 9 stays 9.
     */
    int protocolVersionForReply() {
        if( m_activeProtocolVersion < 7 ) {
            // 7 is the lowest version reported in replies
            return 7;
        } else {
            return m_activeProtocolVersion;
        }
    }

    /**
     * Sends the version as an execute task through the client interface and waits up to
     * MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS; returns true only when the call succeeds and every
     * result row has STATUS 0.
     */
    @Override
    public boolean setDRProtocolVersion(int drVersion) {
        ClientResponse response = null;
        try {
            // Set the version through an execute task so that it is command logged
            ByteBuffer params = ByteBuffer.allocate(12);
            // Payload is the task type ordinal followed by the version, both as 4-byte big-endian
            // ints.
            params.putInt(ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal());
            params.putInt(drVersion);
            response = m_ci.callExecuteTask(MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS, params.array());
        } catch (IOException e) {
            drLog.warn("Failed to serialized DR protocol version parameters for command logging", e);
            return false;
        } catch (InterruptedException e) {
            drLog.warn("Fail to set DR protocol due to an InterruptedException", e);
            return false;
        } catch (Exception e) {
            drLog.warn("Fail to set DR protocol due to an unexpected exception", e);
            return false;
        }

        // A null response or any non-success status counts as failure, as does any result row with
        // a non-zero STATUS.
        if (response != null && response.getStatus() == ClientResponse.SUCCESS) {
            VoltTable[] results = response.getResults();
            assert results != null && results.length == 1;
            while (results[0].advanceRow()) {
                long resultStatus = results[0].getLong("STATUS");
                if (resultStatus != 0L) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public int getActiveDRProtocolVersion() {
        return m_activeProtocolVersion;
    }

    /**
     * Adds a sync snapshot placeholder to each snapshot partition's binary log stream; the first
     * IOException is logged and rethrown, leaving earlier partitions with placeholders.
     */
    private void openReaderForSyncSnapshot(ImmutableSet<Integer> snapshotPartitions) throws IOException {
        try {
            for (int partitionId : snapshotPartitions) {
                DRBinaryLogPartitionStream activeDRPartitionStream = (DRBinaryLogPartitionStream) m_partitionStreams.get(partitionId);
                activeDRPartitionStream.addSyncSnapshotPlaceholder();
            }
        } catch (IOException e) {
            drLog.warn("Failed to create sync snapshot placeholder for log files", e);
            throw e;
        }
    }

    /**
     * Records new or reset conversations as active and makes sure the connection cache matches
     * their creation ids.
     */
    private void registerNewConversation(Map<Byte, ProducerDRState.ConversationInfo> conversations) {
        // Remove conversations that have been reset and will be recreated.
        for (byte clusterId : conversations.keySet()) {
            // A cluster that is already active is being reset, so its old readers are detached
            // from every partition stream and dropped before new ones are made in
            // startNewConversation.
            if (m_activeConsumerClusters.containsKey(clusterId)) {
                for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                    partitionStream.removeDRStreamReader(clusterId);
                }
                ClusterStreamReaders streamReaders = m_activeClusterStreamReaders.remove(clusterId);
                if (streamReaders != null) {
                    streamReaders.readers.clear();
                }
            }
        }

        // putAll replaces the old ConversationInfo of a reset cluster.
        m_activeConsumerClusters.putAll(conversations);
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> conv : conversations.entrySet()) {
            byte clusterId = conv.getKey();
            long creationId = conv.getValue().m_clusterCreationId;
            // A new or reset conversation starts with a clean failure code in the cluster stats.
            updateLastFailure(clusterId, DRCtrlRespFailure.NONE);
            ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
            // A cache entry with a different creation id is stale and replaced; the new entry has
            // recovery id 0 and no node addresses until that cluster connects.
            if (metadata == null || metadata.m_creationId != creationId) {
                if (metadata != null) {
                    drLog.warn("Overwriting connection cache cluster " + clusterId + "/" + metadata.m_creationId + " with cluster " + clusterId + "/" + creationId + " that we are adding to connected consumer cluster set.");
                }
                m_connectedConsumerClusters.put(clusterId, new ConsumerClusterMetadata(creationId, conv.getValue().m_clusterProtocolVersion, 0L));
                drLog.info("Added cluster " + clusterId + "/" + creationId + " to active consumer cluster set.");
            }
        }
    }

    /**
     * Creates a reader per conversation on each listed partition. Without a snapshot these become
     * the active readers; with a snapshot the snapshot gateway's readers become active instead,
     * and the log readers stay attached to the streams until switchActiveDRPartitionStreamReader
     * picks them up.
     */
    private void startNewConversation(Map<Byte, ProducerDRState.ConversationInfo> conversations, boolean doSnapshot
            , Set<Integer> normalReaderPartitions)
            throws IOException {

        // maps cluster Ids to stream readers
        Map<Byte, ClusterStreamReaders> normalStreamReaders = null;
        // normalStreamReaders is built only without a snapshot; with one it stays null and is
        // never used.
        if (!doSnapshot) {
            normalStreamReaders = new TreeMap<Byte, ClusterStreamReaders>();

            for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : conversations.entrySet()) {
                normalStreamReaders.put(entry.getKey(), new ClusterStreamReaders(entry.getValue().m_clusterCreationId, doSnapshot));
            }
        }

        for (int partitionId : normalReaderPartitions) {
            DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
            try {
                for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : conversations.entrySet()) {
                    byte clusterId = entry.getKey();
                    // Readers are attached to partition streams even during a snapshot, so the log
                    // keeps everything written after the snapshot point for later replay.
                    DRPartitionStreamReader normalReader = partitionStream
                            .addDRStreamReader(clusterId, entry.getValue().m_clusterCreationId);

                    if (!doSnapshot) {
                        normalStreamReaders.get(clusterId).readers.put(partitionId, normalReader);
                    }
                }
            } catch (IOException e) {
                drLog.warn("Failed to create binary log partition stream reader", e);
                throw e;
            }
        }

        // Each cluster's active reader set comes from the gateway, which streams snapshot rows,
        // and its completion set starts empty.
        if (doSnapshot) {
            for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : conversations.entrySet()) {
                byte clusterId = entry.getKey();
                m_activeClusterStreamReaders.put(clusterId
                        , m_snapshotGateway.registerCluster(clusterId,  entry.getValue().m_clusterCreationId));
                m_snapshotFinishes.put(clusterId, new HashSet<Integer>());
            }
        } else {
            // Only now do the new readers become visible to the dispatch loop in run().
            m_activeClusterStreamReaders.putAll(normalStreamReaders);
        }
    }

    /**
     * Removes conversations on the task thread. When the set covers every cluster with readers,
     * the whole producer is deactivated first; otherwise each cluster's readers are dropped and
     * streams left without readers are deleted.
     */
    void removeConversationSync(Set<Byte> clusterIdSet) {
        // An empty difference means no cluster with readers stays, for example removing {1,2}
        // while readers exist for {1,2}.
        if (Sets.difference(m_activeClusterStreamReaders.keySet(), clusterIdSet).isEmpty()) {
            deactivateDRProducer();
        }

        // After a full deactivation the maps are already empty, so this loop mostly finds nothing
        // to remove.
        for (byte clusterId : clusterIdSet) {
            m_activeConsumerClusters.remove(clusterId);
            m_lastReportedFailure.remove(clusterId);
            ClusterStreamReaders streamReaders = m_activeClusterStreamReaders.remove(clusterId);
            if (streamReaders != null) {
                streamReaders.readers.clear();
            }
            // Iterates a copy because streams are replaced in or removed from m_partitionStreams
            // inside the loop.
            Set<DRPartitionStream> copy = new HashSet<>(m_partitionStreams.values());
            // Buffers are written out before any stream is deleted below.
            forceAllBuffersToDisk(true);
            for (DRPartitionStream partitionStream : copy) {
                // When removeDRStreamReader reports true, the stream's durable ids are saved
                // before it is deleted.
                if (partitionStream.removeDRStreamReader(clusterId)) {
                    int partitionId = partitionStream.getPartitionId();
                    long lastDurableSpUniqueId = partitionStream.getLastDurableSpUniqueId();
                    long lastDurableMpUniqueId = partitionStream.getLastDurableMpUniqueId();
                    try {
                        partitionStream.delete();
                    } catch (IOException e) {
                        drLog.error("Deletion of DR log for P" + partitionId + " failed after disable");
                    }
                    // A local stream is replaced by an empty stream that keeps the saved durable
                    // ids; a dangling stream has no local site, so it is dropped from both maps.
                    if (m_danglingPartitionStreams.remove(partitionId) == null) {
                        m_partitionStreams.put(partitionId, new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId));
                    } else {
                        m_partitionStreams.remove(partitionId);
                    }
                }
            }
            drLog.info("Removed cluster " + clusterId + " from active consumer cluster set.");

            // When the gateway reports that its last cluster is gone, the sync snapshot is
            // discarded and the gateway shut down.
            if (m_snapshotGateway != null && m_snapshotGateway.deregisterCluster(clusterId)) {
                m_snapshotGateway.discardSyncSnapshot();
                m_snapshotGateway.shutdown();
                m_snapshotGateway = null;
            }

            m_snapshotFinishes.remove(clusterId);
        }
    }

    /**
     * Posts removeConversationSync to the task queue and runs the completion task and a stats
     * refresh after it.
     */
    void removeConversationAsync(final Set<Byte> clusterIdSet
            , final Runnable completionTask) {
        m_taskQueue.offer(() -> {
            removeConversationSync(clusterIdSet);
            completionTask.run();
            updateStats();
        });
    }

    /**
     * Applies newly agreed conversations on the task thread. The first conversation activates DR:
     * the snapshot proposer first blocks elastic operations for old protocols and sets the
     * protocol version, then every stream becomes a binary log stream. A snapshot gateway is set
     * up when requested, and readers are then created.
     */
    void addNewConversationsSync(int activeProtocolVersion, final TreeMap<Byte, ProducerDRState.ConversationInfo> conversations, boolean doSnapshot
            , boolean setupForSnapshot, boolean isSnapshotProposer) throws Exception {
        // Read before anything changes, so the same value decides both the activation below and
        // the final setReplicationActive.
        boolean wasReplicationActive = GaldeVo.instance().getReplicationActive();

        // Must run before activateDR, because addPartitionStream picks the binary log stream type
        // only when m_activeConsumerClusters is non-empty.
        registerNewConversation(conversations);
        if (!wasReplicationActive) {
            // Only the proposer sets the protocol version through the command-logged task; other
            // hosts skip that call and still run activateDR below.
            if (isSnapshotProposer) {
                // Protocol versions below 8 don't support elastic operations during DR, so block them.
                if (activeProtocolVersion < 8) {
                    // A non-null return means the blocker could not be created because an elastic
                    // operation is pending, so activation fails.
                    String blockError = VoltZK.createActionBlocker(m_zk, "/db/action_blockers/no_elastic_blocker",
                            CreateMode.PERSISTENT, drLog, "block elastic operation request");
                    if (blockError != null) {
                        throw new Exception("Failed to activate DR because the requested protocol version does not support elastic modification during DR"
                                + " but there is an elastic modification being requested");
                    }
                }

                if (!setDRProtocolVersion(activeProtocolVersion)) {
                    throw new IOException("Failed to activate DR because DR protocol version failed to be set");
                }
                // The engine and the local streams must agree on the version before the streams
                // are replaced.
                setDRStreamProtocolVersion(activeProtocolVersion);
            }
            // activateDR passes each stream's durable ids to the stream that replaces it.
            try {
                // About to add the first cluster
                activateDR(activeProtocolVersion);
            } catch (IOException e) {
                throw new IOException("Failed to activate DR because log files cannot be created", e);
            }
        }

        if (setupForSnapshot) {
            // The snapshot is sized for the first conversation in cluster id order; one gateway
            // serves all clusters added in this call.
            byte consumerClusterId = conversations.firstKey();
            ProducerDRState.ConversationInfo convInfo = conversations.get(consumerClusterId);
            int consumerClusterPartitionCount = convInfo.m_clusterPartitionCount;

            // All local partitions except the dangling partitions
            Set<Integer> localPartitions = new HashSet<Integer>(m_partitionStreams.keySet());
            // Dangling streams have no local site, so they are not part of the snapshot.
            localPartitions.removeAll(m_danglingPartitionStreams.keySet());

            ImmutableSet<Integer> snapshotPartitions = ImmutableSet.copyOf(localPartitions);
            // Create only one snapshot gateway for all to-be-added clusters
            initializeSnapshotGateway(consumerClusterId, consumerClusterPartitionCount, snapshotPartitions);
            // Placeholders must exist before readers are added so the streams keep data from the
            // snapshot point onward.
            openReaderForSyncSnapshot(snapshotPartitions);
        }

        // Without a snapshot, dangling streams also get readers so their recovered data can still
        // be sent.
        Set<Integer> normalReaderPartitions = new HashSet<Integer>(m_partitionStreams.keySet());
        // Dangling streams get no readers when doing a snapshot
        if (doSnapshot) {
            normalReaderPartitions.removeAll(m_danglingPartitionStreams.keySet());
        }
        // Reader creation failures surface as IOException to the async wrapper, which runs the
        // failure task.
        startNewConversation(conversations, doSnapshot, normalReaderPartitions);

        // This happens if we are adding the very first cluster(s)
        if (!wasReplicationActive) {
            // Set only after readers exist, and only when this call activated DR.
            GaldeVo.instance().setReplicationActive(true);
        }
    }

    /**
     * Async wrapper: on success refreshes stats and runs the completion task; any exception runs
     * the failure task instead and is not logged here.
     */
    void addNewConversationsAsync(int activeProtocolVersion, final TreeMap<Byte, ProducerDRState.ConversationInfo> conversations, boolean doSnapshot
            , boolean setupForSnapshot, final boolean isSnapshotProposer
            , final Runnable completionTask
            , final Runnable failureTask) {

        m_taskQueue.offer(() -> {
            try {
                addNewConversationsSync(activeProtocolVersion, conversations, doSnapshot, setupForSnapshot, isSnapshotProposer);
                updateStats();
                completionTask.run();
            }
            catch (Exception e) {
                // The exception itself is dropped, so the failure task gets no cause.
                failureTask.run();
            }
        });
    }

    /**
     * Runs on the task thread after the cluster agreed to discard the sync snapshot: snapshot
     * requests are accepted again and the gateway is shut down.
     */
    void notifyOfGlobalSnapshotDiscard() {
        m_taskQueue.offer(() -> {
            m_rejectSnapshotRequests = false;
            if (m_snapshotGateway != null) {
                m_snapshotGateway.shutdown();
                m_snapshotGateway = null;
            }
        });
    }

    /**
     * Builds the gateway with this producer, the state machine, the snapshot directory, the
     * cluster create time and the partitions to snapshot.
     */
    SyncSnapshotGateway createSnapshotGateway(byte consumerClusterId, int consumerClusterPartitionCount, ImmutableSet<Integer> snapshotPartitions) {
        return new SyncSnapshotGateway.SyncSnapshotGatewayImpl(this, m_stateMachine, m_snapshotDir.getPath(),
                GaldeVo.instance().getClusterCreateTime(), m_producerClusterId,
                snapshotPartitions, consumerClusterId, consumerClusterPartitionCount);
    }

    /**
     * Chooses the stream type from the conversation map: none gives an EmptyDRPartitionStream that
     * keeps only durable ids, any gives a binary log stream writing under the DR log directory.
     * The new stream replaces any earlier entry for the partition.
     */
    private DRPartitionStream addPartitionStream(int partitionId
            , Map<Byte, ProducerDRState.ConversationInfo> activeConsumerClusters
            , long lastDurableSpUniqueId, long lastDurableMpUniqueId, int version) throws IOException {
        DRPartitionStream partitionStream;
        // Create Buffer Queue to hold Invocation Buffers for later transmission
        if (activeConsumerClusters.isEmpty()) {
            // Empty streams keep the durable ids so they can be carried over when DR is activated
            // later.
            partitionStream = new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId);
        } else {
            // The binary log stream gets the task queue and the permit-releasing callback, so the
            // completion of each stored buffer releases one m_queuePermit permit.
            partitionStream = new DRBinaryLogPartitionStream(partitionId, m_producerClusterId
                    , m_mode, lastDurableSpUniqueId, lastDurableMpUniqueId
                    , m_taskQueue, m_drLogDir
                    , createBufferQueueCallback()
                    , m_activeProtocolVersion
                    , drProducerPartitionRecorder
            );
        }
        // The passed version can differ from m_activeProtocolVersion used in the constructor; the
        // later call sets the version the stream ends up with.
        partitionStream.setProtocolVersion(version);
        m_partitionStreams.put(partitionId, partitionStream);
        return partitionStream;
    }

    /**
     * Applies one protocol version to every partition stream, dangling ones included.
     */
    @Override
    public void setDRStreamProtocolVersion(int version) {
        if(drLog.isDebugEnabled()) {
            drLog.debug("Setting Stream Protocol on cluster " + m_producerClusterId + " to version " + version);
        }

        for(DRPartitionStream drStream : m_partitionStreams.values()) {
            drStream.setProtocolVersion(version);
        }
    }

    /**
     * Every path through this callback releases exactly one queue permit, failure included, so a
     * failing stream cannot leave site threads blocked in offer.
     */
    protected FutureCallback<Integer> createBufferQueueCallback() {
        return new FutureCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                // Zero available permits before this release means site threads were blocked in
                // offer.
                if (drLog.isTraceEnabled() && m_queuePermit.availablePermits() == 0) {
                    drLog.trace("Site threads are now unblocked on DR compression!");
                }

                m_queuePermit.release();
            }

            @Override
            public void onFailure(Throwable t) {
                drLog.error("Error adding invocation buffer to set", t);
                // A buffer that could not be stored breaks all replication, since the log would
                // have a gap.
                m_stateMachine.breakAllReplication();
                m_queuePermit.release();
            }
        };
    }

    /**
     * Startup entry point: in RECOVER mode it first loads the latest local conversation file into
     * the state machine, then starts this thread, initializes the state machine and blocks until
     * the initial state converges.
     */
    @Override
    public void startAndWaitForGlobalAgreement() throws IOException {
        boolean checkForBestConversation = true;
        File realDrLogDir = new File(m_drLogDir.getAbsolutePath());
        // Only RECOVER asks the state machine to compare conversations across hosts.
        if (m_mode != ProducerDRGateway.Mode.RECOVER) {
            checkForBestConversation = false;
        }
        else {
            // Find the latest local conversation
            LatestConversationsFinder lastConversation = new LatestConversationsFinder(m_conversationsPattern
                    , m_stateMachine.m_latestLocalConversations);
            // The finder writes into the state machine's summary object directly.
            scanPersistentFiles(realDrLogDir, lastConversation);
        }

        // The thread is started before initialization so it is already waiting on the start
        // barrier when convergence releases it.
        start();
        m_stateMachine.initialize(m_drListeningEnabled, checkForBestConversation);

        // Each host is blocking here. When the initial state has converged (or if DR production is disabled),
        // then the main event loop can start.
        blockOnDRStateConvergence();
    }

    /**
     * For RECOVER and REJOIN only, posts a task that prepares every partition stream: recover
     * truncates binary logs to the snapshot restore point, and otherwise an integrity check runs
     * and rejoin sets the last queued DR id. A failure on any partition crashes the local node.
     */
    @Override
    public void completeInitialization() {
        if (m_mode != ProducerDRGateway.Mode.RECOVER && m_mode != ProducerDRGateway.Mode.REJOIN) {
            return;
        }

        // Posted after cacheSnapshotRestoreTruncationPoint and cacheRejoinStartDRSNs, whose values
        // are also set through the queue, so those caches are filled by the time this task runs.
        m_taskQueue.offer(() -> {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                try {
                    // On recover, truncate the DR logs to the snapshot restore truncation point
                    if (m_mode == ProducerDRGateway.Mode.RECOVER && m_truncationPoints != null
                            && partitionStream instanceof DRBinaryLogPartitionStream)
                    {
                        // Truncation points are keyed by partition id; a partition without one
                        // other than the multi-partition one passes null.
                        Long truncationPoint = m_truncationPoints.get(partitionStream.getPartitionId());
                        // The multi-partition initiator's partition (16383) may have no truncation point; use -1 for it.
                        if (partitionStream.getPartitionId() == MpInitiator.MP_INIT_PID && truncationPoint == null) {
                            truncationPoint = -1L;
                        }
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Truncating DR log for P" + partitionStream.getPartitionId()
                                    + " with " + ((truncationPoint == null) ? "null" : truncationPoint));
                        }
                        partitionStream.truncateLogForRestore(truncationPoint);
                        // Truncated streams skip the integrity check below.
                        continue;
                    }

                    // For the rest, run a full integrity check on the DR logs.
                    partitionStream.performIntegrityCheck();

                    // During a rejoin, set the last queued DR ID to the rejoin snapshot's DR ID.
                    if (m_mode == ProducerDRGateway.Mode.REJOIN && m_rejoinStartDRSNs != null
                            && partitionStream instanceof DRBinaryLogPartitionStream)
                    {
                        // The rejoin snapshot's sequence number is combined with this cluster's id
                        // into a full DR id; the two unique ids are set to Long.MIN_VALUE.
                        long snapshotDrId = DRLogSegmentId.makeDRIdFromComponents(
                                m_producerClusterId,m_rejoinStartDRSNs.get(partitionStream.getPartitionId()));
                        partitionStream.getDRStreamWriter()
                            .setLastQueuedTxn(snapshotDrId, Long.MIN_VALUE, Long.MIN_VALUE);
                    }
                } catch (Exception e) {
                    // Partition streams cannot be left half-initialized, so the failure stops this
                    // node.
                    GaldeVo.crashLocalGaldeVo("Failed to complete DR stream initialization of partition "
                            + partitionStream.getPartitionId(), true, e);
                }
            }
            // Reapply the active protocol version to all streams
            setDRStreamProtocolVersion(m_activeProtocolVersion);
            // Both caches are used once and cleared.
            m_truncationPoints = null;
            m_rejoinStartDRSNs = null;
        });
    }

    /**
     * Called when command log replay is done: marks the producer started, restores protocol
     * versions and durable ids on recover, rebuilds readers for recovered conversations, then
     * either starts listening or deletes recovered DR logs when production is disabled.
     */
    @Override
    public void startListening(boolean drProducerEnabled, int listenPort, String portInterface) {
        m_portInterface = portInterface;
        // From here on updateCatalog, deactivateDR and activateDRProducer act on their requests
        // instead of ignoring them.
        m_commandLogReplayComplete = true;

        // Set the protocol version and per-partition stream lastDurableUniqueId on recover
        if (m_mode == ProducerDRGateway.Mode.RECOVER) {
            // The caller waits on this future, so the protocol version is set before
            // startListening continues; a failure breaks all replication.
            FutureTask<Void> setProtocolVersionTask = new FutureTask<>(() -> {
                if (m_activeProtocolVersion != -1) {
                    setDRProtocolVersion(m_activeProtocolVersion);
                    setDRStreamProtocolVersion(m_activeProtocolVersion);
                }
                return null;
            });
            // Queued work is FIFO, so this runs after any earlier initialization tasks.
            m_taskQueue.offer(setProtocolVersionTask);
            try {
                setProtocolVersionTask.get();
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Successfully set protocol version during recover");
                }
            } catch (InterruptedException | ExecutionException e) {
                drLog.error("Error setting protocol version during recover, breaking replication", e);
                // Replication is broken, but the remaining steps of startListening still run.
                m_stateMachine.breakAllReplication();
            }
            // Tell all the buffer queues what the last recovered txnId was
            m_taskQueue.offer(() -> m_partitionStreams.values().forEach(DRPartitionStream::setRecoveredDurableUniqueId));
        }

        // Instantiate stream readers for the recovered conversations
        if (m_mode != ProducerDRGateway.Mode.NEW) {
            // Recovered conversations become active, and every partition stream, dangling or
            // local, gets a reader per conversation.
            m_taskQueue.offer(() -> {
                try {
                    if (m_initialConversations != null) {
                        m_activeConsumerClusters.putAll(m_initialConversations);
                        m_initialConversations.clear();
                        // The map is set to null after the move; later code reads
                        // m_activeConsumerClusters instead.
                        m_initialConversations = null;
                    }

                    logActiveConversationsInternal();

                    for (Map.Entry<Byte, ProducerDRState.ConversationInfo> conversation : m_activeConsumerClusters.entrySet()) {
                        byte clusterId = conversation.getKey();
                        long clusterCreationId = conversation.getValue().m_clusterCreationId;
                        // Recovered conversations always start with normal log readers, not
                        // snapshot readers.
                        ClusterStreamReaders streamReaders = new ClusterStreamReaders(clusterCreationId, false);
                        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                            streamReaders.readers.put(
                                    partitionStream.getPartitionId(),
                                    partitionStream.addDRStreamReader(clusterId, clusterCreationId)
                            );
                        }
                        m_activeClusterStreamReaders.put(conversation.getKey(), streamReaders);
                    }
                } catch (IOException e) {
                    drLog.error("Error initializing conversations during " + m_mode.name().toLowerCase() + ", breaking replication", e);
                    m_stateMachine.breakAllReplication();
                }
            });
        }

        // Enable listening mode for rejoin / normal startup nodes
        if (drProducerEnabled) {
            // The port is set on the caller's thread before the listening task is queued.
            m_drListenPort = listenPort;
            m_taskQueue.offer(() -> {
                // A node that recovered with ACTIVE_SNAPSHOT proposes discarding the stale
                // snapshot before it starts listening.
                if (m_rejectSnapshotRequests) {
                    if (drLog.isDebugEnabled()) {
                        drLog.debug("Proposing to NO_SNAPSHOT after rejoining with ACTIVE_SNAPSHOT");
                    }
                    m_stateMachine.discardSnapshot(true);
                }
                assert (m_network == null);
                // The network must not already exist; enableNetwork creates the pool and starts
                // the listener.
                enableNetwork();
                updateStats();
            });
        } else {
            try {
                // Runs on the caller's thread, not the task queue.
                deleteRecoveredDRLogs();
            } catch (IOException e) {
                drLog.error("Clean up of recovered DR log files failed");
            }
        }
    }

    /**
     * True once startListening has been called, meaning command log replay is done.
     */
    @Override
    public boolean isStarted() {
        return m_commandLogReplayComplete;
    }

    /**
     * Logging runs on the task thread because it reads m_activeConsumerClusters.
     */
    @Override
    public void logActiveConversations() {
        m_taskQueue.offer(this::logActiveConversationsInternal);
    }

    /**
     * Logs active conversations as id/creationId pairs, only at info level and only for XDCR or
     * MASTER roles.
     */
    private void logActiveConversationsInternal() {
        String role = GaldeVo.instance().getCatalogContext().cluster.getDrrole();

        // Other roles and disabled info logging produce no output.
        if (!drLog.isInfoEnabled() || !(DrRoleType.XDCR.value().equals(role) || DrRoleType.MASTER.value().equals(role))) {
            return;
        }

        if (m_activeConsumerClusters.isEmpty()) {
            drLog.info("This cluster is a DR producer, but currently not replicating to any other cluster");
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> conversation : m_activeConsumerClusters.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(conversation.getKey()).append('/').append(conversation.getValue().m_clusterCreationId);
        }
        drLog.info("This cluster is a DR producer replicating to: " + sb);
    }

    /**
     * Posts a task that registers one local site for a partition, adopting a recovered dangling
     * stream when one exists and otherwise creating a new one. The returned future completes when
     * the task has run on the producer thread.
     */
    FutureTask<Boolean> initForSite(final int partitionId) {
        // Schedule the initialization task
        FutureTask<Boolean> initTask = new FutureTask<>(() -> {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Site initialized DR Log for P" + partitionId);
            }
            // Each call counts one local site; the count sizes the sync latch in
            // forceAllBuffersToDisk.
            ++m_sitesPerHost;

            // If no matching partition found, create a brand new stream
            DRPartitionStream partitionStream = m_danglingPartitionStreams.remove(partitionId);
            // A stream removed from the dangling map now belongs to a local site and keeps its
            // recovered data.
            if (partitionStream == null) {
                // New streams use the recovered conversations to pick their type, so they log only
                // if conversations were recovered.
                addPartitionStream(partitionId, m_initialConversations
                        , m_asyncCommandLogEnabled ? 0L: Long.MAX_VALUE
                        , m_asyncCommandLogEnabled ? 0L: Long.MAX_VALUE
                        , m_activeProtocolVersion);
            }

            return true;
        });

        m_taskQueue.offer(initTask);

        return initTask;
    }

    /**
     * True only when the cluster is both connected and active with the same creation id; an
     * unconnected cluster is also logged as a warning.
     */
    boolean validateConversation(byte consumerClusterId) {
        if (!m_connectedConsumerClusters.containsKey(consumerClusterId)) {
            drLog.warn("Cluster " + consumerClusterId + " has not been successfully connected. It might be a cluster in the middle of dropping from mesh."
                    + " It should be shutdown eventually.");
            return false;
        }

        // Creation ids must match, so an old incarnation still cached as active fails this check.
        return m_activeConsumerClusters.containsKey(consumerClusterId)
                && (m_activeConsumerClusters.get(consumerClusterId).m_clusterCreationId == m_connectedConsumerClusters.get(consumerClusterId).m_creationId);
    }

    /**
     * One-thread network pool for DR connections; the connection interface then starts accepting
     * consumer connections.
     */
    private void enableNetwork() {
        m_network = new VoltNetworkPool(1, 1, "DRProducer", NetworkMetricRecorder::externalNetworkCollector);
        m_network.start();
        m_connectionInterface = new DRProducerConnectionInterface(this);
        m_connectionInterface.startListeningForClientConnections();
    }

    /**
     * Equivalent to closeNetwork.
     */
    private void disableNetwork() {
        closeNetwork();
    }

    /**
     * Rebuilds every partition stream with the now non-empty conversation map so it becomes a
     * binary log stream, carrying over the durable ids of the stream it replaces.
     */
    private void activateDR(int activeProtocolVersion) throws IOException {
        // All recovered streams must have been adopted or deleted before activation.
        assert (m_danglingPartitionStreams.isEmpty());
        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            int partitionId = partitionStream.getPartitionId();
            addPartitionStream(partitionId, m_activeConsumerClusters
                    , partitionStream.getLastDurableSpUniqueId()
                    , partitionStream.getLastDurableMpUniqueId()
                    , activeProtocolVersion);
        }

        if (drLog.isDebugEnabled()) {
            drLog.debug("DR activated");
        }
    }

    /**
     * Removing one cluster may still deactivate the whole producer when it is the last cluster
     * with readers.
     */
    void deactivateDRProducer(byte clusterId) {
        removeConversationSync(Collections.singleton(clusterId));
    }

    /**
     * Full reset to the no-replication state: every stream is deleted and replaced by an empty
     * stream with the same durable ids, snapshot state and flags are cleared, the elastic blocker
     * is removed, all DR files are deleted and replication is marked inactive.
     */
    private void deactivateDRProducer() {
        // Terminate and destroy current Buffers
        Set<DRPartitionStream> copy = new HashSet<>(m_partitionStreams.values());
        // A copy is iterated because m_partitionStreams is changed in the loop.
        for (DRPartitionStream partitionStream : copy) {
            int partitionId = partitionStream.getPartitionId();
            long lastDurableSpUniqueId = partitionStream.getLastDurableSpUniqueId();
            long lastDurableMpUniqueId = partitionStream.getLastDurableMpUniqueId();
            try {
                partitionStream.delete();
            } catch (IOException e) {
                drLog.error("Deletion of DR log for P" + partitionId + " failed after disable");
            }
            // Local streams become empty streams; dangling streams are removed from both maps.
            if (m_danglingPartitionStreams.remove(partitionId) == null) {
                m_partitionStreams.put(partitionId, new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId));
            } else {
                m_partitionStreams.remove(partitionId);
            }
        }

        // Snapshot and cursor flags are cleared so a later conversation starts fresh.
        m_rejectSnapshotRequests = false;
        m_snapshotRequestInProgress = false;
        m_startCursorInProgress = false;
        // Removing the blocker allows elastic operations again.
        VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/no_elastic_blocker", drLog);

        m_activeProtocolVersion = -1;
        // Recorders are told about each connected cluster before the connection cache is cleared.
        removeAllConnectedConsumerClusters();
        m_activeConsumerClusters.clear();
        m_lastReportedFailure.clear();
        m_activeClusterStreamReaders.clear();
        m_snapshotFinishes.clear();
        if (m_snapshotGateway != null) {
            m_snapshotGateway.discardSyncSnapshot();
            m_snapshotGateway.shutdown();
            m_snapshotGateway = null;
        }
        m_stateMachine.clearPendingLockedRequestQueue();
        // Also deletes conversation files, so a later restart does not recover these
        // conversations.
        cleanupAllDRFiles();
        GaldeVo.instance().setReplicationActive(false);

        if (drLog.isDebugEnabled()) {
            drLog.debug("DR deactivated");
        }
        // A graceful drop requested by dropLocal finishes here and the flag is cleared.
        if (m_dropLocal) {
            consoleLog.info("Gracefully dropped current cluster off the mesh, Safe to shutdown...");
            m_dropLocal = false;
        }
        updateStats();
    }

    /**
     * Turning on: starts the network only if it is down and tells the state machine DR is enabled.
     */
    private void enableDRProducer() {
        if (m_network == null) {
            enableNetwork();
            m_stateMachine.enableDR();
        }
    }

    private void proposeBreakReplication(byte clusterId) {
        // The proposal goes through the state machine only for an active cluster while the network
        // is up, carrying that conversation's creation id.
        if (m_network != null && m_activeConsumerClusters.containsKey(clusterId)) {
            m_stateMachine.breakReplication(
                    clusterId,
                    m_activeConsumerClusters.get(clusterId).m_clusterCreationId
            );
        }
    }

    /**
     * Turning off: only when the network is up does it close the network, deactivate the producer
     * and tell the state machine.
     */
    private void disableDRProducer() {
        if (m_network != null) {
            disableNetwork();
            deactivateDRProducer();
            m_stateMachine.disableDR();
        }
    }

    /**
     * Posts a task that applies a catalog change: regenerates the cached catalog commands when a
     * version is active, rebuilds the table hash map and, after startup, enables or disables DR to
     * match the new catalog.
     */
    @Override
    public void updateCatalog(CatalogContext catalog, int listenPort) {
        m_taskQueue.offer(() -> {
            // Regenerate the cached catalog commands
            if (m_activeProtocolVersion != -1) {
                m_catalogCommands = DRCatalogDiffEngineHelper.serializeCatalogCommandsForDr(
                        catalog.catalog, m_activeProtocolVersion);
            }
            final Cluster cluster = catalog.cluster;

            // Re-build hashed names to table map to populate partition stream metadata when catalog changes
            buildHashToTableNameMap(cluster);

            m_drListeningEnabled = cluster.getDrproducerenabled();
            // Before replay completes, only the flag changes; startListening handles the network
            // later.
            if (m_commandLogReplayComplete) {
                // Only take the new port if the network isn't already running
                if (m_drListeningEnabled) {
                    // A running network keeps its current port.
                    if (m_network == null) {
                        m_drListenPort = listenPort;
                    }
                    enableDRProducer();
                } else {
                    m_drListenPort = -1;
                    disableDRProducer();
                }
            }
        });
    }

    /**
     * Read by connect and others without going through the task queue.
     */
    public boolean IsResetAllInitiated() {
        return m_resetAllInitiated;
    }

    /**
     * Reset sets m_resetAllInitiated at once, then the task either resets all replication through
     * the state machine or disables the producer; both are ignored when listening is off or replay
     * is not done.
     */
    @Override
    public void deactivateDR(boolean forReset) {
        if (forReset) {
            // let's set this flag ahead of time.
            m_resetAllInitiated = true;
        }
        m_taskQueue.offer(() -> {
            // In that case the flag set above stays true until activateDRProducer clears it.
            if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
               return;
            }
            if (forReset) {
                m_stateMachine.resetAllReplication();
            }
            else {
                disableDRProducer();
            }
        });
    }

    /**
     * Breaks replication with one cluster through the state machine; ignored before startup or
     * while listening is off.
     */
    @Override
    public void deactivateDR(byte clusterId) {
        m_taskQueue.offer(() -> {
            if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
                return;
            }
            proposeBreakReplication(clusterId);
        });
    }

    /**
     * Restarts producing after a reset: in XDCR the consumer side is restarted first and a failure
     * there resets all replication again; otherwise the reset flag is cleared and the network
     * started if it is down.
     */
    @Override
    public void activateDRProducer() {
        m_taskQueue.offer(() -> {
            if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
                return;
            }

            if(DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole()) && GaldeVo.instance().getConsumerDRGateway() != null) {
                // lets reset consumer DR role if it's in XDCR.
                try {
                    GaldeVo.instance().getConsumerDRGateway().restart(false);
                } catch ( InterruptedException interruptedException) {
                    // The interrupt flag is restored before the reset is proposed.
                    Thread.currentThread().interrupt();
                    m_stateMachine.resetAllReplication();
                    return;
                } catch (ExecutionException executionException) {
                    m_stateMachine.resetAllReplication();
                    return;
                }
            }

            // Cleared only after a successful consumer restart, so connect keeps rejecting
            // consumers until then.
            m_resetAllInitiated = false;
            if(m_network == null) {
                enableNetwork();
            }
        });
    }

    /**
     * Cluster id -1 means break replication with every remote cluster.
     */
    void breakReplication(Runnable completionTask, Runnable failureHandle) {
        breakReplication((byte) -1, completionTask, failureHandle);
    }

    /**
     * Event loop of the producer thread. After the start barrier it repeatedly runs tasks,
     * schedules stats refreshes and lets the connection interface dispatch every active reader; an
     * unexpected error breaks all replication but the loop continues until a shutdown task sets
     * m_shutdown.
     */
    @Override
    public void run() {
        // Block until the initial DR states have converged or shutdown is requested

        try {
            // If shutdown opened the barrier without convergence, m_shutdown is still true and the
            // loop body never runs.
            m_startBarrier.await();

            // blockNanos is how long the next poll may wait: 10 ms when idle, 0 when there was
            // work or a reader wants to run at once.
            long blockNanos = TimeUnit.MILLISECONDS.toNanos(10);
            while (!m_shutdown) {
                try {
                    // Allow periodic execution
                    Runnable task;
                    // A zero wait skips the poll entirely and falls into the else branch, which
                    // restores the 10 ms wait for the next pass.
                    if (blockNanos > 0 && ((task = m_taskQueue.poll(blockNanos, TimeUnit.NANOSECONDS)) != null)) {
                        task.run();
                        // After a task ran, the next pass does not wait, so busy queues are
                        // drained quickly.
                        blockNanos = 0; //Only when not immediately finding work.
                    } else {
                        blockNanos = TimeUnit.MILLISECONDS.toNanos(10);
                    }

                    // Centralized schedule to submit task to dispatch statistics aggregation.
                    scheduleDRTickTask();

                    // Drain the remaining queued tasks
                    if (dispatchQueue(m_taskQueue)) {
                        // Work was found, so the next pass does not wait either.
                        blockNanos = 0L; //Only when not immediately finding work.
                    }

                    // Dispatch readers and bound the next wait by their requested delay
                    if (m_connectionInterface != null) {
                        for (ClusterStreamReaders readers : m_activeClusterStreamReaders.values()) {
                            for (DRPartitionStreamReader reader : readers.readers.values()) {
                                long status = m_connectionInterface.prepareForDispatch(reader);
                                // A non-negative status is the reader's next wanted delay in
                                // nanoseconds, and the smallest one wins; for example statuses
                                // 3000000 and 500000 make the next poll wait at most 0.5 ms.
                                if (status >= 0) {
                                    blockNanos = Math.min(blockNanos, status);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any error from a task or dispatch lands here instead of killing the thread.
                    drLog.error("DR has to break replication because of an unexpected error."
                            + " Killing the remote cluster and starting over may be able to start a new conversation.", t);
                    setActive(false);
                    // All permits are released at once so site threads blocked in offer wake up.
                    m_queuePermit.release(MAX_QUEUE_PERMIT_NUM);
                    m_stateMachine.breakAllReplication();
                    // Discard any pending invocation buffer tasks
                    Runnable r;
                    // Queued invocation buffer tasks are cancelled and release their permits;
                    // other queued tasks are dropped.
                    while ((r = m_taskQueue.poll()) != null) {
                        if (r instanceof InvocationBufferTask) {
                            ((InvocationBufferTask) r).discard();
                        }
                    }
                }
            }
        } catch(java.lang.InterruptedException e) {
            //Interrupted quit
        } finally {
            // Final shutdown tasks to cleanup side-effects
            closeNetwork();
            // Discard any pending invocation buffer tasks
            Runnable r;
            // On exit, pending invocation buffers are cancelled the same way so their permits are
            // returned.
            while ((r = m_taskQueue.poll()) != null) {
                if (r instanceof InvocationBufferTask) {
                    ((InvocationBufferTask) r).discard();
                }
            }
        }
    }

    /**
     * Posts a task that breaks replication with one cluster, or with all when clusterId is
     * negative; in XDCR the matching consumer dispatchers and applied trackers are reset too. On
     * an exception the failure handle runs and the completion task does not.
     */
    void breakReplication(byte clusterId, Runnable completionTask, Runnable failureHandle) {
        m_taskQueue.offer(() -> {
            try {
                // Single-cluster path: readers and streams are removed only while the network is
                // up, but the connection cache entry is removed in any case.
                if (clusterId >= 0) {
                    drLog.info("Break replication with cluster " + clusterId);
                    if (m_network != null) {
                        deactivateDRProducer(clusterId);
                    }
                    // Also tells the metric recorders that the cluster is gone.
                    removeConnectedConsumerCluster(clusterId);

                    if(DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
                        // In XDCR, also reset the consumer dispatcher and applied tracker for this cluster
                        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
                        consumerGW.deactivateConsumerDispatcher(clusterId);
                        consumerGW.resetDrAppliedTracker(clusterId);
                    }
                } else {
                    // All-cluster path: the network is closed before the producer is deactivated,
                    // so no consumer reads streams that are being deleted.
                    drLog.info("Break replication with all remote clusters");
                    if (m_network != null) {
                        disableNetwork();
                        deactivateDRProducer();
                    }

                    if(DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
                        // In XDCR, also reset all consumer dispatchers and applied trackers
                        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
                        consumerGW.deactivateAllConsumerDispatcher();
                        consumerGW.resetDrAppliedTracker();
                    }
                }

            } catch (Exception ex) {
                // With a failure handle, the exception is logged and the handle runs.
                if(null != failureHandle) {
                    drLog.info("breakReplication() request failed with exception."+ex);
                    failureHandle.run();
                    return;
                } else {
                    drLog.info("breakReplication() failed without exception handling");
                    // Without a failure handler the exception would otherwise be swallowed, so re-throw.
                    throw ex;
                }
            }

            // Runs only when no exception was raised.
            if (completionTask != null) {
                completionTask.run();
            }
        });
    }

    /**
     * Debugging aid: runs the collector over each partition's persisted log while the connection
     * interface exists; IO errors are printed and the next partition is scanned.
     */
    public void debugGetPendingInvocationList(BinaryDeque.BinaryDequeTruncator ibCollector) {
        if (m_connectionInterface != null) {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                try {
                    partitionStream.getDRStreamWriter().scanPersistentLogWith(ibCollector);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs tasks until the queue is empty, including tasks added while draining, such as stats
     * tasks added by scheduleDRTickTask; returns whether any task ran.
     */
    private boolean dispatchQueue(Queue<Runnable> tasks) {
        boolean didWork = false;

        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
            scheduleDRTickTask();
            didWork = true;
        }

        return didWork;
    }

    /**
     * Assumes the cluster has readers; a missing cluster throws NullPointerException when
     * assertions are off.
     */
    boolean isSyncingSnapshot(byte clusterId) {
        assert (m_activeClusterStreamReaders.containsKey(clusterId));
        return m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot;
    }

    /**
     * When all consumer partitions have reported sync snapshot completion,
     * the cluster's snapshot readers are replaced by normal log readers.
     */
    private void switchActiveDRPartitionStreamReader(byte clusterId, ImmutableSet<Integer> snapshotPartitions) {
        // Replaces a cluster's snapshot readers with the log readers attached during
        // startNewConversation, moving each to its partition's snapshot DR id. Returns without
        // change if the cluster is gone or no longer syncing.
        ClusterStreamReaders snapshotStreamReaders;
        // The snapshot reader set is removed up front and a new log reader set is put back after
        // the loop.
        if (m_activeClusterStreamReaders.containsKey(clusterId) && m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot) {
            snapshotStreamReaders = m_activeClusterStreamReaders.remove(clusterId);
        } else {
            return; // the cluster is no longer syncing a snapshot
        }

        // The cluster's connection cache must still refer to the same incarnation that requested
        // the snapshot.
        assert(m_connectedConsumerClusters.get(clusterId).m_creationId == snapshotStreamReaders.consumerCreationId);

        assert(m_snapshotGateway != null);
        ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIds = m_snapshotGateway.getPartitionSnapshotIds();
        assert (partitionSnapshotIds != null);
        // Same creation id as the snapshot readers, now marked as not syncing.
        ClusterStreamReaders normalStreamReaders = new ClusterStreamReaders(snapshotStreamReaders.consumerCreationId, false);

        for (int partitionId : snapshotPartitions) {
            DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
            assert (partitionStream != null);
            // This is the log reader created alongside the snapshot in startNewConversation.
            DRPartitionStreamReader reader = partitionStream.getDRStreamReader(clusterId);
            assert (reader != null);
            normalStreamReaders.readers.put(partitionId, reader);
            assert(reader.getSubscribeId().clusterCreationId == snapshotStreamReaders.consumerCreationId);
            DRLogSegmentId snapshotIds = partitionSnapshotIds.get(partitionId);
            assert (snapshotIds != null);
            // Reading starts at the DR id recorded when the snapshot was taken, so changes made
            // after the snapshot are sent next.
            reader.resetToDRId(snapshotIds.drId, true);
            // A dangling partition whose reader is already empty is cleaned up here and dropped
            // from the new reader map.
            checkEndOfStream(reader, normalStreamReaders.readers);
        }

        // Only now does run() dispatch these readers.
        m_activeClusterStreamReaders.put(clusterId, normalStreamReaders);
        m_snapshotGateway.notifyOfClusterSyncSnapshotCompletion(clusterId);

        // The first cluster to finish while discard conditions hold sets the reject flag and
        // schedules the discard; later clusters find the flag already set.
        if (!m_rejectSnapshotRequests && m_snapshotGateway.shouldDiscardSyncSnapshot(false)) {
            // First time the sync snapshot should be discarded
            if (drLog.isDebugEnabled()) {
                drLog.debug("schedule first time in switchActiveDRPartitionStreamReader");
            }
            m_rejectSnapshotRequests = true;
            m_snapshotGateway.scheduleToDiscardSyncSnapshot(true, false);
        }
    }

    /**
     * Posts a task that starts a sync snapshot of every table marked for DR and reports success to
     * the state machine; the gateway must already exist.
     */
    void initiateSnapshotUnderDistributedLock() {
        // Start a sync snapshot of the DR tables for this request
        m_taskQueue.offer(() -> {
            assert (m_snapshotGateway != null);
            List<SnapshotTableInfo> drTables = SnapshotUtil.getTablesToSave(
                    GaldeVo.instance().getCatalogContext().database, Table::getIsdred, false);
            m_snapshotGateway.initiateSyncSnapshot(drTables);
            m_stateMachine.notifyOfSnapshotRequestResponse(DRConsumerProtocol.ResponseStatus.SUCCESS, null);
        });
    }

    // firstTriggerTask is executed when the conditions are right AND this is the FIRST call to initiate expired sync snapshot.
    public void checkIfFirstTriggerToDiscardSnapshot(boolean unconditional, Runnable firstTriggerTask, Runnable notTriggeredTask, Runnable alreadyTriggeredTask) {
        // Chooses one of three callbacks on the task thread: the first trigger sets the reject
        // flag and runs firstTriggerTask, an unmet condition runs notTriggeredTask, and an earlier
        // trigger runs alreadyTriggeredTask. With no gateway none runs.
        m_taskQueue.offer(() -> {
            if (m_snapshotGateway == null) {
                return;
            }
            // The reject flag marks that the discard was already triggered.
            if (!m_rejectSnapshotRequests) {
                if(m_snapshotGateway.shouldDiscardSyncSnapshot(unconditional)) {
                    m_rejectSnapshotRequests = true;
                    if (firstTriggerTask != null) {
                        firstTriggerTask.run();
                    }
                } else if (notTriggeredTask != null) {
                    notTriggeredTask.run();
                }
            } else if (alreadyTriggeredTask != null) {
                alreadyTriggeredTask.run();
            }
        });
    }

    /**
     * Discards the sync snapshot on the task queue thread if the snapshot gateway allows it.
     */
    void tryToDiscardSyncSnapshot(final Runnable successTask, final Runnable failureTask) {
        m_taskQueue.offer(() -> {
            // No gateway counts as discardable, so the success task runs after local cleanup.
            if (m_snapshotGateway == null || m_snapshotGateway.canDiscardSyncSnapshot()) {
                discardSyncSnapshot(true);
                if (successTask != null) {
                    successTask.run();
                }
            } else {
                if (failureTask != null) {
                    failureTask.run();
                }
            }
        });
    }

    /**
     * Calls straight into the gateway without the task queue; the gateway must exist.
     */
    boolean canDiscardSyncSnapshot(){
        return m_snapshotGateway.canDiscardSyncSnapshot();
    }

    /**
     * Close sync snapshot streams, make the sync data stream not available
     * Supposed to only be called in task queue thread
     */
    private void discardSyncSnapshot(boolean forActualDiscard) {
        // Finish sets are cleared whether or not a gateway exists.
        if (m_snapshotGateway != null) {
            m_snapshotGateway.discardSyncSnapshot();
        }
        m_snapshotFinishes.clear();

        // An actual discard also removes the sync snapshot placeholders that
        // openReaderForSyncSnapshot added, casting each partition stream to a binary log stream to
        // do so; shutdown passes false and leaves them.
        if (forActualDiscard) {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                ((DRBinaryLogPartitionStream) partitionStream).removeSyncSnapshotPlaceholder();
            }
        }
    }

    /**
     * No-op when there is no gateway.
     */
    void scheduleToDiscardSyncSnapshotSync(boolean tryNow, boolean executeDirect) {
        if (m_snapshotGateway != null) {
            m_snapshotGateway.scheduleToDiscardSyncSnapshot(tryNow, executeDirect);
        }
    }

    /**
     * Runs the gateway scheduling on the task thread with both flags true.
     */
    void scheduleToDiscardSyncSnapshotAsync() {
        m_taskQueue.offer(() -> {scheduleToDiscardSyncSnapshotSync(true, true);});
    }

    /**
     * Called on every loop pass and after each drained task; it queues at most one refresh, and
     * only after the tick interval has passed since the last one.
     */
    void scheduleDRTickTask() {
        // For example with a 5000 ms interval and the last refresh at time 10000, a call at 15001
        // queues a refresh while a call at 14999 does not.
        if (!m_tickScheduled
                && (System.currentTimeMillis() - m_tickStartTS > m_drStatsTickInterval)) {
            m_taskQueue.offer(() -> {
                try {
                    updateStats();
                } catch (Exception e) {
                    drLog.error("Unexpected exception retrieving DR replication stats", e);
                } finally {
                    m_tickScheduled = false;
                }
            });

            // Set after offering; the flag is only read and written on the task thread, so no
            // other thread can queue a second refresh in between.
            m_tickScheduled = true;
        }
    }

    /**
     * Records that one partition finished its sync snapshot for a cluster; once every snapshot
     * partition has reported, the cluster's readers switch to the DR log. The cluster must have a
     * finish set, which startNewConversation creates.
     */
    void reportSnapshotCompletion(byte clusterId, int partitionId) {
        Set<Integer> snapshotFinishedPartitions = m_snapshotFinishes.get(clusterId);
        // Repeated reports for a partition count once, since the set ignores duplicates.
        snapshotFinishedPartitions.add(partitionId);

        // For example snapshot partitions {0,1,2}: reports for 0 and 2 leave it waiting, and the
        // report for 1 triggers the switch.
        if (snapshotFinishedPartitions.containsAll(m_snapshotGateway.getSnapshotPartitions())) {
            consoleLog.info("Cluster " + clusterId
                    + ": All sync snapshot rows acked. Transitioning back to regular invocations");
            switchActiveDRPartitionStreamReader(clusterId, m_snapshotGateway.getSnapshotPartitions());
        }
    }

    /**
     * Removes one consumer node from the connection cache; reports from another incarnation of the
     * cluster are ignored.
     */
    public void handleConsumerDisconnect(byte clusterId, long clusterCreationId, HostAndPort nodeInfo) {
        ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
        if (metadata == null || metadata.m_creationId != clusterCreationId) {
            return;
        }
        // A null or unknown address changes nothing.
        metadata.removeNodeInfo(nodeInfo);
        if (drLog.isDebugEnabled() && nodeInfo != null) {
            drLog.debug("Removed " + nodeInfo + " from connected cache for consumer cluster " + clusterId + "/" + metadata.m_creationId);
        }
        // Only a set that existed and is now empty triggers cleanup; a cluster that never sent an
        // address keeps its entry.
        if (metadata.m_nodeInfo != null && metadata.m_nodeInfo.isEmpty()) {
            if (!m_activeConsumerClusters.containsKey(clusterId)) {
                // The cluster isn't active yet, so dropping the cache entry loses nothing.
                m_connectedConsumerClusters.remove(clusterId);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Connection cache for cluster " + clusterId + "/" + metadata.m_creationId + " has no node information and is not active yet. Removed it from connected cache");
                }
            } else {
                // The cluster is active; keep the entry but drop the recovery id.
                metadata.m_recoveryId = 0L;
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Connection cache for cluster " + clusterId + "/" + metadata.m_creationId + " has no node information.  Updated recovery id in cache to 0");
                }
            }
        }
    }

    /**
     * Handles a consumer's connect request. It rejects the request during a reset, for a new
     * consumer during an elastic operation, for this cluster's own id, for a creation id conflict
     * and for a protocol version below the active one; otherwise it updates the connection cache
     * and fills responseb with the catalog commands, protocol version and known mesh members.
     * Returns whether the connection was accepted.
     */
    boolean connect(byte clusterId, long clusterCreationId, int protocolVersion, long clusterRecoveryId, HostAndPort nodeInfo, DRAgent.CtrlProtoResponse.Builder responseb) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Cluster " + m_producerClusterId + " processing connect request from cluster " + clusterId + " with protocol version " + protocolVersion);
        }

        // The flag is set as soon as a reset is requested, so this check works before the reset
        // task has run.
        if (m_resetAllInitiated) {
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.RESET_IN_PROGRESS_CONNECT , responseb, m_producerClusterId);
            return false;
        }

        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();

        if (drLog.isDebugEnabled()) {
            drLog.debug("Received new connect request from DR consumer clusterId " + clusterId
                    + " host " + nodeInfo + " (started at " + new Date(clusterCreationId) + ").");
        }

        try {
            // Only an already active conversation with the same creation id may reconnect while
            // the elastic blocker node exists in ZooKeeper.
            if (zk.exists("/db/action_blockers/elastic_blocker", false) != null) {
                // A cluster unknown to the active set, or active with another creation id, counts
                // as new.
                if (!m_activeConsumerClusters.containsKey(clusterId)
                        || m_activeConsumerClusters.get(clusterId).m_clusterCreationId != clusterCreationId) {
                    drLog.error("New DR consumers may not connect while an elastic operation is active");
                    DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.ELASTIC_OPERATION_IN_PROGRESS, responseb, m_producerClusterId);
                    updateLastFailure(clusterId, DRCtrlRespFailure.ELASTIC_OPERATION_IN_PROGRESS);
                    return false;
                }
            }
        } catch (Exception ex) {
            // don't bother failing the connection for this. It's not critical.
        }

        // Force the behavior that two clusters cannot have the same cluster ID
        if (clusterId == m_producerClusterId) {
            // A consumer with this cluster's own DR id is always rejected.
            drLog.warn("DR consumer attempting to connect with same clusterId as this Cluster");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.CONNECT_CLUSTER_ID_CONFLICT, responseb, m_producerClusterId);
            return false;
        }

        // reject conflicting consumer
        if (m_connectedConsumerClusters.containsKey(clusterId)
                && m_connectedConsumerClusters.get(clusterId).m_creationId != clusterCreationId) {

            // Same id but a different creation id means another incarnation of that cluster is
            // still cached.
            drLog.warn("Rejected connect request from cluster (" + clusterId
                    + "/" + clusterCreationId + ") which conflicts with an already connected cluster ("
                    + clusterId + "/" + m_connectedConsumerClusters.get(clusterId) + ")");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.CONVERSATION_COLLISION_CONNECT, responseb, m_producerClusterId);
            updateLastFailure(clusterId, DRCtrlRespFailure.CONVERSATION_COLLISION_CONNECT);
            return false;
        }
        // The first accepted connect negotiates the version as the lower of the consumer's and
        // this build's; for example consumer 9 and local 10 give 9.
        if (m_activeProtocolVersion == -1) {
            m_activeProtocolVersion = Math.min(protocolVersion, DRProducerProtocol.PROTOCOL_VERSION);
            drLog.info("Active DR protocol version is: " + m_activeProtocolVersion);
        }
        else if (protocolVersion < m_activeProtocolVersion) {
            // Once negotiated, consumers with a lower version are rejected; for example with
            // active version 9, a consumer at 8 fails while one at 10 is accepted and the active
            // version stays 9.
            drLog.warn("Rejected connect request from cluster (" + clusterId
                    + "/" + clusterCreationId + ") whose protocol version (" + protocolVersion
                    + ") is lower than active protocol version (" + m_activeProtocolVersion + ")");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT,
                    responseb, m_producerClusterId, m_activeProtocolVersion, protocolVersion);
            updateLastFailure(clusterId, DRCtrlRespFailure.MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT);
            return false;
        }

        // New clusters get an entry; known ones get their protocol version updated, and both get
        // the recovery id from this request.
        ConsumerClusterMetadata clusterMetaData = m_connectedConsumerClusters.get(clusterId);
        if (clusterMetaData == null) {
            clusterMetaData = new ConsumerClusterMetadata(clusterCreationId, protocolVersion, clusterRecoveryId);
            m_connectedConsumerClusters.put(clusterId, clusterMetaData);
        } else {
            clusterMetaData.m_protocolVersion = protocolVersion;
        }
        clusterMetaData.m_recoveryId = clusterRecoveryId;
        // Only a node address not seen before notifies the local consumer gateway of the new
        // producer topology.
        if (clusterMetaData.addNodeInfo(nodeInfo)) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Added " + nodeInfo +" to connected cache for consumer cluster " + clusterId);
            }
            ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
            if(consumerGW != null) {
                assert clusterMetaData.m_nodeInfo != null;
                // Sends a copy of the address set, so later changes to the cache do not affect
                // what the gateway received.
                consumerGW.producerTopologyUpdated(new MeshMemberInfo(clusterId, clusterMetaData.m_creationId
                        ,new ArrayList<>(clusterMetaData.m_nodeInfo)));
            }
        }

        // A first-time connect gets a NONE failure entry, which makes the cluster appear in the
        // cluster stats.
        if (! m_lastReportedFailure.containsKey(clusterId)) {
            updateLastFailure(clusterId, DRCtrlRespFailure.NONE);
        }

        ProducerDRState.ConversationInfo curConv = m_activeConsumerClusters.get(clusterId);
        // A newer consumer version does not change an active conversation; only a reset
        // renegotiates it.
        if (curConv != null && curConv.m_clusterProtocolVersion < protocolVersion) {
            // The existing conversation keeps its protocol version until it is reset.
            drLog.warn("New connection comes with updated protocol version. Will be keeping old protocol. "
                    + "Use DR RESET to reset conversations between clusters and recconnect them with a new protocol. ");
        }

        DRAgent.ConnectResponse.Builder connectResponse = DRAgent.ConnectResponse.newBuilder();
        // Catalog commands are serialized once and cached; later connects reuse them even when
        // they bring another protocol version.
        embedCatalogCommands(m_activeProtocolVersion, connectResponse);

        // The consumer learns the negotiated version, not its own.
        connectResponse.setProtocolVersion(m_activeProtocolVersion);

        // Every active consumer is listed by id and creation id, followed by this cluster, so the
        // consumer can discover the rest of the mesh.
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : m_activeConsumerClusters.entrySet()) {
            DRAgent.ClusterInfo.Builder builder = DRAgent.ClusterInfo.newBuilder();
            builder.setClusterId(entry.getKey());
            builder.setCreationId(entry.getValue().m_clusterCreationId);
            connectResponse.addClusterInfo(builder);
        }

        // Add our own information so other members of the mesh can discover us
        DRAgent.ClusterInfo.Builder builder = DRAgent.ClusterInfo.newBuilder();
        builder.setClusterId(m_producerClusterId);
        builder.setCreationId(GaldeVo.instance().getClusterCreateTime());
        connectResponse.addClusterInfo(builder);

        responseb.setConnectResponse(connectResponse);

        // The earlier check already adds a NONE entry when none exists, so this one leaves the map
        // unchanged here.
        if (m_activeConsumerClusters.containsKey(clusterId) && !m_lastReportedFailure.containsKey(clusterId)) {
            updateLastFailure(clusterId, DRCtrlRespFailure.NONE);
        }

        return true;
    }

    /**
     * Lowest protocol version among connected consumers, capped by this build's version; -1 when
     * none is connected. For example connected versions 8 and 10 with local 9 give 8.
     */
    @Override
    public int getMinMeshDRProtocol() {
        if (m_connectedConsumerClusters.size() == 0) {
            // no dr protocol negotiated yet
            return -1;
        }
        int minProtocol = -1;
        try {
            // The stream is non-empty here, so orElseThrow does not fire.
            minProtocol = m_connectedConsumerClusters.values().stream().mapToInt(v -> v.m_protocolVersion).min().orElseThrow(NoSuchElementException::new);
        } catch (Exception ex) {
            assert false;
            return -1;
        }
        return Math.min(minProtocol, DRProducerProtocol.PROTOCOL_VERSION);
    }

    /**
     * upgrade DR stream protocol using new negotiated value
     * @param drVersion new negotiated version.
     */
    @Override
    public void resetProtocolVersion(int drVersion) {
        // Only raises the version; a lower value is ignored, and streams are updated before the
        // field.
        if (m_activeProtocolVersion < drVersion) {
            setDRStreamProtocolVersion(drVersion);
            m_activeProtocolVersion = drVersion;
        }
    }

    /**
     * Updates the conversation state machine to the active protocol version.
     */
    @Override
    public void updateDRStateProtocol() {
        // Passes the current active conversations and version to the state machine.
        drLog.info("DRProdcuer : change coordinated conversation state machine to version "+m_activeProtocolVersion);
        m_stateMachine.updateStateProtocol(m_activeConsumerClusters, m_activeProtocolVersion);
    }

    /**
     * Fills the catalog CRC and command signature of a connect response, serializing them for the
     * given version on first use.
     */
    private void embedCatalogCommands(int protocolVersion, DRAgent.ConnectResponse.Builder connectResponse) {
        if (m_catalogCommands == null) {
            m_catalogCommands = DRCatalogDiffEngineHelper.serializeCatalogCommandsForDr(
                    GaldeVo.instance().getCatalogContext().catalog, protocolVersion);
        }

        connectResponse.setCatalogCRC(m_catalogCommands.crc);
        connectResponse.setCatalogSignature(m_catalogCommands.commands);
    }

    /**
     * True only for an active conversation with a matching creation id.
     */
    boolean isActiveConsumerCluster(byte clusterId, long creationId) {
        return m_activeConsumerClusters.containsKey(clusterId) && m_activeConsumerClusters.get(clusterId).m_clusterCreationId == creationId;
    }

    /**
     * Checks whether a consumer may request a sync snapshot. Returns null when the request may
     * proceed, otherwise fills responseb with the cause, records it as the cluster's last failure
     * and returns FAILURE, or ERROR for a cluster that never connected.
     */
    DRConsumerProtocol.ResponseStatus requestSnapshot(byte consumerClusterId, DRAgent.CtrlProtoResponse.Builder responseb) {
        // A snapshot marked for discard blocks new requests until it is actually gone.
        if (m_rejectSnapshotRequests) {
            drLog.info("Snapshot request rejected because current sync snapshot has expired but not removed yet");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.STALE_SNAPSHOT, responseb);
            updateLastFailure(consumerClusterId, DRCtrlRespFailure.STALE_SNAPSHOT);
            return DRConsumerProtocol.ResponseStatus.FAILURE;
        }
        if (m_snapshotRequestInProgress) {
            drLog.info("Snapshot request rejected because there is already one being processed");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.SNAPSHOT_IN_PROGRESS, responseb);
            updateLastFailure(consumerClusterId, DRCtrlRespFailure.SNAPSHOT_IN_PROGRESS);
            return DRConsumerProtocol.ResponseStatus.FAILURE;
        } else if (!m_connectedConsumerClusters.containsKey(consumerClusterId)) {
            // Shouldn't reach this far
            drLog.error("Unexpected error: " + consumerClusterId + " should have already connected before sending snapshot request");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.SNAPSHOT_WITHOUT_CONNECT, responseb);
            updateLastFailure(consumerClusterId, DRCtrlRespFailure.SNAPSHOT_WITHOUT_CONNECT);
            return DRConsumerProtocol.ResponseStatus.ERROR;
        }

        // The connected creation id identifies which incarnation is asking.
        long connectedConsumerCreationId = m_connectedConsumerClusters.get(consumerClusterId).m_creationId;

        // A cluster should not send multiple snapshot requests.
        if (m_activeConsumerClusters.containsKey(consumerClusterId)
                && m_activeConsumerClusters.get(consumerClusterId).m_clusterCreationId == connectedConsumerCreationId) {

            drLog.warn("Remote cluster has previously started a snapshot syncing. Cannot start a new one for the same cluster");
            DRCtrlRespFailure.setFailureCause(DRCtrlRespFailure.DUPLICATE_SNAPSHOT, responseb);
            updateLastFailure(consumerClusterId, DRCtrlRespFailure.DUPLICATE_SNAPSHOT);
            return DRConsumerProtocol.ResponseStatus.FAILURE;
        }

        // null means no objection.
        return null;
    }


    /**
     * Base for snapshot request handlers; clearing the in-progress flag is queued onto the task
     * thread, which owns that flag.
     */
    abstract class DRSnapshotRequestResponseHandler implements ProducerDRState.DRStateMachineResponseHandler {

        @Override
        public void onResponseNotified() {
            m_taskQueue.offer(() -> m_snapshotRequestInProgress = false);
        }
    }

    /**
     * Marks a snapshot request in progress and forwards it to the state machine with the
     * consumer's creation id, protocol version, node addresses as host:port strings, partition
     * count and the active version. The consumer must be in the connection cache, as
     * requestSnapshot checks.
     */
    void requestSnapshotWithStateMachine(final byte consumerClusterId
            , final int consumerPartitionCount
            , final ProducerDRState.DRStateMachineResponseHandler handler) {
        m_snapshotRequestInProgress = true;
        // A missing cache entry here would throw NullPointerException, so requestSnapshot must
        // pass first.
        ConsumerClusterMetadata consumerInfo = m_connectedConsumerClusters.get(consumerClusterId);
        List<String> nodeInfoList = new ArrayList<>();
        if (consumerInfo.m_nodeInfo != null) {
            for (HostAndPort hp : consumerInfo.m_nodeInfo) {
                nodeInfoList.add(MiscUtils.getHostnameColonPortString(hp.getHost(), hp.getPort()));
            }
        }
        m_stateMachine.requestSnapshot(consumerClusterId
                , consumerInfo.m_creationId
                , consumerInfo.m_protocolVersion
                , nodeInfoList
                , consumerPartitionCount
                , m_activeProtocolVersion, handler);
    }

    /**
     * Base for StartCursor handlers; the in-progress flag is cleared on the task thread once the
     * response is sent.
     */
    abstract class DRStartCursorRequestResponseHandler implements ProducerDRState.DRStateMachineResponseHandler {
        @Override
        public void onResponseNotified() {
            m_taskQueue.offer(() -> m_startCursorInProgress = false);
        }
    }

    /**
     * Validates a StartCursor request and, if valid, hands it to the state machine.
     * Only one StartCursor request is processed at a time.
     *
     * @param requestedCursors the remote clusters that the consumer cluster wants to subscribe to
     * @param addDispatchers if the consumer cluster required a dispatcher remap
     * @param leaderClusterId cluster id of the coordinator of this mesh
     * @param handler handler for sending the response
     */
    void startCursorWithStateMachineSync(final List<MeshMemberInfo> requestedCursors
            , boolean addDispatchers, byte leaderClusterId
            , final ProducerDRState.DRStateMachineResponseHandler handler) {
        // A concurrent request fails at once through the handler and the flag is left set.
        if (m_startCursorInProgress) {
            drLog.info("StartCursor request rejected because there is already one being processed");
            handler.notifyOfResponse(DRConsumerProtocol.ResponseStatus.FAILURE, DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.START_CURSOR_IN_PROGRESS));
            return;
        }

        // Valid conversation request
        Map<Byte, ProducerDRGateway.MeshMemberInfo> requestedCursorsMap = new TreeMap<>();
        // The map is keyed by cluster id in sorted order; a later entry with the same id replaces
        // an earlier one.
        for (MeshMemberInfo info : requestedCursors) {
            if (info.m_clusterId == m_producerClusterId) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("StartCursor Request failed because one requested conversation has the same cluster id as the local cluster");
                }
                handler.notifyOfResponse(DRConsumerProtocol.ResponseStatus.FAILURE, DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.LOCAL_CLUSTER_ID_CONFLICT));
                return;
            }
            // Any entry using this cluster's own id fails the whole request before the flag is
            // set.
            requestedCursorsMap.put(info.m_clusterId, info);
        }

        if (drLog.isDebugEnabled()) {
            StringBuilder debugStr = new StringBuilder("Ready to process StartCursor request for: ");
            for (MeshMemberInfo info : requestedCursors) {
                debugStr.append(info.m_clusterId).append('/').append(info.m_creationTime).append(", ");
            }
            drLog.debug(debugStr.toString());
        }

        // Cleared again through the handler's onResponseNotified.
        m_startCursorInProgress = true;
        m_stateMachine.startCursor(requestedCursorsMap, m_activeProtocolVersion, addDispatchers, leaderClusterId, handler);
    }

    /**
     * Queues a StartCursor request with the given protocol version and maps the state machine
     * status to a success flag for the gateway handler.
     */
    @Override
    public void startCursor(List<MeshMemberInfo> requestedCursors
            , int activeProtocolVersion
            , byte leaderClusterId
            , final DRProducerResponseHandler handler) {
        m_taskQueue.offer(() -> {
            // The caller's version replaces the active version before the request is validated.
            m_activeProtocolVersion = activeProtocolVersion;
            startCursorWithStateMachineSync(requestedCursors, false, leaderClusterId
                    , new DRStartCursorRequestResponseHandler() {

                @Override
                public void notifyOfResponse(DRConsumerProtocol.ResponseStatus status, String failureCause) {
                    handler.notifyOfResponse(status == DRConsumerProtocol.ResponseStatus.SUCCESS, failureCause);
                }
            });
        });
    }

    /**
     * Creates the single sync snapshot gateway, announces the initiation and processes snapshot
     * completion.
     */
    private void initializeSnapshotGateway(byte consumerClusterId, int consumerClusterPartitionCount, ImmutableSet<Integer> snapshotPartitions) {
        // Only one gateway may exist at a time.
        assert (m_snapshotGateway == null);

        try {
            m_snapshotGateway = createSnapshotGateway(consumerClusterId, consumerClusterPartitionCount, snapshotPartitions);
            m_snapshotGateway.notifyOfInitiation();
            m_snapshotGateway.processSnapshotCompletion();
        } finally {
            // Counted down even on failure, so threads waiting in snapshotSubscribe are released;
            // the latch opens once and stays open for later calls.
            m_consumerGatewayLatch.countDown();
        }
    }

    /**
     * Opened by the first initializeSnapshotGateway; snapshotSubscribe waits on it.
     */
    private final CountDownLatch m_consumerGatewayLatch = new CountDownLatch(1);
    /**
     * Waits until a gateway has been created, then has it stream the partition to the given
     * consumer incarnation; may be called off the task thread.
     */
    void snapshotSubscribe(byte clusterId, int partitionId) {
        try {
            // An interrupt ends the wait early and the method goes on.
            m_consumerGatewayLatch.await();
        } catch (InterruptedException ignore) {
        }

        // This can be called on a separate thread
        assert (m_snapshotGateway != null);
        drLog.info("Processing snapshot subscribe for cluster: " + clusterId + " for partition " + partitionId);
        // Uses the connection cache's creation id, so the cluster must still be connected.
        m_snapshotGateway.streamPartition(clusterId, m_connectedConsumerClusters.get(clusterId).m_creationId, partitionId);
    }

    /**
     * Refreshes host metadata from ZooKeeper and adds node entries to the cluster info: this host
     * first, then each other live host that is an active member of the DR state machine.
     */
    private void collectLocalNodeInfo(DRAgent.ClusterInfo.Builder clusterInfo) {
        try {
            // A failed refresh is rethrown unchecked.
            VoltZK.updateClusterMetadata(m_clusterMetadata);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int hostId = GaldeVo.instance().getHostMessenger().getHostId();
        // This host's metadata string must be present after the refresh.
        String myMetadata = m_clusterMetadata.get(hostId);
        if (drLog.isTraceEnabled()) {
            drLog.trace("Adding my metadata: " + myMetadata);
        }
        assert(myMetadata != null);

        clusterInfo.addNodeInfo(DRUtils.buildNodeInfo(myMetadata));

        // Hosts in the metadata but not live are skipped, as are live hosts not in the state
        // machine.
        Set<Integer> liveHostIds = GaldeVo.instance().getHostMessenger().getLiveHostIds();
        for (Map.Entry<Integer, String> e : m_clusterMetadata.entrySet()) {
            // already added local metadata above.
            if (e.getKey() == hostId) {
                continue;
            }
            // don't add metadata for down hosts
            if (!liveHostIds.contains(e.getKey())) {
                if(drLog.isDebugEnabled()) {
                    drLog.debug("Node is down, skipping metadata: " + e.getValue());
                }
                continue;
            }
            // only add hosts that are active members of the DR state machine
            if (m_stateMachine.isActiveMember(s_HostPrefix + e.getKey())) {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Adding additional metadata: " + e.getValue());
                }
                clusterInfo.addNodeInfo(DRUtils.buildNodeInfo(e.getValue()));
            }
        }
    }

    /**
     * Builds a mesh-wide query response: this cluster with its protocol version, partition count,
     * recovery id and live nodes, followed by every active consumer with cached recovery id and
     * node addresses.
     */
    void meshQuery(DRAgent.CtrlProtoResponse.Builder responseb) {
        if (drLog.isTraceEnabled()) {
            drLog.trace("Building mesh query response...");
        }
        final DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();

        // Marks the response as including the whole mesh.
        queryResponse.setIncludeMesh(true);

        // Add self
        DRAgent.ClusterInfo.Builder selfClusterInfo = DRAgent.ClusterInfo.newBuilder();
        selfClusterInfo.setClusterId(m_producerClusterId);
        selfClusterInfo.setCreationId(GaldeVo.instance().getClusterCreateTime());
        // Reports this build's protocol version, not the negotiated one.
        selfClusterInfo.setProtocolVersion(DRProducerProtocol.PROTOCOL_VERSION);
        selfClusterInfo.setGlobalPartitionCount(m_configuredPartitions);
        // The recovery id comes from the timestamp part of this instance id.
        selfClusterInfo.setRecoveryId(GaldeVo.instance().getHostMessenger().getInstanceId().getTimestamp());

        collectLocalNodeInfo(selfClusterInfo);

        queryResponse.addClusterInfo(selfClusterInfo);

        // Only active conversations are listed; connected but inactive clusters are not.
        for (Map.Entry<Byte, ProducerDRState.ConversationInfo> entry : m_activeConsumerClusters.entrySet()) {
            DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();

            byte clusterId = entry.getKey();
            clusterInfo.setClusterId(clusterId);
            clusterInfo.setCreationId(entry.getValue().m_clusterCreationId);
            clusterInfo.setProtocolVersion(entry.getValue().m_clusterProtocolVersion);
            clusterInfo.setGlobalPartitionCount(entry.getValue().m_clusterPartitionCount);

            // A cluster missing from the connection cache is sent without recovery id or nodes.
            ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
            if (metadata != null) {
                assert entry.getValue().m_clusterCreationId == metadata.m_creationId;
                clusterInfo.setRecoveryId(metadata.m_recoveryId);
                if (metadata.m_nodeInfo != null) {
                    for (HostAndPort hostPort : metadata.m_nodeInfo) {
                        DRAgent.NodeInfo.Builder nodeInfo = DRAgent.NodeInfo.newBuilder();
                        nodeInfo.setHostname(hostPort.getHost());
                        nodeInfo.setDrport(hostPort.getPort());
                        clusterInfo.addNodeInfo(nodeInfo);
                    }
                }
            }
            if (drLog.isDebugEnabled()) {
                drLog.debug("Adding ClusterInfo for the following consumer cluster " + clusterInfo.getClusterId() + " with hosts: "
                        + clusterInfo.getNodeInfoList().stream().map(node -> (node.getHostname() + ":" + node.getDrport())).collect(Collectors.joining(", ")));
            }
            queryResponse.addClusterInfo(clusterInfo);
        }

        responseb.setQueryResponse(queryResponse);
    }

    /**
     * Host id to metadata string; refreshed from ZooKeeper by collectLocalNodeInfo.
     */
    private final Map<Integer, String> m_clusterMetadata = new HashMap<>();

    /**
     * Builds a query response for one consumer: this cluster's identity and nodes plus
     * per-partition progress. Known consumers get each reader's next DR id; others are told every
     * partition is synced at Long.MAX_VALUE.
     */
    void query(byte consumerClusterId, DRAgent.CtrlProtoResponse.Builder responseb) {
        if (drLog.isTraceEnabled()) {
            drLog.trace("Building query response...");
        }

        final DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
        final DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
        clusterInfo.setClusterId(m_producerClusterId);
        clusterInfo.setCreationId(GaldeVo.instance().getClusterCreateTime());

        collectLocalNodeInfo(clusterInfo);

        if(m_activeClusterStreamReaders.containsKey(consumerClusterId)) {
            // If the producer had already been connected before with this consumer cluster, use the current DR ID
            for (DRPartitionStreamReader reader : m_activeClusterStreamReaders.get(consumerClusterId).readers.values()) {
                DRAgent.PartitionInfo.Builder pinfob = DRAgent.PartitionInfo.newBuilder();
                pinfob.setPartitionId(reader.getSubscribeId().partitionId);
                // The next DR id is where the consumer resumes on this partition.
                pinfob.setNextUniqueId(reader.getNextDrId());
                pinfob.setIsSynced(true);
                clusterInfo.addPartitionInfo(pinfob);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Query Response status to CC" + consumerClusterId
                            + " for P" + reader.getSubscribeId().partitionId
                            + ". nextDrId is: " + DRLogSegmentId.getSentinelOrSeqNumFromDRId(reader.getNextDrId()));
                }
            }
        } else {
            // But if the client never connected, say that the producer is in sync and ready to stream fresh data
            m_configuredPartitions = GaldeVo.instance().getCartographer().getPartitionCount();
            // Lists every partition stream, dangling ones included.
            for (int partitionId : m_partitionStreams.keySet()) {
                DRAgent.PartitionInfo.Builder pinfob = DRAgent.PartitionInfo.newBuilder();
                pinfob.setPartitionId(partitionId);
                pinfob.setNextUniqueId(Long.MAX_VALUE);
                pinfob.setIsSynced(true);
                clusterInfo.addPartitionInfo(pinfob);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Query Response status to CC" + consumerClusterId + " for P" + partitionId +
                            " is SYNCED up to DrId " + Long.MAX_VALUE);
                }
            }
        }

        // For unknown consumers the count was just refreshed from the cartographer.
        clusterInfo.setGlobalPartitionCount(m_configuredPartitions);

        queryResponse.addClusterInfo(clusterInfo);
        // The consumer receives the hashinator configuration signature with the response.
        queryResponse.setHashinatorSignature(TheHashinator.getConfigurationSignature());

        responseb.setQueryResponse(queryResponse);
    }

    /**
     * Synchronized because it runs on the task thread, in run's finally block and in shutdown's
     * caller thread; the null checks make repeated calls do nothing.
     */
    private synchronized void closeNetwork() {
        if (m_connectionInterface != null) {
            m_connectionInterface.stopListeningForClientConnections();
            m_connectionInterface = null;
        }
        if (m_network != null) {
            try {
                m_network.shutdown();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            m_network = null;
        }
    }

    /**
     * Opens the start barrier so an unstarted loop can exit, queues a final task that sets
     * m_shutdown and closes snapshot state and all streams, waits for the thread to end, then
     * closes the network.
     */
    @Override
    public void shutdown() throws InterruptedException {
        m_startBarrier.countDown();
        // The loop sees m_shutdown only after this task, so tasks queued before it still run.
        m_taskQueue.offer(() -> {
            m_shutdown = true;
            try {
                // Clear snapshot artifacts and streams for sync data
                discardSyncSnapshot(false);
                if (m_snapshotGateway != null) {
                    m_snapshotGateway.shutdown();
                    m_snapshotGateway = null;
                }
                // Close all remaining partition buffer queues
                for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                    partitionStream.close();
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waits for run to finish, including its finally block.
        join();
        try {
            closeNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a DR id into its sequence number, or -1 when the id is empty or before sequence zero
     * for this cluster.
     */
    private long normalizeDrIdToSeqNo(long drId) {
        if (DRLogSegmentId.seqIsBeforeZero(drId, m_producerClusterId)
                || DRLogSegmentId.isEmptyDRId(drId)) {
            drId = -1L;
        }  else {
            drId = DRLogSegmentId.getSequenceNumberFromDRId(drId);
        }

        return drId;
    }

    /**
     * Metric recorders receive the same lists that go into m_statsRef.
     */
    private final DRProducerClusterMetricRecorder drProducerClusterRecorder;
    private final DRProducerNodeMetricRecorder drProducerNodeRecorder;
    private final DRProducerPartitionMetricRecorder drProducerPartitionRecorder;

    /**
     * Rebuilds cluster, node and partition stats and publishes them in one triad; a thread that is
     * not running publishes disabled node stats and empty lists instead.
     */
    private void updateStats() {

        // Before start or after exit, only the disabled node row is published.
        if (getState() == Thread.State.NEW || getState() == Thread.State.TERMINATED) {
            m_statsRef.set(new DRProducerStatsTriad(
                            Collections.emptyList(),
                            Collections.singletonList(DRProducerNodeStats.DISABLED_NODE_STATS),
                            Collections.emptyList())
            );
            drProducerClusterRecorder.setStats(Collections.emptyList());
            drProducerNodeRecorder.setStats(Collections.singletonList(DRProducerNodeStats.DISABLED_NODE_STATS));
            drProducerPartitionRecorder.setStats(Collections.emptyList());

        } else {

            // Built from live state on the task thread, which owns the maps being read.
            List<DRProducerClusterStats> drProducerClusterStatsList = getClusterDRStatsImpl();
            Collection<DRProducerNodeStats> drProducerNodeStatsCollection = getNodeDRStatsImpl().values();
            List<PartitionDRStats> drProducerPartitionStatsList = getPartStatsImpl();

            // Atomic swap, so stats sources reading from other threads see all three lists from
            // this refresh together.
            m_statsRef.set(new DRProducerStatsTriad(
                    drProducerClusterStatsList,
                    drProducerNodeStatsCollection,
                    drProducerPartitionStatsList
            ));

            drProducerClusterRecorder.setStats(drProducerClusterStatsList);
            drProducerNodeRecorder.setStats(drProducerNodeStatsCollection);
            drProducerPartitionRecorder.setStats(drProducerPartitionStatsList);
        }
        // Resets the tick timer for scheduleDRTickTask.
        m_tickStartTS = System.currentTimeMillis();
    }

    /**
     * One row per reader of every consumer cluster: snapshot rows report row progress, while log
     * rows report DR sequence numbers, queue gap, timestamps and round-trip times.
     */
    private List<PartitionDRStats> getPartStatsImpl() {
        List<PartitionDRStats> partitionStats = new ArrayList<PartitionDRStats>();

        // Snapshot and log readers report different columns.
        for (ClusterStreamReaders streamReaders : m_activeClusterStreamReaders.values()) {

            // synchronous snapshot streams
            if (streamReaders.isSyncingSnapshot) {

                for (DRPartitionStreamReader reader : streamReaders.readers.values()) {
                    long lastAcked = reader.getAcked();
                    long nextToSend = reader.getNextDrId();
                    // An unset next id becomes -1 before the gap is computed.
                    if (nextToSend == Long.MIN_VALUE) {
                        nextToSend = -1L;
                    }
                    // Gap is the count between the last acked and next to send, never negative;
                    // for example next 10 and acked 6 give 3.
                    long queueGap = Math.max(0, nextToSend - lastAcked - 1);

                    // Without a connection interface every reader reports DOWN.
                    String connStatus = (m_connectionInterface == null ? "DOWN" :
                            m_connectionInterface.getReaderConnectionStatus(reader));

                    partitionStats.add(
                            new PartitionDRStats((short) getDRClusterId(),
                                    (short) reader.getSubscribeId().clusterId,
                                    reader.getSubscribeId().partitionId,
                                    "SNAPSHOT_SYNC",
                                    reader.getTotalBytesInMem(),
                                    reader.getTotalBytes(),
                                    reader.getTotalBuffers(),
                                    lastAcked,
                                    ((StreamingDRPartitionStreamReader) reader).getLastQueuedRow(), //next row
                                    0L, // not tracking this yet
                                    0L, // not tracking this yet
                                    queueGap,
                                    reader.getMode().toString(),
                                    reader.isSynced(),
                                    connStatus,
                                    reader.isPermitsUsed() ? "BUFFERS" : "BYTES",
                                    reader.getConsumerBufferAvailable(),
                                    reader.getConsumerBufferBytesAvailable(),
                                    0L, 0L, 0L, 0L, // no round trip stats
                                    (byte) DRProducerProtocol.PROTOCOL_VERSION,
                                    (byte) DRProducerProtocol.PROTOCOL_VERSION   // no DR version info for snapshot streams as of now.
                            )
                    );
                }
            }

            // transactional streams
            else {
                for (DRPartitionStreamReader reader : streamReaders.readers.values()) {

                    // Each log reader's partition stream supplies the last queued DR id and
                    // timestamp.
                    DRPartitionStreamWriter writer = m_partitionStreams.get(reader.getSubscribeId().partitionId).getDRStreamWriter();
                    assert(writer != null);
                    long lastAckedBuffer = reader.getAcked();
                    // The raw ack is kept separately for the gap calculation below.
                    lastAckedBuffer = normalizeDrIdToSeqNo(lastAckedBuffer);
                    long lastAckReceived = reader.getAcked();
                    long nextToSend = reader.getNextDrId();
                    // Long.MAX_VALUE means nothing is pending, so the next id is taken as one past
                    // the last queued id.
                    if (nextToSend == Long.MAX_VALUE) {
                        nextToSend = writer.getLastQueuedDRId() + 1;
                    }
                    long queueGap;
                    // -1 means nothing has been acked yet; otherwise, for example, next sequence
                    // 25 and acked sequence 20 give a gap of 4.
                    if (lastAckedBuffer == -1L) {
                        // nothing's ACKed yet
                        queueGap = -1L;
                    } else {
                        // Both ends are sequence numbers, so the cluster part of the DR id does
                        // not affect the gap.
                        queueGap = Math.max(0, DRLogSegmentId.getSequenceNumberFromDRId(nextToSend) - normalizeDrIdToSeqNo(lastAckReceived) - 1);
                    }
                    long lastQueued = writer.getLastQueuedDRId();
                    // Same normalization as normalizeDrIdToSeqNo, applied to the last queued id.
                    if (DRLogSegmentId.seqIsBeforeZero(lastQueued, m_producerClusterId)
                            || DRLogSegmentId.isEmptyDRId(lastQueued)) {
                        lastQueued = -1L;
                    } else {
                        lastQueued = DRLogSegmentId.getSequenceNumberFromDRId(lastQueued);
                    }
                    int partitionId = reader.getSubscribeId().partitionId;
                    byte clusterId  = reader.getSubscribeId().clusterId;
                    // Log readers exist only on binary log streams, which also track round-trip
                    // time per consumer cluster.
                    DRBinaryLogPartitionStream drPartitionStream = (DRBinaryLogPartitionStream) m_partitionStreams.get(partitionId);
                    DRRoundTripTimeStats drRoundTripTimeStats = drPartitionStream.getDRRoundTripTimeStats(clusterId);
                    String connStatus = (m_connectionInterface == null ? "DOWN" :
                            m_connectionInterface.getReaderConnectionStatus(reader));

                    partitionStats.add(
                            new PartitionDRStats((short) getDRClusterId(),
                                    (short) clusterId,
                                    partitionId,
                                    "TRANSACTIONS",
                                    reader.getTotalBytesInMem(),
                                    Math.max(0, reader.getTotalBytes()),
                                    Math.max(0, reader.getTotalBuffers()),
                                    lastAckedBuffer,
                                    lastQueued,
                                    reader.getTimestampFromLastAckedUniqueId() * 1000L,
                                    writer.getTimestampFromLastQueuedUniqueId() * 1000L,
                                    queueGap,
                                    reader.getMode().toString(),
                                    reader.isSynced(),
                                    connStatus,
                                    reader.isPermitsUsed() ? "BUFFERS" : "BYTES",
                                    reader.getConsumerBufferAvailable(),
                                    reader.getConsumerBufferBytesAvailable(),
                                    drRoundTripTimeStats.getOneMinuteMaxMillis(),
                                    drRoundTripTimeStats.getOneMinuteAvgMillis(),
                                    drRoundTripTimeStats.getFiveMinuteMaxMillis(),
                                    drRoundTripTimeStats.getFiveMinuteAvgMillis(),
                                    (byte) drPartitionStream.getPartitionStreamStats().getWrittenProtocolVersion(),
                                    (byte) DRProducerProtocol.PROTOCOL_VERSION
                            )
                    );
                }
            }
        }

        return partitionStats;
    }

    /**
     * Node stats keyed by consumer cluster id from the cached triad; a thread not running returns
     * the single disabled entry under key -1.
     */
    @Override
    public Map<Byte, DRProducerNodeStats> getNodeDRStats() {
        if (getState() == Thread.State.NEW || getState() == Thread.State.TERMINATED) {
            return ImmutableMap.of(
                    (byte) -1,
                    DRProducerNodeStats.DISABLED_NODE_STATS
            );
        }

        // Reads the cached triad, so this does not block on the task thread.
        Collection<DRProducerNodeStats> nodeStats = m_statsRef.get().nodeStats;
        if (nodeStats != null && !nodeStats.isEmpty()) {
            // Keys are narrowed to byte to match cluster ids.
            return nodeStats.stream()
                    .collect(Collectors.toMap((s) -> (byte)s.consumerClusterId, (s) -> s));
        }

        return new HashMap<>();
    }

    /**
     * One node row per cluster with readers, or a single row with remote id -1 when there is none.
     */
    private Map<Byte, DRProducerNodeStats> getNodeDRStatsImpl() {
        Map<Byte, DRProducerNodeStats> stats = new HashMap<>();

        String snapshotSyncState = getSnapshotSyncState();

        // State is ACTIVE, PENDING, STOPPED or DISABLED as chosen by determineState.
        DRRoleStats.State replicationState = determineState(m_drListeningEnabled, isActive(),
                m_connectionInterface != null && m_connectionInterface.isListening());
        // Add replication stats for existing consumer cluster
        for (Map.Entry<Byte, ClusterStreamReaders> e : m_activeClusterStreamReaders.entrySet()) {
            Byte clusterID = e.getKey();
            ClusterStreamReaders readers = e.getValue();

            boolean isDoingSyncSnapshot = readers.isSyncingSnapshot;

            // Only snapshot readers add to the ack sum, each contributing its ack plus one; acks
            // of 4 and 9 give 15, while log readers leave it at 0.
            long ackSum = 0;
            if (isDoingSyncSnapshot) {
                for (DRPartitionStreamReader reader : readers.readers.values()) {
                    ackSum += reader.getAcked() + 1;
                }
            }

            ProducerDRState.ConversationInfo consumerInfo = m_activeConsumerClusters.get(clusterID);

            // Rows converted is reported only while this cluster's snapshot is running and a
            // gateway exists; otherwise Long.MIN_VALUE.
            stats.put(clusterID, new DRProducerNodeStats((short) getDRClusterId(),
                    (short) (clusterID),
                    replicationState,
                    snapshotSyncState,
                    (isDoingSyncSnapshot && m_snapshotGateway != null) ?
                            m_snapshotGateway.getRowsConverted(clusterID) : Long.MIN_VALUE,
                    ackSum,
                    m_taskQueue.size(),
                    consumerInfo != null ? consumerInfo.m_clusterCreationId : 0L));
        }

        // No consumer cluster
        if (stats.isEmpty()) {
            // Placeholder row so the node table is never empty.
            stats.put((byte) -1, new DRProducerNodeStats(
                    (short) getDRClusterId(),  // my drId
                    (short) -1,   // remote cluster
                    replicationState,
                    snapshotSyncState,
                    Long.MIN_VALUE,
                    0,
                    m_taskQueue.size(),
                    0L)); // consumer not available
        }

        return stats;
    }

    /**
     * One row per cluster with a recorded failure, including connected clusters without an active
     * conversation, which are reported as PENDING.
     */
    private List<DRProducerClusterStats> getClusterDRStatsImpl() {
        List<DRProducerClusterStats> stats = new ArrayList<>();
        DRRoleStats.State replicationState = determineState(m_drListeningEnabled, isActive(),
                m_connectionInterface != null && m_connectionInterface.isListening());

        // Add replication stats for existing consumer cluster
        for (Map.Entry<Byte, DRCtrlRespFailure> e : m_lastReportedFailure.entrySet()) {
            // Starts from the producer-wide state.
            DRRoleStats.State finalState = replicationState;

            if (!m_activeConsumerClusters.containsKey(e.getKey())) {
                // not an active conversation yet
                finalState = finalState.and(DRRoleStats.State.PENDING);
            }

            Byte remoteClusterId = e.getKey();

            // -1 until the cluster has an active conversation whose protocol version can be
            // reported.
            short supportedDRVersion = -1; // negotiation didn't finish yet.
            if (m_activeConsumerClusters.containsKey(remoteClusterId)) {
                supportedDRVersion = (short) m_activeConsumerClusters.get(remoteClusterId).m_clusterProtocolVersion;
            }

            stats.add(new DRProducerClusterStats(
                    (short) getDRClusterId(),
                    (short) (remoteClusterId),
                    finalState,
                    e.getValue().errorCode(),
                    supportedDRVersion));
        }

        return stats;
    }

    /**
     * Disabled wins over everything; when enabled, active wins over listening. For example
     * enabled, not active and listening give PENDING, while enabled and neither give STOPPED.
     */
    static DRRoleStats.State determineState(boolean enabled, boolean active, boolean listening) {
        if (enabled) {
            if (active ) {
                return DRRoleStats.State.ACTIVE;
            } else if (listening) {
                return DRRoleStats.State.PENDING;
            }
            else {
                return DRRoleStats.State.STOPPED;
            }
        }
        else {
            return DRRoleStats.State.DISABLED;
        }
    }

    /**
     * "NONE" when no gateway exists, otherwise the gateway's own state text.
     */
    private String getSnapshotSyncState() {
        if (m_snapshotGateway == null) {
            return "NONE";
        }
        return m_snapshotGateway.getSnapshotState();
    }

    /**
     * Wraps one serialized buffer so it is stored on the task thread; it holds one queue permit
     * from construction until the buffer is handed over or discarded.
     */
    private class InvocationBufferTask implements Runnable {
        final InvocationBuffer.InvocationBufferSerializer ds;
        boolean discarded = false;

        /**
         * Acquiring here blocks the site thread in offer once all permits are taken, until buffers
         * finish and release them.
         */
        InvocationBufferTask(InvocationBuffer.InvocationBufferSerializer ds) throws InterruptedException {
            this.ds = ds;
            m_queuePermit.acquire();
        }
        @Override
        public void run() {
            // A discarded task does nothing, so cancelling it during shutdown and then running it
            // is harmless.
            if (discarded) return;

            assert (ds != null);
            DRPartitionStream partitionStream = m_partitionStreams.get(ds.metadata().partitionId());
            assert (partitionStream != null);
            // A refused buffer is cancelled and its permit released here; an accepted one releases
            // its permit through the stream's callback.
            if (!partitionStream.add(ds)) {
                // Closed or disabled
                discard();
            }
        }
        /**
         * Runs at most once, so the permit is released once even when both the loop and shutdown
         * discard the task.
         */
        void discard() {
            if (discarded) return;
            discarded = true;
            ds.cancel();
            m_queuePermit.release();
        }
    }

    /**
     * Called by site threads to hand over a buffer; it may block on the permit. An interrupt while
     * waiting breaks all replication and returns false.
     */
    public boolean offer(InvocationBuffer.InvocationBufferSerializer ds) {
        try {
            m_taskQueue.offer(new InvocationBufferTask(ds));
            return true;
        } catch (InterruptedException e) {
            drLog.error("Unexpected interrupt", e);
            m_stateMachine.breakAllReplication();
            return false;
        }
    }

    /**
     * Queues any task on the producer thread without taking a permit.
     */
    public void offer(Runnable task) {
        m_taskQueue.offer(task);
    }

    /**
     * Partition with the lowest durable multi-partition unique id, or null when none has reported;
     * on equal values the first iterated entry stays.
     */
    private Map.Entry<Integer, Long> getOldestDurableMpUniqueId() {
        Map.Entry<Integer, Long> min = null;
        for (Map.Entry<Integer, Long> entry : m_perPartitionDurableMpUniqueIds.entrySet()) {
            // Strictly greater means equal values keep the earlier entry.
            if (min == null || min.getValue() > entry.getValue()) {
                min = entry;
            }
        }
        return min;
    }

    @Override
    public void notifyDecommissionPartitions(List<Integer> decommissionPartitions) {
        // Run on the task queue so that m_perPartitionDurableMpUniqueIds can be accessed w/o locks.
        m_taskQueue.offer(() -> {
            // Decommissioned partitions no longer count as local sites and their reports are
            // forgotten.
            m_sitesPerHost -= decommissionPartitions.size();
            m_perPartitionDurableMpUniqueIds.keySet().removeAll(decommissionPartitions);
            Map.Entry<Integer, Long> min = getOldestDurableMpUniqueId();
            // With no reports left, the tracker goes back to waiting for every site; otherwise the
            // new minimum becomes the blocking partition.
            if (min == null) {
                m_lastPartitionBlockingMpBuffers = -1;
                m_lastUniqueIdBlockingMpBuffers = -1L;
            } else {
                m_lastPartitionBlockingMpBuffers = min.getKey();
                m_lastUniqueIdBlockingMpBuffers = min.getValue();
            }
        });
    }

    /**
     * Records a site's command-logged unique ids on the task thread and forwards them to streams.
     * Multi-partition ids are passed as Long.MIN_VALUE until every site has reported; after that,
     * every stream is bounded by the lowest durable multi-partition id of all sites.
     */
    void setCommandLoggedUniqueId(final int partitionId, final long spUniqueId, final long mpUniqueId) {
        m_taskQueue.offer(() -> {
            DRPartitionStream drStream = m_partitionStreams.get(partitionId);
            assert (drStream != null);
            // A non-negative blocking partition means every site has reported at least once.
            if (m_lastPartitionBlockingMpBuffers >= 0) {
                m_perPartitionDurableMpUniqueIds.put(partitionId, mpUniqueId);
                // A report from a non-blocking partition, or one that does not raise the minimum,
                // only updates this stream, using the current bound.
                if (partitionId != m_lastPartitionBlockingMpBuffers || mpUniqueId <= m_lastUniqueIdBlockingMpBuffers) {
                    updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, m_lastUniqueIdBlockingMpBuffers);
                    return;
                }
                // The blocking partition moved forward, so the minimum is recomputed; for example
                // with P0 at 120 and P1 moving from 80 to 130, P0 becomes the blocking partition
                // at 120.
                Map.Entry<Integer, Long> min = getOldestDurableMpUniqueId();
                if (min == null) return;

                m_lastPartitionBlockingMpBuffers = min.getKey();
                // When the bound changes, every stream gets the new one; only the reporting stream
                // also gets its single-partition id, the others get Long.MIN_VALUE for it.
                if (m_lastUniqueIdBlockingMpBuffers != min.getValue()) {
                    m_lastUniqueIdBlockingMpBuffers = min.getValue();
                    for (DRPartitionStream drStream2 : m_partitionStreams.values()) {
                        updateCommandLoggedIdsFillBufferQueue(drStream2,
                                drStream == drStream2 ? spUniqueId : Long.MIN_VALUE,
                                m_lastUniqueIdBlockingMpBuffers);
                    }
                    return;
                }
                updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, m_lastUniqueIdBlockingMpBuffers);
            } else {
                // Still collecting: the multi-partition bound stays at Long.MIN_VALUE until every
                // site has reported.
                m_perPartitionDurableMpUniqueIds.put(partitionId, mpUniqueId);
                // For example with 2 sites, P0 reporting 100 leaves the map at size 1, and P1
                // reporting 80 completes it and sets the bound to 80 on P1.
                if (m_perPartitionDurableMpUniqueIds.size() != m_sitesPerHost) {
                    updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, Long.MIN_VALUE);
                    return;
                }
                // The first full set picks the blocking partition and sends the bound to every
                // stream.
                Map.Entry<Integer, Long> min = getOldestDurableMpUniqueId();
                if (min == null) return;
                m_lastUniqueIdBlockingMpBuffers = min.getValue();
                m_lastPartitionBlockingMpBuffers = min.getKey();
                for (DRPartitionStream drStream2 : m_partitionStreams.values()) {
                    updateCommandLoggedIdsFillBufferQueue(drStream2,
                            drStream == drStream2 ? spUniqueId : Long.MIN_VALUE,
                            m_lastUniqueIdBlockingMpBuffers);
                }
            }
        });
    }

    /**
     * Only binary log streams are advanced; empty and missing streams are skipped.
     */
    void advanceTruncationHandle(final int partitionId, final long truncationHandle) {
        DRPartitionStream drStream = m_partitionStreams.get(partitionId);
        if (drStream instanceof DRBinaryLogPartitionStream) {
            drStream.advanceTruncationHandle(truncationHandle);
        }
    }

    /**
     * Forwards the single-partition and multi-partition ids to the stream.
     */
    private void updateCommandLoggedIdsFillBufferQueue(DRPartitionStream drStream, long spUniqueId, long mpUniqueId) {
        drStream.updateLastCommandLoggedUniqueIds(spUniqueId, mpUniqueId);
    }

    @Override
    public boolean isActive() {
        return m_active;
    }

    /**
     * Plain volatile write readable from any thread.
     */
    @Override
    public void setActive(boolean active) {
        m_active = active;
    }

    /**
     * Counts down the latch once per non-dangling stream: empty or non-log streams count down at
     * once, log streams when their sync completes. On an IOException it breaks all replication and
     * drains the rest of the latch so the waiter is not left blocked.
     */
    private void offerSync(boolean nofsync,final CountDownLatch syncBarrier) {
        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            // Dangling streams are skipped and do not count down.
            if (m_danglingPartitionStreams.containsKey(partitionStream.getPartitionId())) {
                continue;
            }

            try {
                // Only binary log streams with queued data are synced to disk.
                if (partitionStream instanceof DRBinaryLogPartitionStream
                        && !partitionStream.getDRStreamWriter().isEmpty()) {
                    partitionStream.sync(nofsync, createBufferQueueSyncCallback(syncBarrier));
                } else {
                    syncBarrier.countDown();
                }
            } catch (IOException e) {
                drLog.error("Error syncing invocation buffer to disk", e);
                m_stateMachine.breakAllReplication();

                // Exit fast
                int barrierCount = (int)syncBarrier.getCount();
                // Counts down whatever remains so forceAllBuffersToDisk returns.
                for (int i = 0; i < barrierCount; i++) {
                    syncBarrier.countDown();
                }
                return;
            }
        }
    }

    /**
     * Syncs every local stream and waits for all to finish; nothing happens before the thread
     * starts, and a terminated producer throws.
     */
    @Override
    public void forceAllBuffersToDisk(boolean nofsync) {
        // Before start nothing has been written, so there is nothing to sync.
        if (getState() == Thread.State.NEW) return;
        if (getState() == Thread.State.TERMINATED) {
            throw new RuntimeException("DRProducer is terminated");
        }

        // One count per local site, which offerSync counts down once per non-dangling stream.
        final CountDownLatch syncBarrier = new CountDownLatch(m_sitesPerHost);
        offerSync(nofsync, syncBarrier);
        try {
            syncBarrier.await();
        } catch (InterruptedException e) {
            drLog.error("Error waiting all invocation buffer queue sync to disk");
            m_stateMachine.breakAllReplication();
        }
    }

    /**
     * Callback for one stream sync; failure also counts down, after breaking all replication, so
     * the waiter is released in both cases.
     */
    private FutureCallback<Void> createBufferQueueSyncCallback(final CountDownLatch syncBarrier) {
        return new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                syncBarrier.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                drLog.error("Error syncing invocation buffer queue to disk", t);
                m_stateMachine.breakAllReplication();
                syncBarrier.countDown();
            }
        };
    }

    @Override
    public byte getDRClusterId() {
        return m_producerClusterId;
    }

    /**
     * Copies the map on the caller's thread and stores it through the queue, so
     * completeInitialization can read it on the task thread.
     */
    @Override
    public void cacheSnapshotRestoreTruncationPoint(Map<Integer,Long> sequenceNumbers) {
        ImmutableMap<Integer,Long> tmpSeqNums = ImmutableMap.copyOf(sequenceNumbers);
        // Queued, so it takes effect before any task posted after this call.
        m_taskQueue.offer(() -> m_truncationPoints = tmpSeqNums);
    }

    /**
     * Same pattern for rejoin start sequence numbers, consumed by completeInitialization in REJOIN
     * mode.
     */
    @Override
    public void cacheRejoinStartDRSNs(Map<Integer,Long> sequenceNumbers) {
        ImmutableMap<Integer,Long> tmpSeqNums = ImmutableMap.copyOf(sequenceNumbers);
        m_taskQueue.offer(() -> m_rejoinStartDRSNs = tmpSeqNums);
    }

    /**
     * Applies a consumer's ack for one partition: it traces the ack, advances the reader, records
     * the consumer's buffer use and tells the consumer in responseb whether the partition's stream
     * has ended.
     */
    void ack(byte clusterId, int partitionId, long ackDRId, long averageRowLatencyNanos, int consumerBufferUsed, int consumerBufferBytesUsed, boolean flowcontrolEnabled, DRAgent.CtrlProtoResponse.Builder responseb) {
        VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        if (traceLog != null) {
            traceLog.add(() -> VoltTrace.endAsync("sendBinLog", DRUtils.binLogTraceID(
                    m_producerClusterId,
                    clusterId,
                    partitionId,
                    DRLogSegmentId.getSequenceNumberFromDRId(ackDRId)),
                    "producer", m_producerClusterId,
                    "consumer", clusterId,
                    "partition", partitionId,
                    "endDRID", DRLogSegmentId.getDebugStringFromDRId(ackDRId),
                    "avgRowLatency", averageRowLatencyNanos,
                    "consumerBuffer", consumerBufferBytesUsed));
        }

        // Static flag, so the warning is logged once per process for all clusters.
        if (!flowcontrolEnabled && !m_oldConsumerwarningPosted) {
            drLog.warn("Old version of consumer cluster is attached flow control will not be effective, " +
                    "consider updating the consumer cluster version. cluster id: " + clusterId);
            m_oldConsumerwarningPosted = true;
        }

        assert (m_activeClusterStreamReaders.containsKey(clusterId));
        Map<Integer, DRPartitionStreamReader> readers = m_activeClusterStreamReaders.get(clusterId).readers;
        DRPartitionStreamReader reader = readers.get(partitionId);
        // An ack for a partition without a reader is still answered, as end of stream.
        if (reader != null) {
            reader.ack(ackDRId);
            reader.setConsumerBufferLimits(consumerBufferUsed, consumerBufferBytesUsed);
        }

        DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
        // Dangling partitions that are fully acked are deleted inside checkEndOfStream.
        ackResponse.setIsEndOfStream(checkEndOfStream(reader, readers));
        responseb.setAckResponse(ackResponse);
    }

    /**
     * Sets the consumer's buffer limits for a partition's reader, counted in buffers or in bytes
     * as chosen by usePermits; an unknown partition is ignored.
     */
    void setConsumerBufferMax(byte clusterId, int partitionId, boolean usePermits, int consumerBufferMax, int consumerBufferBytesMax) {
        assert (m_activeClusterStreamReaders.containsKey(clusterId));
        Map<Integer, DRPartitionStreamReader> readers = m_activeClusterStreamReaders.get(clusterId).readers;
        DRPartitionStreamReader reader = readers.get(partitionId);
        if (reader != null) {
            reader.setConsumerBufferLimitsConfig(usePermits, consumerBufferMax, consumerBufferBytesMax);
        }
    }

    // Repositions the partition's reader to the given DR ID when a consumer subscribes
    void resetToDRId(byte clusterId, int partitionId, long drId, DRAgent.CtrlProtoResponse.Builder responseb) {
        // Records the subscribe as an instant trace event when tracing is on.
        VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        if (traceLog != null) {
            traceLog.add(() -> VoltTrace.instant("subscribe",
                "producer", m_producerClusterId,
                "consumer", clusterId,
                "partition", partitionId,
                "DRID", DRLogSegmentId.getDebugStringFromDRId(drId)));
        }
        // Only log readers may be reset; snapshot readers are moved by
        // switchActiveDRPartitionStreamReader.
        assert(m_activeClusterStreamReaders.containsKey(clusterId) && !m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot);
        // The maximum DR id for this cluster is ignored and no ack response is filled, unless the
        // cluster is shrinking.
        if (DRLogSegmentId.isMaxDrIdForCluster(drId, m_producerClusterId) && !isClusterShrinking()) {
            return;
        }

        Map<Integer, DRPartitionStreamReader> readers = m_activeClusterStreamReaders.get(clusterId).readers;
        DRPartitionStreamReader reader = readers.get(partitionId);
        if (reader != null) {
            reader.resetToDRId(drId, false);
        }
        DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
        // The response tells the consumer whether this partition has nothing more to send.
        ackResponse.setIsEndOfStream(checkEndOfStream(reader, readers));
        responseb.setAckResponse(ackResponse);
    }

    /**
     * True when an elastic coordinator exists and its current operation is named "Contracting"; a
     * state error is logged and counts as false.
     */
    private boolean isClusterShrinking() {
        ElasticCoordinator coordinator = ElasticOperationUtils.getElasticCoordinator();

        try {
            return coordinator == null ? false : coordinator.getOperationName().equals("Contracting");
        } catch (ElasticOperationStateException e) {
            drLog.warn("Unexpected error trying to get elastic operation", e);
            return false;
        }
    }


    /**
     * Resumes all stream readers.
     */
    @Override
    public void resumeAllReadersAsync() {
        // Runs on the task thread; every reader set must be a log reader set at that point.
        m_taskQueue.offer(() -> {
            for (ClusterStreamReaders clusterStreamReaders : m_activeClusterStreamReaders.values()) {
                assert (!clusterStreamReaders.isSyncingSnapshot);
                Map<Integer, DRPartitionStreamReader> readers = clusterStreamReaders.readers;
                for (DRPartitionStreamReader reader : readers.values()) {
                    reader.resume();
                }
            }
        });
    }

    /**
     * Pauses all stream readers.
     */
    @Override
    public void pauseAllReadersAsync() {
        // Same as resume, calling pause on every log reader.
        m_taskQueue.offer(() -> {
            for (ClusterStreamReaders clusterStreamReaders : m_activeClusterStreamReaders.values()) {
                assert (!clusterStreamReaders.isSyncingSnapshot);
                Map<Integer, DRPartitionStreamReader> readers = clusterStreamReaders.readers;
                for (DRPartitionStreamReader reader : readers.values()) {
                    reader.pause();
                }
            }
        });
    }

    /**
     * Decides whether a consumer's stream for a partition is finished, and cleans up a dangling
     * partition once its reader is drained. Only dangling partitions can end this way; local
     * partitions always return false.
     */
    private boolean checkEndOfStream(DRPartitionStreamReader reader, Map<Integer, DRPartitionStreamReader> readers) {
        // No reader means nothing will ever be sent for that partition.
        if (reader == null) return true;
        DRPartitionStreamReader.SubscribeId subscribeId = reader.getSubscribeId();
        // A cluster without readers, or still syncing a snapshot, is not finished.
        if (!m_activeClusterStreamReaders.containsKey(subscribeId.clusterId)
                || m_activeClusterStreamReaders.get(subscribeId.clusterId).isSyncingSnapshot) {
            return false;
        }
        // Dangling partitions hold only recovered data, so the stream ends once its reader has
        // nothing left.
        if (m_danglingPartitionStreams.containsKey(subscribeId.partitionId)) {
            DRPartitionStreamReader danglingReader = m_danglingPartitionStreams.get(subscribeId.partitionId)
                    .getDRStreamReader(subscribeId.clusterId);
            if (danglingReader != null) {
                assert (danglingReader == reader);
                try {
                    // Unsent data keeps the stream open.
                    if (!danglingReader.isEmpty()) {
                        return false;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                return false;
            }
            // The drained reader is deleted and removed from the cluster's reader map.
            danglingReader.delete();
            readers.remove(subscribeId.partitionId);
            // When no reader remains on the dangling stream, the stream is removed from both maps
            // and its files deleted.
            if (m_danglingPartitionStreams.get(subscribeId.partitionId).removeDRStreamReader(subscribeId.clusterId)) {
                m_partitionStreams.remove(subscribeId.partitionId);
                DRPartitionStream danglingStream = m_danglingPartitionStreams.remove(subscribeId.partitionId);
                try {
                    danglingStream.delete();
                } catch (IOException e) {
                    if (drLog.isDebugEnabled()) {
                        drLog.debug("Unexpected error closing empty stream", e);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Delegates to the buffer size tuner.
     */
    long getTargetRowCount(int partitionId) {
        return m_bufferSizeTuner.getTargetRowCount(partitionId);
    }

    /**
     * True when a cluster already has snapshot completions recorded; a negative id checks every
     * cluster.
     */
    private boolean receivedAnyNormalSubscribes(byte forClusterId) {
        if (forClusterId < 0) {
            for (Set<Integer> receivedPartitions : m_snapshotFinishes.values()) {
                if (!receivedPartitions.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        // The cluster must have a finish set, otherwise this throws NullPointerException.
        return !m_snapshotFinishes.get(forClusterId).isEmpty();
    }

    /**
     * Loops until the task thread hands back a wait task. A null result only follows
     * crashGlobalGaldeVo, and the caller then retries every 10 ms. The returned task runs on the
     * caller's thread, not on the task thread.
     */
    @Override
    public void blockOnSyncSnapshotGeneration(byte forClusterId) {
        // Each attempt runs a check on the task thread and waits for it to return a wait task.
        Runnable waitTask = null;
        while (waitTask == null) {
            FutureTask<Runnable> task = new FutureTask<>(() -> {
                // A producer that is shutting down gives an empty wait task.
                if (m_shutdown) {
                    return CoreUtils.EMPTY_RUNNABLE;
                }
                // Listening must be enabled; otherwise the cluster is crashed and the loop retries
                // until shutdown.
                if (!m_drListeningEnabled) {
                    GaldeVo.crashGlobalGaldeVo("DR listening must be enabled to start active-active", false, null);
                    return null;
                }
                // If any partition has already reported snapshot completion, the snapshot exists
                // and no wait is needed.
                if (receivedAnyNormalSubscribes(forClusterId)) {
                    if (drLog.isDebugEnabled()) {
                        drLog.debug("Already generated a snapshot for the remote cluster");
                    }
                    return CoreUtils.EMPTY_RUNNABLE;
                }
                // Built on the task thread but run on the caller's thread below.
                return getSnapshotGenWaitTaskMultiCluster(forClusterId);
            });
            // get blocks the caller until the task thread has run this check.
            m_taskQueue.offer(task);
            try {
                waitTask = task.get();
            } catch (Exception e) {
                drLog.warn("Error waiting to generate a snapshot for the remote cluster", e);
                waitTask = CoreUtils.EMPTY_RUNNABLE;
            }
            // Retries every 10 ms while the answer is null.
            if (waitTask == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
            }
        }
        waitTask.run();
    }

    // Enter from task queue thread
    private Runnable getSnapshotGenWaitTaskMultiCluster(byte forClusterId) {
        // Only waits when the current gateway is serving this cluster; otherwise returns an empty
        // task.
        if (m_snapshotGateway != null && m_snapshotGateway.getConsumerClusterId() == forClusterId) {
            // Keep a reference copy because m_snapshotGateway may be set to null asynchronously
            final SyncSnapshotGateway gateway = m_snapshotGateway;
            // Captured gateway is used even if m_snapshotGateway becomes null before this runs.
            return () -> {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Waiting to generate a snapshot to send to the remote cluster");
                }
                gateway.awaitSnapshotGeneration();
            };
        } else {
            return CoreUtils.EMPTY_RUNNABLE;
        }
    }

    // Only used in test
    public void breakAllReplicationForTest() {
        // Queues a full break through the state machine.
        m_taskQueue.offer(m_stateMachine::breakAllReplication);
    }

    /**
     * -1 when no snapshot gateway exists.
     */
    byte getSnapshotConsumerClusterId() {
        return m_snapshotGateway != null ? m_snapshotGateway.getConsumerClusterId() : (byte) -1;
    }

    // Only used in test
    public void detachClusterIdForTest(boolean detachCluster, byte clusterId) {
        // Queued because the connection interface is owned by the task thread.
        m_taskQueue.offer(() -> {
            m_connectionInterface.detachClusterIdForTest(detachCluster, clusterId);
        });
    }

    /**
     * Reads task-thread state, so isListening calls it through the queue.
     */
    private boolean isListeningInternal() {
        return m_connectionInterface != null && m_connectionInterface.isListening();
    }

    /**
     * Blocks the caller until the task thread answers; an interrupt or failure reports false.
     */
    public boolean isListening() {
        try {
            FutureTask<Boolean> task = new FutureTask<>(this::isListeningInternal);
            m_taskQueue.offer(task);
            return task.get();
        } catch (InterruptedException | ExecutionException ignored) {
            return false;
        }
    }

    @Override
    public void dropLocal() {
        // The active map is cleared; deactivateDRProducer then logs the graceful drop and clears
        // the flag.
        m_taskQueue.offer(()-> {
            m_dropLocal = true;
            // Clear all active conversations when dropping the local cluster
            m_activeConsumerClusters.clear();
        });
    }

    /**
     * Update partition count for a finished elastic operation.
     * @param newPartitionCnt
     */
    @Override
    public void elasticChangeUpdatesPartitionCount(int newPartitionCnt) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Elastic change updating producer partititon count to "+newPartitionCnt);
        }
        // Applied on the task thread; query and meshQuery report the new count.
        m_taskQueue.offer(() -> m_configuredPartitions = newPartitionCnt);
    }

    /**
     * Records the last failure reported for a consumer cluster; it is reported in the cluster stats.
     * @param consumerClusterId
     * @param failure
     */
    public void updateLastFailure(byte consumerClusterId, DRCtrlRespFailure failure) {
        // Not queued: callers on the task thread use it, and each cluster keeps only its latest
        // failure.
        m_lastReportedFailure.put(consumerClusterId, failure);
    }

    @Override
    public int getSupportedDRVersion(byte key) {
        // -1 for clusters without an active conversation.
        ProducerDRState.ConversationInfo conversation = m_activeConsumerClusters.get(key);
        return conversation == null ? -1 : conversation.m_clusterProtocolVersion;
    }

    /**
     * Notifies the recorders for each cluster before clearing the cache.
     */
    private void removeAllConnectedConsumerClusters() {
        for (Byte remoteClusterId : m_connectedConsumerClusters.keySet()) {
            onConsumerClusterRemoval(remoteClusterId);
        }
        m_connectedConsumerClusters.clear();
    }

    /**
     * Recorders are notified even if the cluster was never in the cache.
     */
    private void removeConnectedConsumerCluster(byte clusterId) {
        onConsumerClusterRemoval(clusterId);
        m_connectedConsumerClusters.remove(clusterId);
    }

    /**
     * Tells the cluster, node and partition metric recorders that a consumer cluster is gone.
     */
    private void onConsumerClusterRemoval(byte remoteClusterId) {
        drProducerClusterRecorder.onConsumerClusterRemoval(remoteClusterId);
        drProducerNodeRecorder.onConsumerClusterRemoval(remoteClusterId);
        drProducerPartitionRecorder.onConsumerClusterRemoval(remoteClusterId);
    }
}
