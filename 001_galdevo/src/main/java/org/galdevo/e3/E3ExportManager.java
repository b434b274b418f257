/*
 * Runs this node's advanced-mode export. It builds one data source per stream or opaque-topic
 * partition, first from overflow and topic directories on disk and then from the catalog, and
 * keeps them in a concurrent map keyed by topic-partition. It hands those sources to named targets
 * built from the connector configuration. Calls must come in order: the constructor parses
 * connector config, initialize recovers and creates sources and targets, startListeners binds
 * partition-leader callbacks, and startPolling opens the shared durable cursor, restores recovered
 * sequence numbers and starts the targets and topic polling. Catalog updates stop polling,
 * reconcile sources, targets and cursor blocks, then restart polling. A one-permit semaphore is
 * held while any source is closing, so waitOnClosingSources can delay catalog updates until those
 * asynchronous closes finish.
 */
package org.galdevo.e3;

import com.google.common.base.Functions;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableMultimap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.primitives.Longs;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ExportStatsBase;
import org.galdevo.ExportStatsRow;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.TTLManager;
import org.galdevo.TableType;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;
import org.galdevo.catalog.Topic;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.compiler.deploymentfile.ExportType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.topics.TopicUtils;
import org.galdevo.e3.topics.TopicsGateway;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.Generation;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.DurableCursor;
import org.galdevo.utils.PbdSegmentName;

/**
 * Most state changes are synchronized on the manager instance, while waits on data-source futures
 * happen outside that lock so that closes and syncs can run in parallel.
 */
public class E3ExportManager implements ExportManagerInterface {
    public static final String CONFIG_CHECK_ONLY = "__galdevo_config_check_only__";

    @Override
    public ExportMode getExportMode() {
        return ExportMode.ADVANCED;
    }

    /**
     * Looks up the globally registered export manager rather than using this instance, and returns
     * null when that manager is not of this class; releaseResources relies on this lookup
     * returning the messenger of the registered instance.
     */
    public static E3Messenger getMessenger() {
        E3Messenger msg = null;
        ExportManagerInterface em = GaldeVo.getExportManager();
        if (em instanceof E3ExportManager) {
            E3ExportManager e3em = (E3ExportManager)em;
            msg = e3em.m_messenger;
        }

        return msg;
    }


    private final static VoltLogger exportLog = new VoltLogger("EXPORT");

    public static final byte RELEASE_BUFFER = 1;

    /**
     * Time interval between updates to the export cursor file.
     */
    public static final int EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND = 1000;

    /**
     * Name of the durable cursor.
     */
    public static final String EXPORT_CURSOR_FILE_PREFIX = "export_cursor";

    /**
     * Site id for non-local e3 export sources. Map can't contain null values.
     */
    private static final int NON_LOCAL_SITEID = 16384;

    /**
     * Created only by the public constructor; the package-private test constructor leaves it null,
     * and getExportStats returns whatever is stored.
     */
    private ExportStatsBase m_exportStats;
    private final int m_hostId;
    /**
     * Maps each connector's type name, as written in the catalog, to its properties and the names
     * of the streams it exports. updateConfig builds a new map and swaps it in whole, and the
     * field is volatile so other threads see the finished map.
     */
    private volatile Map<String, Pair<Properties, Set<String>>> m_config = new HashMap<>();
    /**
     * Counts table-to-connector pairings, not distinct streams: one stream exported by two
     * connectors adds 2.
     */
    private int m_exportTablesCount = 0;
    private int m_connCount = 0;
    /**
     * Set to true only by startPolling(CatalogContext). It decides whether setTopics,
     * updateCatalog and releaseResources restart polling, and it is handed to each source in
     * setReadyForPolling.
     */
    private boolean m_startPolling = false;
    /**
     * Bound in startListeners; its repair and migration callbacks drive partition leadership.
     */
    private SimpleClientResponseAdapter m_migratePartitionAdapter;
    /**
     * Null until startListeners runs, so invokeMigrateRowsDelete must not be called before that.
     */
    private ClientInterface m_ci;

    /**
     * Keyed by (name, partition). It holds local sources and also non-local ones recovered from
     * disk. It is concurrent because pushBuffer, getSource and handleGapFillMessage read it
     * without the manager lock.
     */
    private final Map<E3TopicPartition, E3ExportDataSource> m_dataSources = new ConcurrentHashMap<>();
    /**
     * Keyed by upper-cased target name; createTargets and processExportControl both upper-case
     * before lookup.
     */
    private final Map<String, E3Target> m_targets = new ConcurrentHashMap<>();
    /**
     * Holds the last offset handed out per opaque topic partition. It is seeded lazily from the
     * source's tuple count and cleared when the source is removed, so a recreated topic seeds
     * again.
     */
    private final Map<E3TopicPartition, Long> m_opaqueTupleCounts = new ConcurrentHashMap<>();
    /**
     * Topic-partitions whose close is in progress. It is guarded by the manager lock, and while it
     * is non-empty the single catalog-update permit is held.
     */
    private final Set<E3TopicPartition> m_dataSourcesClosing = new HashSet<>();
    /**
     * Upper-cased names of dropped topics whose directories still have to be deleted once all
     * closing sources finish.
     */
    private final Set<String> m_droppedTopics = new HashSet<>();

    /**
     * A single permit: onClosingSource takes it when the first source starts closing and
     * onClosedSource returns it when the last one finishes.
     */
    private final Semaphore m_allowCatalogUpdate = new Semaphore(1);
    /**
     * Upper bound, in seconds, that waitOnClosingSources waits for the permit.
     */
    private final long UPDATE_CORE_TIMEOUT_SECONDS = 10L;

    /**
     * Null if not enabled
     */
    private volatile E3TopicsManager m_topics = null;

    /**
     * Root of the stream data, laid out as root/UPPERCASE_NAME/partition; set in initialize.
     */
    private File m_overFlowDirectory;
    /**
     * Root of the topic data, with the same layout as the overflow directory.
     */
    private File m_topicsDataDirectory;

    //
    // E3 message router
    //
    private final E3Messenger m_messenger;

    //
    // Partitions this host is the leader of
    //
    private final Set<Integer> m_leaderOfPartitions = new HashSet<>();

    /**
     * Topics gateway.
     */
    private final TopicsGateway m_topicsGateway;

    /**
     * Shared export durable cursor.
     */
    private volatile DurableCursor m_currentCursor;

    /**
     * Recovered durable cursor.
     */
    private volatile DurableCursor m_initialCursor;
    /**
     * Ensures checkAndRecoverBestCursor loads the on-disk cursor at most once per manager, even
     * when the first attempt finds nothing or fails.
     */
    private final AtomicBoolean m_cursorRecovered = new AtomicBoolean();

    /**
     * Used by tests to set hostId and a messenger.
     *
     * @param msg test messenger
     */
    E3ExportManager(E3Messenger msg) {
        m_hostId = 0;
        m_messenger = msg;
        // No topics gateway is created here, so startListeners, initialize, startPolling,
        // updateCatalog and shutdown, which all call the gateway, need the public constructor.
        m_topicsGateway = null;
    }

    /**
     * Installs the executor factory, messenger, stats and topics gateway, then parses connector
     * config only when at least one enabled connector exists. Otherwise the config map stays empty
     * and the counts stay zero until initialize or updateCatalog parses the catalog again.
     */
    public E3ExportManager(int myHostId, GaldeVo.Configuration configuration, CatalogContext catalogContext, HostMessenger messenger)
            throws SetupException {
        exportLog.info("Export starting in ADVANCED mode");

        m_hostId = myHostId;
        GaldeVo.setE3ExecutorFactoryInstance(new E3ExecutorFactory());
        // Incoming gap-fill messages are routed to handleGapFillMessage, which looks the stream up
        // in m_dataSources.
        m_messenger = new E3Messenger(messenger, this::handleGapFillMessage);
        m_exportStats = new ExportStatsBase();

        // topics gateway
        m_topicsGateway = TopicsGateway.create(configuration, messenger);

        //Trace that we are running e3 export manager.
        if(exportLog.isDebugEnabled()) {
            exportLog.debug("Running " + getClass().getName());
        }

        // Boolean.getBoolean reads a JVM system property; here the result is only logged.
        boolean compress = !Boolean.getBoolean("EXPORT_DISABLE_COMPRESSION");
        exportLog.info("Export has compression " + (compress ? "enabled" : "disabled") + " in " + GaldeVo.instance().getExportOverflowPath());

        exportLog.info("Default thread pool size: " + calculateLatestDefaultThreadPoolSize());
        ConsumerProxy.logDefaults();

        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);

        // There is no connectors or connectors are disabled, we will not process anything.
        if (!CatalogUtil.hasEnabledConnectors(connectors)) {
            exportLog.info("System is not using any export functionality or connectors configured are disabled.");
            // Returning early skips updateConfig, but initialize later parses the connectors
            // unconditionally.
            return;
        }

        updateConfig(connectors);

        exportLog.info(String.format("Export is enabled and can overflow to %s.",
                GaldeVo.instance().getExportOverflowPath()));
    }

    @Override
    public void startListeners(ClientInterface cif) {
        // Keeps the client interface for invokeMigrateRowsDelete and starts the gateway's
        // listeners with this host id.
        m_ci = cif;
        m_topicsGateway.startListeners(cif, m_hostId);

        // reserved connection id for the export manager's internal adapter
        m_migratePartitionAdapter = new SimpleClientResponseAdapter(
                -9223372036854775803L,
                getClass().getSimpleName());

        // Repair completion and leader migration are handled the same way: both report which
        // initiator now leads a partition.
        cif.bindAdapter(m_migratePartitionAdapter, new ClientInterfaceRepairCallback() {
            @Override
            public void repairCompleted(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            @Override
            public void leaderMigrated(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            private void handlePartitionLeader(int partitionId, long initiatorHSId) {
                // Events for the multi-partition initiator are ignored, so only ordinary partition
                // ids enter the leader set.
                if (partitionId == MpInitiator.MP_INIT_PID) {
                    return;
                }
                // This host gains leadership only when the new initiator's HSId maps to this host;
                // otherwise the partition is treated as lost here.
                onPartitionLeaderMigrated(isLocalHost(initiatorHSId), partitionId);
            }

            private boolean isLocalHost(long hsId) {
                return CoreUtils.getHostIdFromHSId(hsId) == m_hostId;
            }
        });
    }

    @Override
    public synchronized void clearOverflowData() throws SetupException {
        File overflowDir = GaldeVo.instance().getExportOverflowPath();
        try {
            exportLog.info(String.format("Cleaning out contents of export overflow directory %s for create with force", overflowDir));
            FileUtils.cleanDirectory(overflowDir);
        } catch (IOException e) {
            String msg = String.format("Error cleaning out export overflow directory %s: %s", overflowDir, e.getMessage());
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(msg, e);
            }
            throw new SetupException(msg);
        }
    }

    /**
     * Set the topics manager if it hasn't been set yet.
     * Updates its catalog and enables topic polling if polling has already started.
     * @param topics topic runtime manager
     */
    public synchronized void setTopics(E3TopicsManager topics) {
        assert m_topics == null || m_topics == topics : "only one topics manager instance can exist";
        // A second call, whether with the same instance or after the assertion is disabled, leaves
        // the first manager in place.
        if (m_topics != null) {
            return;
        }

        m_topics = topics;
        // If polling already started, startPollingTargets ran before this manager existed. It is
        // therefore brought up to date with the catalog and a snapshot of the current sources, and
        // enabled here.
        if (m_startPolling) {
            m_topics.updateCatalog(GaldeVo.instance().getCatalogContext(),
                    ImmutableMap.copyOf(m_dataSources));
            m_topics.enablePolling();
        }
    }

    /**
     * Returns null when no source exists for the topic-partition.
     */
    public E3ExportDataSource getSource(E3TopicPartition topic) {
        return m_dataSources.get(topic);
    }

    /**
     * Opens the shared durable cursor, recovers the cursors of the data sources
     * and starts polling data sources and targets.
     */
    @Override
    public synchronized void startPolling(CatalogContext catalogContext) {
        // No recovered cursor means either that checkAndRecoverBestCursor never ran, found
        // nothing, or deleted a stale cursor; the cursor then starts fresh at sequence 0.
        boolean isNew = m_initialCursor == null;
        // A recovered cursor's sequence is carried forward so the new cursor files continue its
        // numbering.
        int currentSequence = isNew ? 0 : m_initialCursor.getCurrentSequence();
        // It is possible that the durable cursor has more partitions on disk than the new topology be partitionIds are added to the expecting
        // durable partition list so the initial cursor can merge the recovered cursors together and commit them during initialization.
        // This makes sure the durable cursor will swallow all the recovered cursors and commit them.
        TreeSet<Integer> partitionIds = new TreeSet<Integer>(GaldeVo.instance().getCartographer().getPartitionIdsForLocalhost());
        if (!isNew) {
            partitionIds.addAll(m_initialCursor.getPartitionIds());
        }

        // Guava encodes the catalog generation as 8 big-endian bytes, so generation 5 becomes
        // seven zero bytes followed by 5. checkAndRecoverBestCursor decodes it again with
        // Longs.fromByteArray to compare against the snapshot generation.
        byte [] newGenerationId = Longs.toByteArray(catalogContext.m_genId);

        // Initialize the shared durable cursor
        try {
            m_currentCursor = new DurableCursor(EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND,
                    new File(GaldeVo.instance().getExportCursorPath()),
                    EXPORT_CURSOR_FILE_PREFIX, 10,
                    partitionIds, newGenerationId, currentSequence, isNew);
            exportLog.infoFmt("Opened durable cursor %s (new: %b), generation: %d", EXPORT_CURSOR_FILE_PREFIX, isNew, catalogContext.m_genId);
        } catch(IOException e) {
            // Failing to open the cursor file stops this node, since every source needs the shared
            // cursor below.
            GaldeVo.crashLocalGaldeVo("Failed to create the Durable Cursor file "
                    + GaldeVo.instance().getExportCursorPath(), false, e);
        }

        Set<String> tables = new HashSet<>();
        for(Map.Entry<E3TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
            E3TopicPartition t = e.getKey();
            // Sources exist per partition, but the cursor block is per stream name, so each name
            // is added once; three partitions of ORDERS add one ORDERS block.
            if (!tables.contains(t.topic())) {
                tables.add(t.topic());
                m_currentCursor.addCursorBlock(t.topic(), newGenerationId);
            }

            if(!isNew) {
                long seqNo = m_initialCursor.getCursor(t.topic(), t.partition());
                // Only positive recovered values are applied. A source whose recovered value is 0,
                // for example a partition with no record, keeps the fresh cursor's value and gets
                // no recovered sequence.
                if (seqNo > 0) {
                    int cursorSlot = m_currentCursor.slotForBlockId(t.partition(), t.topic());
                    m_currentCursor.updateCursor(cursorSlot, seqNo);
                    // The source receives the same sequence that was written into its cursor slot,
                    // so both agree when polling starts.
                    e.getValue().setRecoveredSeqNo(seqNo);
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Recovering durable cursor for: " + t + " = " + seqNo);
                    }
                }
            }
        }
        // Commit the recovered cursors after all blocks were added to the shared cursor.
        shutdownInitialCursor();

        // The periodic writer starts only after every block has been added and every recovered
        // slot filled.
        m_currentCursor.startupScheduledWriter();

        // Set before startPolling() so that setReadyForPolling passes true to each source.
        m_startPolling = true;
        // Sources are assigned and readied before the gateway starts below.
        startPolling();

        // Start the topics gateway
        m_topicsGateway.start(catalogContext);
    }

    /**
     * Leader has been promoted.
     */
    @Override
    public void acceptPromotion()
    {
        // Does nothing when topics are not enabled.
        if (m_topics != null) {
            m_topics.notifyPromoted();
        }
    }

    // start polling on targets and coordinators
    private void startPolling() {
        // assign the data sources to the targets
        try {
            // Each target picks its own sources from the full map; this must happen before sources
            // are readied and targets started.
            for (E3Target target : m_targets.values()) {
                target.assignDataSources(m_dataSources);
            }
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Unexpected error assigning data sources to targets", true, e);
        }

        // prepare the data sources for polling
        setReadyForPolling();

        // set the current partition leaders
        setPartitionLeaders();

        // start the targets
        startPollingTargets();
    }

    // set ready for polling for enabled datasources
    private void setReadyForPolling() {
        // Every source gets the shared cursor, including non-local sources recovered from disk.
        for (E3ExportDataSource source : m_dataSources.values()) {
            source.setReadyForPolling(m_startPolling, m_currentCursor);
        }
    }

    // start polling on targets
    private void startPollingTargets() {
        // With no targets, only the topics manager, if any, is enabled below.
        if (m_targets.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No targets to poll");
            }
        }

        exportLog.info("Start polling " + m_targets.size() + " targets.");
        for (E3Target target : m_targets.values()) {
            target.startPolling();
        }

        // start polling the topics
        if (m_topics != null) {
            m_topics.enablePolling();
        }
    }

    // stop polling on targets and datasources if there ever is one
    private void stopPolling()  {
        // Suspend topics before the targets, so that the BlockingQueue doesn't fill up and block.
        CountDownLatch subsLatch = m_topics != null ? m_topics.disablePolling() : null;

        if (m_targets.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No targets to stop");
            }
        }
        else {
            exportLog.info("Stop polling " + m_targets.size() + " targets ...");
        }

        // One count per target: each target receives the latch, and the wait below ends when all
        // of them have counted down.
        CountDownLatch latch = new CountDownLatch(m_targets.size());
        for (E3Target target : m_targets.values()) {
            target.stopPolling(latch);
        }

        try {
            // Waits in one-minute rounds with no overall limit. After each round that does not
            // finish, it logs targets that still have outstanding work and calls checkProxyPolling
            // on them.
            while (!latch.await(1, TimeUnit.MINUTES)) {
                for (E3Target target : m_targets.values()) {
                    if (target.getOutstanding() > 0) {
                        exportLog.warn("Waiting for export target to stop: " + target);
                        target.checkProxyPolling();
                    }
                }
            }
            exportLog.info("Stopped " + m_targets.size() + " targets.");
        }
        catch (InterruptedException e) {
            exportLog.error("Interrupted trying to stop " + m_targets.size() + " targets.");
        }
        catch (Exception e) {
            exportLog.error("Error trying to stop " + m_targets.size() + " targets", e);
        }

        if (subsLatch != null) {
            try {
                // Waits without a timeout.
                subsLatch.await();
            }
            catch (InterruptedException e) {
                exportLog.error("Interrupted trying to stop subscribers.");
            }
            catch (Exception e) {
                exportLog.error("Error trying to stop subscribers ", e);
            }
        }
    }

    /**
     * Convenience method to process entire export configuration from catalog.
     * Stores a map of target name to the target's properties and stream names,
     * and the connector and table counts.
     */
    private void updateConfig(CatalogMap<Connector> connectors) {
        // Builds the complete config and counts in local variables and publishes them only at the
        // end, so readers never see a half-built map.
        Map<String, Pair<Properties, Set<String>>> config = new HashMap<>();
        int connCount = 0;
        int tableCount = 0;

        for (Connector conn : connectors) {
            connCount++;
            Properties properties = new Properties();
            Set<String> tables = new HashSet<>();
            // Keys use the connector type name as given; createTargets upper-cases it when
            // creating targets.
            String targetName = conn.getTypeName();
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Update config for target " + targetName);
            }
            for (ConnectorTableInfo ti : conn.getTableinfo()) {
                // Each table-info adds to the table count even when the same stream already
                // appears under another connector.
                tables.add(ti.getTable().getTypeName());
                tableCount++;
            }

            if (conn.getConfig() != null) {
                Iterator<ConnectorProperty> connPropIt = conn.getConfig().iterator();
                while (connPropIt.hasNext()) {
                    ConnectorProperty prop = connPropIt.next();
                    properties.put(prop.getName(), prop.getValue().trim());
                    // The net result is that a property whose name contains "password", in any
                    // case, keeps its raw value, while every other value is trimmed.
                    if (!prop.getName().toLowerCase().contains("password")) {
                        properties.put(prop.getName(), prop.getValue().trim());
                    }
                    else {
                        properties.put(prop.getName(), prop.getValue());
                    }
                }
            }
            Pair<Properties, Set<String>> connConfig = new Pair<Properties, Set<String>>(properties, tables);
            config.put(targetName, connConfig);
        }

        m_connCount = connCount;
        m_exportTablesCount = tableCount;
        m_config = config;
    }

    @Override
    public synchronized int getExportTablesCount() {
        return m_exportTablesCount;
    }

    @Override
    public synchronized int getConnCount() {
        return m_connCount;
    }

    @Override
    public synchronized void initialize(
            CatalogContext catalogContext,
            Map<Integer, Integer> localPartitionsToSites,
            boolean isRejoin
    ) {
        // The order matters: directories, then the gateway, then config, then disk recovery, then
        // catalog sources, then thread pools and targets. Any failure is logged and rethrown as a
        // RuntimeException.
        try {
            // get the export overflow and data paths
            m_overFlowDirectory = GaldeVo.instance().getExportOverflowPath();
            // canWrite is false for a missing directory, so mkdirs is tried; an existing but
            // unwritable directory also reaches mkdirs, which returns false and raises the
            // IOException.
            if (!m_overFlowDirectory.canWrite() && !m_overFlowDirectory.mkdirs()) {
                throw new IOException("Could not create " + m_overFlowDirectory);
            }

            // create durable data dir for topics
            m_topicsDataDirectory = GaldeVo.instance().getTopicsDataPath();
            if (!m_topicsDataDirectory.canWrite() && !m_topicsDataDirectory.mkdirs()) {
                throw new IOException("Could not create " + m_topicsDataDirectory);
            }

            // initialize the topics gateway
            m_topicsGateway.initialize();

            CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
            CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Initialize on generation " + catalogContext.m_genId + ", for " + connectors.size() + " connectors.");
                CatalogUtil.dumpConnectors(exportLog, connectors);
            }

            updateConfig(connectors);
            // Disk recovery runs first so that sources rebuilt from existing directories are
            // already in the map. The catalog pass then updates them instead of creating new ones.
            initializeDataSourcesFromDisk(catalogContext, localPartitionsToSites, catalogContext.m_genId);
            initializeDataSourcesFromCatalog(catalogContext, connectors, m_hostId, localPartitionsToSites);
            // The registry default must be set before createTargets builds targets that may use
            // the default pool.
            E3ThreadPoolRegistry.instance().setDefaultThreadPoolSize(calculateLatestDefaultThreadPoolSize());
            // Targets are created from the config map just parsed.
            createTargets(connectors, threadPools, m_config);
        }
        catch (Exception e) {
            exportLog.error("Initialize failed with:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Inform the Export framework that the export generation has been updated. The new generation
     * contains the newly updated catalog.
     *
     */
    @Override
    public synchronized void updateCatalog(
            CatalogContext catalogContext,
            boolean requireCatalogDiffCmdsApplyToEE,
            boolean requiresNewE3ExportGeneration,
            Map<Integer, Integer> localPartitionsToSites
    ) {
        // create the new data sources and targets, keeping track
        // of the table names
        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("UpdateCatalog: generation " + catalogContext.m_genId + ", requiresNewGeneration: " + requiresNewE3ExportGeneration + ", for " + connectors.size() + " connectors.");
            CatalogUtil.dumpConnectors(exportLog, connectors);
        }

        updateConfig(connectors);

        try {
            // Targets are not rebuilt on this path, even though m_config was just replaced.
            if (!requiresNewE3ExportGeneration) {
                // just update the generation id
                exportLog.info("No stream related changes in update catalog.");
                for (E3ExportDataSource source : m_dataSources.values()) {
                    source.updateGenerationId(catalogContext.m_genId);
                }
                if (m_topics != null) {
                    m_topics.updateCatalog(catalogContext);
                }
            }
            else {
                // Polling must be stopped before sources and targets are removed or reassigned.
                stopPolling();

                // Captures the existing names before the catalog pass adds new sources; the cursor
                // step below uses them to tell new streams apart.
                Set<String> oldStreams = m_dataSources.values().stream()
                        .map(E3ExportDataSource::getTableName)
                        .collect(Collectors.toSet());
                // Creates sources for new streams and topics on local partitions, updates existing
                // ones, and returns every name that now has a source.
                Set<String> curStreams = initializeDataSourcesFromCatalog(catalogContext, connectors, m_hostId,
                        localPartitionsToSites);
                // Sources whose name is not in the current set are taken out of the map here but
                // closed only after targets are reassigned.
                Multimap<String, E3ExportDataSource> removed = removeDataSources(curStreams);
                if (exportLog.isDebugEnabled() && !removed.isEmpty()) {
                    exportLog.debug("Removed data sources for streams:" + removed.keySet());
                }

                // Drops partitions other than 0 of opaque topics that are now single-partition.
                Multimap<String, E3ExportDataSource> removedOpaque = removeStaleOpaqueTopicDataSources(catalogContext);

                Set<String> oldTargets = new HashSet<>();
                oldTargets.addAll(m_targets.keySet());
                // Creates new targets and updates existing ones. Any old name missing from the
                // returned set is dropped next, for example old {A,B} with current {B,C} drops A.
                Set<String> curTargets = createTargets(connectors, threadPools, m_config);
                oldTargets.removeAll(curTargets);
                dropTargets(oldTargets);

                for (E3Target target : m_targets.values()) {
                    // Reassigning after removals and target changes means no target keeps a
                    // removed source.
                    target.assignDataSources(m_dataSources);
                }

                if (m_topics != null) {
                    m_topics.updateCatalog(catalogContext, ImmutableMap.copyOf(m_dataSources));
                }

                // Removed streams and topics mark their topic directories for purging; stale
                // single-partition leftovers do not, because their topic still exists.
                dropDataSources(removed.values(), true);
                dropDataSources(removedOpaque.values(), false);

                // Null when polling has not started yet; startPolling then creates blocks for
                // whatever sources exist at that time.
                if (m_currentCursor != null) {
                    byte [] newGenerationId = Longs.toByteArray(catalogContext.m_genId);
                    for (String streamToRemove : removed.keySet()) {
                        m_currentCursor.removeCursorBlock(streamToRemove, newGenerationId);
                    }

                    for (String stream : curStreams) {
                        // A name that had no source before the update is new, so its block is
                        // added and its local partitions are reset to sequence 0.
                        if (!oldStreams.contains(stream)) {
                            m_currentCursor.addCursorBlock(stream, newGenerationId);
                            resetCursors(stream, localPartitionsToSites.keySet());
                        }
                    }
                }

                // Polling restarts only if it had been started before this update.
                if (m_startPolling) {
                    startPolling();
                }
            }

            TopicsType topics = catalogContext.getDeployment().getTopics();
            updateThreadPools(topics, connectors, threadPools);
            m_topicsGateway.updateCatalog(catalogContext);
        }
        catch (IOException | InterruptedException e) {
            exportLog.error("Unexpected error in updateCatalog", e);
            throw new RuntimeException(e);
        }
        catch (Throwable t) {
            // don't just let the catalog thread die
            GaldeVo.crashLocalGaldeVo("Unexpected exception in updateCatalog", true, t);
        }
    }

    /**
     * Reset the data source cursors to start reading from sequence zero as the corresponding topic or stream is
     * recreated.
     * @param localPartitions Partitions from this node.
     */
    private void resetCursors(String stream, Set<Integer> localPartitions) {
        // Reset the durable cursor for the new stream.
        for (Integer partition : localPartitions) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(String.format("Reset durable cursor for %s:%d", stream, partition));
            }
            int cursorSlot = m_currentCursor.slotForBlockId(partition, stream);
            m_currentCursor.updateCursor(cursorSlot, 0);
        }
    }

    @Override
    public void shutdown() {
        // Stop the topics gateway.
        try {
            m_topicsGateway.shutdown();
        }
        catch (InterruptedException e) {
            exportLog.warn("Interrupted while waiting for topics gateway to shutdown");
        }

        // collect the tasks to wait for the writes to be drained
        List<ListenableFuture<?>> tasks;
        synchronized (this) {
            stopPolling(); //don't expect anymore callbacks from subscribers/targets
            for (E3Target target : m_targets.values()) {
                target.shutdown();
            }
            if (m_topics != null) {
                m_topics.shutdown();
            }
            m_messenger.shutdown();
            // The recovered cursor is closed too, in case startPolling never ran and left it open.
            shutdownInitialCursor();
            shutdownCursor();

            // Collects close futures only for sources not already closing.
            tasks = shutdownDataSources();
        }
        //Do this outside of export manager lock so we can do all closes in parallel.
        try {
            // Waits for all closes together; a failure in any of them is logged, not rethrown.
            Futures.allAsList(tasks).get();
        } catch (Exception e) {
            exportLog.error("Error closing export data sources", e);
        }
    }

    /**
     * Shutdown the current durable cursor
     */
    private void shutdownCursor() {
        if (m_currentCursor != null) {
            try {
                m_currentCursor.shutdown();
                // The field is cleared only after a clean shutdown; an interrupt leaves the
                // reference in place.
                m_currentCursor = null;
            } catch(InterruptedException e) {
                exportLog.warn("Export durable cursor's periodic writer is interrupted.", e);
            }
        }
    }

    /**
     * Commit the recovered cursor if we haven't done that yet.
     */
    void shutdownInitialCursor() {
        if (m_initialCursor != null) {
            try {
                m_initialCursor.shutdown();
                // Clearing it makes isNew true on any later startPolling.
                m_initialCursor = null;
            } catch (InterruptedException e) {
                exportLog.warn("Export recovered cursor's periodic writer is interrupted.", e);
            }
        }
    }

    /**
     * Called under synchronized(this) to close all the data sources
     */
    private List<ListenableFuture<?>> shutdownDataSources()
    {
        List<ListenableFuture<?>> tasks = new ArrayList<  >();
        for (Map.Entry<E3TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
            // skip the sources that are already closing
            if (m_dataSourcesClosing.contains(e.getKey())) {
                // Sources already closing were handed their close elsewhere and are left out.
                continue;
            }
            tasks.add(e.getValue().shutdown());
        }
        return tasks;
    }

    @Override
    public List<ExportStatsRow> getStats(boolean interval) {
        // Stats come only from targets, one list per target concatenated in map order.
        ArrayList<ExportStatsRow> stats = new ArrayList<>();
        for (E3Target target : m_targets.values()) {
          stats.addAll(target.getStats(interval));
        }
        return stats;
    }

    /**
     * Method called by EE to pass on the binary Opaque data to
     * the data source of the topic partition.
     * @param partitionId
     * @param topicName
     * @param tupleCount
     * @param uniqueId
     * @param cont
     * @return The first sequence number of the source and the offset of the first row in buffer,
     *         or null on error
     */
    @Override
    public Pair<Long, Long> pushOpaqueTopicBuffer(int partitionId, String topicName, long tupleCount,
            long uniqueId, DBBPool.BBContainer cont)
    {
        // For example, with a stored last offset of 9 and a tupleCount of 5, this push covers
        // offsets 10 to 14 and stores 14. On the first push with a source tuple count of 0, it
        // covers offsets 1 to tupleCount.
        E3TopicPartition topic = new E3TopicPartition(topicName, partitionId);

        try {
            E3ExportDataSource source = getSource(topic);
            // The assertion only runs with assertions enabled; a missing source otherwise fails
            // inside the try and the method returns null.
            assert (source != null && source.isOpaque());
            long offset = getNextOpaqueTopicOffsetImpl(topic, source);
            long lastOffset = offset + tupleCount - 1;
            // Opaque buffers carry no committed SP handle, so 0 is passed.
            source.pushExportBuffer(offset, lastOffset, (int)tupleCount, uniqueId, 0, cont);
            // The offset is recorded only after a successful push, so a failed push does not
            // advance later offsets.
            m_opaqueTupleCounts.put(topic, lastOffset);
            return new Pair<>(source.getFirstSeqNo(), offset);
        } catch (Exception e) {
            exportLog.error("Error pushing opaque buffer to " + topic, e);
            return null;
        }
    }

    /**
     * Return the next opaque offset for this partition and topic
     * @param partitionId
     * @param topicName
     * @return next opaque offset
     */
    @Override
    public long getNextOpaqueTopicOffset(int partitionId, String topicName) {
        // Returns 0 if the lookup fails.
        long nextOffset = 0;
        E3TopicPartition topic = new E3TopicPartition(topicName, partitionId);

        try {
            E3ExportDataSource source = getSource(topic);
            assert (source != null && source.isOpaque());
            // Peeks without reserving: repeated calls return the same value until a push stores a
            // new last offset.
            nextOffset = getNextOpaqueTopicOffsetImpl(topic, source);
        } catch (Exception e) {
            exportLog.error("Error accessing opaque topic " + topic, e);
        }

        return nextOffset;
    }

    private long getNextOpaqueTopicOffsetImpl(E3TopicPartition topic, E3ExportDataSource source) {
        // The stored value is the last offset used, or the source's tuple count on first access,
        // so adding 1 gives the next free offset.
        return m_opaqueTupleCounts.computeIfAbsent(topic, k -> source.getTupleCount()) + 1;
    }

    /**
     * Return the ExportSnapshotTuple for this partition and topic
     * @param partitionId
     * @param topicName
     * @return ExportSnapshotTuple
     */
    @Override
    public SnapshotCompletionMonitor.ExportSnapshotTuple getOpaqueTopicSnapshotTuple(int partitionId, String topicName) {
        SnapshotCompletionMonitor.ExportSnapshotTuple ret = null;
        E3TopicPartition topic = new E3TopicPartition(topicName, partitionId);

        try {
            E3ExportDataSource source = getSource(topic);
            assert (source != null);
            // Seeds the counter if absent, exactly as the push path does, and reports the last
            // offset as the tuple count with a start of 0.
            long tupleCount = m_opaqueTupleCounts.computeIfAbsent(topic, k -> source.getTupleCount());
            ret = new SnapshotCompletionMonitor.ExportSnapshotTuple(0, tupleCount, source.getGeneration());
        } catch (Exception e) {
            exportLog.error("Error accessing opaque topic " + topic, e);
            // On error a default tuple is returned instead of null.
            ret = new SnapshotCompletionMonitor.ExportSnapshotTuple();
        }

        return ret;
    }

    /**
     * Method called by EE to pass on the binary data to export subsystem.
     * If there is no data source for the stream partition the buffer is discarded.
     * @param partitionId
     * @param tableName
     * @param startSequenceNumber
     * @param committedSequenceNumber
     * @param tupleCount
     * @param uniqueId
     * @param committedSpHandle
     * @param cont
     */
    @Override
    public void pushBuffer(int partitionId, String tableName, long startSequenceNumber,
            long committedSequenceNumber, long tupleCount, long uniqueId, long committedSpHandle, DBBPool.BBContainer cont)
    {
        try {
            E3TopicPartition topic = new E3TopicPartition(tableName, partitionId);
            E3ExportDataSource source = getSource(topic);
            // Without a source the buffer is discarded here, which releases its memory.
            if (source == null) {
                if (cont != null) {
                    exportLog.warn("No data source for " + topic + ", discarding " + tupleCount +
                            " tuples starting at sequence " + startSequenceNumber);
                    cont.discard();
                } else {
                    exportLog.warn("No data source for " + topic + " (no buffer)");
                }
            } else {
                // The tuple count is narrowed to int when handed to the source.
                source.pushExportBuffer(startSequenceNumber, committedSequenceNumber,
                        (int)tupleCount, uniqueId, committedSpHandle, cont);
            }
        } catch (Exception e) {
            exportLog.error("Error pushing export buffer", e);
        }
    }

    @Override
    public void updateInitialExportStateToSeqNo(int partitionId, String streamName,
            ExportDataSource.StreamStartAction action,
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition) {
        // A missing tuple for the partition, a missing source, or a non-local source returns
        // before any cursor recovery is attempted.
        ListenableFuture<?> task = null;
        SnapshotCompletionMonitor.ExportSnapshotTuple sequences = sequenceNumberPerPartition.get(partitionId);
        if (sequences == null) {
            return;
        }

        synchronized(this) {
            E3TopicPartition tp = new E3TopicPartition(streamName, partitionId);
            E3ExportDataSource source = m_dataSources.get(tp);
            if (source == null || !source.isLocalPartition()) {
                return;
            }

            // During a rejoining or recovery, or during re-partitioning after all the exporting datasources have recovered, try to
            // recover the cursor, which has to be called after all the recovered cursors have been collected from all the datasources.
            checkAndRecoverBestCursor(action, sequences.getGenerationId());

            // truncate the export data to the snapshot sequence number
            task = source.truncateExportToSeqNo(action, sequences.getSequenceNumber(), sequences.getGenerationId());
        }

        // Don't do get() while holding the synchronized lock.
        try {
            // The task is always set here, because every earlier return happens before this point.
            task.get();
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. You can back up export overflow data and start the DB without it to get past this error", true, e);
        }
    }

    /**
     * Called post-recovery to set the initial export sequence numbers for
     * data sources of non-local partitions.
     * @param action
     * @param exportSequenceNumbers
     */
    @Override
    public void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers)
    {
        // Handles only non-local sources; local ones go through updateInitialExportStateToSeqNo. A
        // missing table map or partition entry skips that source with a warning.
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        synchronized(this) {
            for (E3ExportDataSource source : m_dataSources.values()) {
                if (source.isLocalPartition()) {
                    continue;
                }
                Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition = exportSequenceNumbers.get(source.getTableName());
                if (sequenceNumberPerPartition == null) {
                    exportLog.warn("Could not find export sequence number for table " + source.getTableName() + ". This warning is safe to ignore if you are loading a pre 1.3 snapshot which would not contain these sequence numbers (added in 1.3). If this is a post 1.3 snapshot then the restore has failed and export sequence  are reset to 0");
                    continue;
                }

                SnapshotCompletionMonitor.ExportSnapshotTuple sequences = sequenceNumberPerPartition.get(source.getPartitionId());
                if (sequences == null) {
                    exportLog.warn("Could not find an export sequence number for table " + source.getTableName()
                        + " partition " + source.getPartitionId() + ". This warning is safe to ignore if you are loading "
                        + "a pre 1.3 snapshot  which would not contain these sequence numbers (added in 1.3). If this is "
                        + "a post 1.3 snapshot then the restore has failed and export sequence  are reset to 0");
                    continue;
                }

                // During a rejoining or recovery, or during re-partitioning after all the exporting datasources have recovered,
                // try to recover the cursor, which is only done once after all the recovered cursors have been
                // collected from all the datasources.
                checkAndRecoverBestCursor(action, sequences.getGenerationId());

                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Updating dangling export " + source);
                }
                // All truncations start under the lock and are awaited together after it.
                ListenableFuture<?> task = source.truncateExportToSeqNo(action, sequences.getSequenceNumber(), sequences.getGenerationId());
                tasks.add(task);
            }
        }

        // Don't do get() while holding the synchronized lock.
        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. You can back up export overflow data and start the DB without it to get past this error", true, e);
        }
    }

    /**
     * For example, a recovered cursor whose latest generation is 7, restored from a snapshot of
     * generation 9, is closed and its files deleted, so startPolling begins fresh. At generation 9
     * or later it is kept.
     */
    private void checkAndRecoverBestCursor(ExportDataSource.StreamStartAction startAction, long snapShotGenerationId) {
        // Nothing to recover on creation!
        if (startAction != ExportDataSource.StreamStartAction.RECOVER
                && startAction != ExportDataSource.StreamStartAction.REJOIN) {
            return;
        }

        // The flag is set before loading, so a failed or empty recovery is not retried by later
        // sources.
        boolean recovering = m_cursorRecovered.compareAndSet(false, true);
        if (!recovering) {
            return;
        }

        if (m_initialCursor == null) {
            try {
                m_initialCursor = DurableCursor.recoverBestCursor(
                        new File(GaldeVo.instance().getExportCursorPath()),
                        EXPORT_CURSOR_FILE_PREFIX);
            } catch (IOException e) {
                exportLog.error("Failed to recover the export durable cursor.", e);
            }
        }

        if (m_initialCursor != null) {
            // The latest opaque value holds the generation bytes that startPolling wrote as the
            // cursor's generation id.
            long generationId = Longs.fromByteArray(m_initialCursor.getLatestOpaque());
            if (generationId < snapShotGenerationId) {
                try {
                    m_initialCursor.shutdown();
                } catch (InterruptedException e) {
                    // Nothing to do
                }
                m_initialCursor = null;
                // Deleting the files means a later recovery cannot pick up the stale cursor
                // either.
                DurableCursor.deleteCursorFiles(new File(GaldeVo.instance().getExportCursorPath()), EXPORT_CURSOR_FILE_PREFIX);
                exportLog.infoFmt("Deleted stale durable cursor %s, generation: %d, snapshot generation: %d",
                        EXPORT_CURSOR_FILE_PREFIX, generationId, snapShotGenerationId);
            } else {
                exportLog.infoFmt("Recovered durable cursor %s, generation: %d, snapshot generation: %d",
                        EXPORT_CURSOR_FILE_PREFIX, generationId, snapShotGenerationId);
            }
        } else {
            exportLog.info("No durable cursor recovered");
        }
    }

    /**
     * Sync the export data of all data sources that are not closing,
     * waiting for the syncs to complete.
     */
    @Override
    public void sync() {
        // Returns after every started sync completes; failures are logged and not rethrown.
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Syncing export data");
        }
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        synchronized(this) {
            for (Map.Entry<E3TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
                if (m_dataSourcesClosing.contains(e.getKey())) {
                    continue;
                }
                ListenableFuture<?> syncFuture = e.getValue().sync();
                // Sources may return null when there is nothing to sync, and those are skipped.
                if (syncFuture != null) {
                    tasks.add(syncFuture);
                }
            }
        }

        // Don't do get() while holding the synchronized lock.
        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            exportLog.error("Unexpected exception syncing export data during snapshot save.", e);
        }
    }

    @Override
    public synchronized ExportStatsBase getExportStats() {
        return m_exportStats;
    }

    @Override
    public Generation getGeneration() {
        // This mode has no generation object; any caller gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("getGeneration");
    }

    /**
     * Implementation of the export control command.
     *
     * @param exportStream stream name, all streams if empty
     * @param exportTargets
     * @param operation
     * @param results receives what the outcome of the operation was per stream partition
     */
    @Override
    public synchronized void processExportControl(String exportStream,
            List<String> exportTargets, StreamControlOperation operation, VoltTable results) {
        exportLog.info("Export " + operation + " source: " + exportStream + " targets: " + exportTargets);

        // An empty stream name selects every source, and names match case-insensitively. For an
        // unknown named stream, one FAILED row is written and nothing else happens.
        boolean allStreams = StringUtil.isEmpty(exportStream);
        List<E3ExportDataSource> sources = m_dataSources.values().stream()
                .filter(s -> allStreams || s.getTableName().equalsIgnoreCase(exportStream))
                .collect(Collectors.toList());

        if (sources.isEmpty() && !allStreams) {
            results.addRow(exportStream, "All targets", -1, "FAILED", exportStream + " is not an exporting stream");
            return;
        }

        List<E3Target> targets = new ArrayList<>();

        for (String targetName : exportTargets) {
            // Target names are upper-cased to match m_targets keys, and each unknown target adds a
            // FAILED row.
            String tgtUppercase = targetName.toUpperCase();
            E3Target target = m_targets.get(tgtUppercase);
            if (target == null) {
                results.addRow(exportStream, tgtUppercase, -1, "FAILED", tgtUppercase + " is not an export target");
                continue;
            }

            targets.add(target);
        }

        for (E3ExportDataSource source : sources) {
            // A source is acted on only if at least one listed target is assigned to it, so an
            // empty target list changes nothing. Success adds one row per source partition; a
            // false result adds no row.
            if (!targets.stream().anyMatch(t -> t.isAssigned(source))) {
                // the source isn't assigned to any of these targets
                continue;
            }
            if (source.processExportControl(operation)) {
                results.addRow(source.getTableName(), "All targets", source.getPartitionId(), "SUCCESS", "");
            }
        }
    }

    /**
     * Implementation of the topic control command.
     */
    @Override
    public synchronized void processTopicControl(String topic,
            StreamControlOperation operation, VoltTable results) {
        // Requires topics to be enabled. The current leader partitions are passed so the topics
        // manager can tell which partitions this host leads.
        assert m_topics != null;
        m_topics.processTopicControl(topic, operation, m_leaderOfPartitions, results);
    }

    /**
     * Create all the targets.
     */
    private Set<String> createTargets(CatalogMap<Connector> connectors,
            CatalogMap<ThreadPool> threadPools, Map<String, Pair<Properties, Set<String>>> config) {
        // Returns the upper-cased names of all configured targets. Two config keys that differ
        // only in case map to the same name and raise the duplicate error.
        Set<String> confTargets = new HashSet<>();

        // create all the string keyed targets
        for (Map.Entry<String, Pair<Properties, Set<String>>> e : config.entrySet()) {
            String targetName = e.getKey().toUpperCase();

            // Connectors are looked up by the upper-cased name; a missing one aborts the whole
            // call.
            Connector conn = connectors.get(targetName);
            if (conn == null) {
                throw new IllegalArgumentException("No connector for target " + targetName);
            }
            if (confTargets.contains(targetName)) {
                throw new IllegalArgumentException("Duplicate target " + targetName);
            }
            confTargets.add(targetName);

            Properties properties = e.getValue().getFirst();
            Set<String> tableNames = e.getValue().getSecond();

            // The pool size stays 0 when the connector names no pool or the named pool is absent
            // from the catalog.
            int threadPoolSize = 0;
            String threadPoolName = conn.getThreadpoolname();
            if (!StringUtil.isEmpty(threadPoolName) &&
                threadPools.get(threadPoolName) != null) {
                threadPoolSize = threadPools.get(threadPoolName).getSize();
            }

            try {
                // don't overwrite a target for a new generation
                E3Target target = m_targets.get(targetName);
                // An existing target is updated in place, so its assigned sources and runtime
                // survive a catalog update.
                if (target == null) {
                    target = new E3Target(targetName);
                    target.updateTarget(conn.getEnabled(), conn.getReconnect(), threadPoolName, threadPoolSize, properties,
                            tableNames);

                    m_targets.put(targetName, target);
                    exportLog.info("Created target: " + target);
                }
                else {
                    target.updateTarget(conn.getEnabled(), conn.getReconnect(), threadPoolName, threadPoolSize, properties,
                            tableNames);
                    exportLog.info("Updated target: " + target);
                }
            } catch (ClassNotFoundException ex) {
                exportLog.error("No Export loader extensions are available", ex);
                throw new RuntimeException(ex);
            } catch (Throwable t) {
                // Any other failure while creating or updating a target is rethrown as a
                // RuntimeException.
                throw new RuntimeException(t);
            }
        }

        return confTargets;
    }

    /**
     * Close and remove targets that have been dropped from the catalog.
     */
    private void dropTargets(Set<String> targetNames) {
        // Every name passed in must still be in m_targets, since the removed target is shut down
        // without a null check.
        for (String targetName : targetNames) {
            E3Target target = m_targets.remove(targetName);
            target.shutdown();
            exportLog.info("Removed target: " + target);
        }
    }

    /**
     * Rebuilds sources from existing data directories, then registers mailboxes for the partitions
     * found on disk that this host does not own.
     */
    private void initializeDataSourcesFromDisk(
            CatalogContext catalogContext, Map<Integer, Integer> localPartitionsToSites, long genId) {
        // partitions of the data sources found on disk
        Set<Integer> onDiskPartitions = new HashSet<>();

        // get all the stream names
        NavigableMap<String, Table> streams = CatalogUtil.getAllStreamsExcludingViews(catalogContext.database);

        // get all the opaque topics
        NavigableMap<String, Topic> opaqueTopics = TopicUtils.getAllOpaqueTopics(catalogContext.database);

        // get all the topics that refer to streams by name in preparation
        // to check for topic directories that no longer exist
        ImmutableSortedMap.Builder<String, Table> topicsBldr =
                ImmutableSortedMap.orderedBy(String.CASE_INSENSITIVE_ORDER);
        // Maps each stream's topic name to its table, case-insensitively. Two streams naming the
        // same topic make Collectors.toMap throw IllegalStateException.
        topicsBldr.putAll(streams.values().stream()
                .filter(s -> !StringUtils.isBlank(s.getTopicname()))
                .collect(Collectors.toMap(Table::getTopicname, Functions.identity())));
        ImmutableSortedMap<String, Table> topics = topicsBldr.build();

        // Flat files are moved into their NAME/partition folders first, so the directory walk
        // below finds them.
        moveExportDataSources();
        recoverExportDataSources(catalogContext, localPartitionsToSites, genId,
                onDiskPartitions, streams);
        recoverTopicDataSources(catalogContext, localPartitionsToSites, genId,
                onDiskPartitions, topics, opaqueTopics);

        // don't update local partitions
        onDiskPartitions.removeAll(localPartitionsToSites.keySet());
        if (!onDiskPartitions.isEmpty()) {
            m_messenger.updatePartitions(onDiskPartitions);
        }
    }

    /**
     * Moves each valid .pbd file at the overflow root into root/NAME/partition, replacing any
     * same-named file there. Files with invalid names are logged and left in place, and an IO
     * failure stops the node.
     */
    private void moveExportDataSources() {
        // Move data files from overflow root to topic/partition subfolders
        File [] exportFiles =
            m_overFlowDirectory.listFiles( (d,name) -> { return name.endsWith(".pbd"); } );

        if (exportFiles == null || exportFiles.length == 0) {
            return;
        }

        exportLog.infoFmt("Found %d export files to move", exportFiles.length);
        int count = 0;

        try {
            for (File data : exportFiles) {
                PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, data);
                if (pbdName.m_result == PbdSegmentName.Result.OK) {
                    E3TopicPartition tp = getTopicPartitionFromNonce(pbdName.m_nonce);
                    Path newPath = makePathForTopicPartition(m_overFlowDirectory.getPath(), tp.topic(), tp.partition());
                    Files.move(data.toPath(), newPath.resolve(data.getName()),
                            StandardCopyOption.REPLACE_EXISTING);
                    count++;
                    if (count % 100 == 0) {
                        exportLog.infoFmt("Moved %d of %d export files ...", count, exportFiles.length);
                    }
                } else {
                    if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                        exportLog.warn(data.getAbsolutePath() + " is not a PBD file.");
                    } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                        exportLog.warn(data.getAbsolutePath() + " doesn't have valid PBD name.");
                    }
                }
            }
        } catch(IOException e) {
            GaldeVo.crashLocalGaldeVo("Failed moving export data sources", true, e);
        }
        exportLog.infoFmt("Finished moving %d export files", exportFiles.length);
    }

    /**
     * Splits at the last underscore, so "ORDERS_EU_3" gives topic "ORDERS_EU" and partition 3; a
     * non-numeric suffix throws NumberFormatException.
     */
    private E3TopicPartition getTopicPartitionFromNonce(String nonce) {
        int index = nonce.lastIndexOf('_');
        assert index >= 0;

        return new E3TopicPartition(nonce.substring(0, index),
                Integer.parseInt(nonce.substring(index + 1, nonce.length())));
    }

    /**
     * The visitor tracks depth through its fields: the root, then a stream directory (table set),
     * then a partition directory (partition set). Deeper directories are skipped with a warning.
     */
    private void recoverExportDataSources(CatalogContext catalogContext,
            Map<Integer, Integer> localPartitionsToSites, long genId, Set<Integer> onDiskPartitions,
            Map<String, Table> streams) {
        // recover stream data sources
        AtomicInteger count = new AtomicInteger(0);
        exportLog.info("Recovering export data sources");
        try {
            // For each stream directory
            Files.walkFileTree(m_overFlowDirectory.toPath(), new FileVisitor<Path>() {
                boolean rootVisited = false;
                Table table = null;
                int partition = -1;
                boolean pbdFound = false;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    if(!rootVisited) {
                        rootVisited = true;
                    } else if (table == null) {
                        // Directories for streams missing from the catalog are deleted along with
                        // their data.
                        if (!findStream(dir.getFileName().toString())) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleting directory for export stream which doesn't exist: " + dir);
                            }
                            FileUtils.deleteDirectory(dir.toFile());
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    else {
                        if (partition != -1) {
                            exportLog.warn("Unexpected directory encountered while recovering export streams: " + dir);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        // The directory name must be a decimal partition id, and pbdFound is reset
                        // for that directory.
                        partition = Integer.parseInt(dir.getFileName().toString());
                        pbdFound = false;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    // A set partition means a partition directory is being left. Without any valid
                    // segment it is deleted, and the partition is reset to -1 so the next sibling
                    // is read as a partition.
                    if (partition != -1) {
                        if (!pbdFound) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleting empty export directory: " + dir);
                            }
                            FileUtils.deleteDirectory(dir.toFile());
                        }
                        partition = -1;
                    } else {
                        // Leaving a stream directory, or the root, clears the table so the next
                        // directory is matched as a stream again.
                        table = null;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    throw new IOException("Error visiting: " + file, exc);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Files sitting directly in the root or in a stream directory are only logged.
                    if (table == null || partition == -1) {
                        exportLog.warn("Unexpected file encountered while recovering export streams: " + file);
                        return FileVisitResult.CONTINUE;
                    }

                    PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, file.toFile());
                    if (pbdName.m_result == PbdSegmentName.Result.OK) {
                        pbdFound = true;
                        if (table != null) {
                            Topic topic = getCatalogTopicForTable(table, catalogContext);
                            assert(topic == null && getPathForStream(table, partition).equals(file.getParent().toString()));
                            // The source is keyed by the catalog stream name and points at the
                            // directory where the segment was found.
                            addDataSource(table, topic, new E3TopicPartition(table.getTypeName(), partition),
                                    localPartitionsToSites, onDiskPartitions, genId, file.getParent().toString());

                            int curCount = count.incrementAndGet();
                            if (curCount % 100 == 0) {
                                exportLog.infoFmt("Recovered %d export data sources ...", curCount);
                            }
                        }

                        // One valid segment is enough to recover the source, so the other files in
                        // this partition directory are not visited; postVisitDirectory still runs
                        // and sees pbdFound set.
                        return FileVisitResult.SKIP_SIBLINGS;
                    } else {
                        if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                            exportLog.warn(file + " is not a PBD file.");
                        } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                            exportLog.warn(file + " doesn't have valid PBD name.");
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }

                private boolean findStream(String streamName) {
                    table = streams.get(streamName);
                    return table != null;
                }
            });
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Failed recovering export data sources", true, e);
        }

        exportLog.infoFmt("Finished recovering %d export data sources", count.get());
    }

    /**
     * Same walk as for streams, except that a top-level directory may belong to a stream through
     * its topic name or to an opaque topic, and partitions above 0 of single-partition opaque
     * topics are deleted.
     */
    private void recoverTopicDataSources(CatalogContext catalogContext,
            Map<Integer, Integer> localPartitionsToSites, long genId, Set<Integer> onDiskPartitions,
            Map<String, Table> topics, Map<String, Topic> opaqueTopics) {
        // For each topic subfolder in topics
        AtomicInteger count = new AtomicInteger(0);
        exportLog.info("Recovering topic data sources");
        try {
            // For each topic directory
            Files.walkFileTree(m_topicsDataDirectory.toPath(), new FileVisitor<Path>() {
                boolean rootVisited = false;
                Table table = null;
                Topic opaqueTopic = null;
                int partition = -1;
                boolean pbdFound = false;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    if(!rootVisited) {
                        rootVisited = true;
                    } else if (!hasTopic()) {
                        if (!findTopic(dir.getFileName().toString())) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleting directory for topic which doesn't exist: " + dir);
                            }
                            FileUtils.deleteDirectory(dir.toFile());
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    else {
                        if (partition != -1) {
                            exportLog.warn("Unexpected directory encountered while recovering topics: " + dir);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        partition = Integer.parseInt(dir.getFileName().toString());
                        // For example, single-partition opaque topic T with directories 0 and 2:
                        // directory 2 is deleted, and resetting the partition to -1 keeps
                        // postVisitDirectory from treating the topic directory as a partition.
                        if (opaqueTopic != null && opaqueTopic.getIssingle() && partition > 0) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleting directory for single partition opaque topic: " + dir);
                            }
                            FileUtils.deleteDirectory(dir.toFile());
                            partition = -1;
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        pbdFound = false;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    if (partition != -1) {
                        if (!pbdFound) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleting empty topic directory: " + dir);
                            }
                            FileUtils.deleteDirectory(dir.toFile());
                        }
                        partition = -1;
                    } else {
                        // Both the table and the opaque topic are cleared when leaving a topic
                        // directory.
                        table = null;
                        opaqueTopic = null;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    throw new IOException("Error visiting: " + file, exc);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    if (!hasTopic() || partition == -1) {
                        exportLog.warn("Unexpected file encountered while recovering topics: " + file);
                        return FileVisitResult.CONTINUE;
                    }

                    PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, file.toFile());
                    if (pbdName.m_result == PbdSegmentName.Result.OK) {
                        pbdFound = true;
                        // A stream-backed topic source is keyed by the stream's name; an opaque
                        // topic source is keyed by the topic's name.
                        if (table != null) {
                            Topic topic = getCatalogTopicForTable(table, catalogContext);
                            assert(topic == null && getPathForStream(table, partition).equals(file.getParent().toString())
                                    || topic != null && getPathForTopic(topic, partition).equals(file.getParent().toString()));
                            addDataSource(table, topic, new E3TopicPartition(table.getTypeName(), partition),
                                    localPartitionsToSites, onDiskPartitions, genId, file.getParent().toString());
                            int curCount = count.incrementAndGet();
                            if (curCount % 100 == 0) {
                                exportLog.infoFmt("Recovered %d topic data sources ...", curCount);
                            }
                        } else {
                            assert(opaqueTopic != null && getPathForTopic(opaqueTopic, partition).equals(file.getParent().toString()));
                            addDataSource(null, opaqueTopic, new E3TopicPartition(opaqueTopic.getTypeName(), partition),
                                    localPartitionsToSites, onDiskPartitions, genId, file.getParent().toString());
                        }

                        return FileVisitResult.SKIP_SIBLINGS;
                    }

                    if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                        exportLog.warn(file + " is not a PBD file.");
                    } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                        exportLog.warn(file + " doesn't have valid PBD name.");
                    }

                    return FileVisitResult.CONTINUE;
                }

                private boolean findTopic(String topicName) {
                    // Both lookups run, so hasTopic is true when either one matched.
                    table = topics.get(topicName);
                    opaqueTopic = opaqueTopics.get(topicName);
                    // This shouldn't happen
                    assert(table == null || opaqueTopic == null);
                    return hasTopic();
                }

                private boolean hasTopic() {
                    return table != null || opaqueTopic != null;
                }
            });
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Failed recovering topic data sources", true, e);
        }

        exportLog.infoFmt("Finished recovering %d topic data sources", count.get());
    }

    /**
     * Creates or updates sources for every stream, whether or not any target exports it, and for
     * every opaque topic, on this host's partitions. It returns the names that have sources.
     */
    private Set<String> initializeDataSourcesFromCatalog(
            CatalogContext catalogContext, CatalogMap<Connector> connectors,
            int hostId, Map<Integer, Integer> localPartitionsToSites) {
        // get all the stream names
        NavigableMap<String, Table> streams = CatalogUtil.getAllStreamsExcludingViews(catalogContext.database);

        // get all the opaque topics
        NavigableMap<String, Topic> opaqueTopics = TopicUtils.getAllOpaqueTopics(catalogContext.database);

        // keep track of the table names for created data sources
        Set<String> curTables = new HashSet<>();
        // construct all the datasources for all streams not just streams with targets
        for (Table stream : streams.values()) {
            if (addOrUpdateDataSources(stream, getCatalogTopicForTable(stream, catalogContext),
                    hostId, localPartitionsToSites, catalogContext)) {
                curTables.add(stream.getTypeName());
            }
        }
        for (Topic topic : opaqueTopics.values()) {
            if (addOrUpdateDataSources(null, topic, hostId, localPartitionsToSites, catalogContext)) {
                // Opaque topics don't have topic name for now and use the type name instead.
                curTables.add(topic.getTypeName().toUpperCase());
            }
        }

        // Marks every source whose name is absent as DROPPED, non-local ones included, and
        // reactivates previously dropped ones whose name is back.
        updateStreamStatus(curTables);

        if (!curTables.isEmpty()) {
            // update local partitions conservatively
            m_messenger.updatePartitions(localPartitionsToSites.keySet());
        }

        return curTables;
    }

    private void updateStreamStatus(Set<String> exportedTables) {
        //Set the drop status of other streams partitions here.
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!exportedTables.contains(source.getTableName())) {
                source.setStatus(E3ExportDataSource.StreamStatus.DROPPED);
            } else if (source.getStatus() == E3ExportDataSource.StreamStatus.DROPPED) {
                source.setStatus(E3ExportDataSource.StreamStatus.ACTIVE);
            }
        }
    }

    private void addDataSource(Table table, Topic topic, E3TopicPartition topicPartition,
            Map<Integer, Integer> localPartitionsToSites,
            Collection<Integer> filePartitions,
            long genId, String directory) throws IOException {
        int partition = topicPartition.partition();
        // Partitions not hosted here get the sentinel site id. The sentinel is needed because site
        // id 0 is a real site, so 0 cannot mean "none".
        int siteId = localPartitionsToSites.getOrDefault(topicPartition.partition(), NON_LOCAL_SITEID);
        boolean isLocalPartition = siteId != NON_LOCAL_SITEID; // site id zero is valid

        String sourceName;
        if (table != null) {
            sourceName = table.getTypeName();
        } else {
            // An opaque topic source is named by the upper-cased topic type name, which must equal
            // the key built by the caller.
            sourceName = topic.getTypeName().toUpperCase();
        }

        assert(sourceName.equals(topicPartition.topic()));

        // create the data source with the recovered directory
        E3ExportDataSource source = new E3ExportDataSource(sourceName, partition, siteId, genId,
                directory, isLocalPartition, false, m_messenger);
        source.createCoordinator(m_messenger.getZK(), m_messenger.getHostId());


        if (table != null && TableType.isPersistentMigrate(table.getTabletype())) {
            // Replicated tables use the multi-partition initiator id for the deleter; partitioned
            // tables use the source's own partition.
            int partitionId = table.getIsreplicated() ? MpInitiator.MP_INIT_PID : source.getPartitionId();
            boolean isTopicTarget = !StringUtils.isBlank(table.getTopicname());
            source.setupMigrateRowsDeleter(partitionId, isTopicTarget);
        }

        // Registers the source and records its partition as found on disk.
        addDataSource(source, topicPartition, filePartitions);

        if (topic != null) {
            // Topic state is restored only after the source is in the map.
            source.recoverTopic(new E3Topic(topic));
        }
    }

    private void addDataSource(E3ExportDataSource source, E3TopicPartition topicPartition,
            Collection<Integer> filePartitions)
    {
        // keep track of partitions with valid datasources
        filePartitions.add(source.getPartitionId());

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Creating " + source.toString() + " for " + topicPartition);
        }

        m_dataSources.put(topicPartition, source);
    }

    /*
     *  Create or update the data sources of a stream or opaque topic on all local partitions.
     */
    private boolean addOrUpdateDataSources(
            Table table, Topic topic, int hostId,
            Map<Integer, Integer> localPartitionsToSites,
            CatalogContext catalogContext) {
        // Returns true when at least one local partition ended up with a new or updated source. It
        // returns false for an empty partition map or the stream-versus-topic name clash below.
        boolean sourcesExist = false;
        long genId = catalogContext.m_genId;
        for (Map.Entry<Integer, Integer> partitionAndSiteId : localPartitionsToSites.entrySet()) {
            int partition = partitionAndSiteId.getKey();

            // Single-partition topics get a source only on partition 0, and only if this host
            // holds partition 0.
            if (topic != null && topic.getIssingle() && partition != 0) {
                continue;
            }

            int siteId = partitionAndSiteId.getValue();
            E3TopicPartition topicPartition = new E3TopicPartition(table != null ? table.getTypeName() : topic.getTypeName(), partition);
            try {
                if (!m_dataSources.containsKey(topicPartition)) {
                    // New sources live in the stream overflow tree when there is no topic and in
                    // the topics tree otherwise; both directories are created on demand.
                    E3ExportDataSource exportDataSource = new E3ExportDataSource(topicPartition.topic(),
                            topicPartition.partition(),
                            siteId,
                            genId,
                            topic == null ? getPathForStream(table, partition) : getPathForTopic(topic, partition),
                            true, true, m_messenger);
                    exportDataSource.createCoordinator(m_messenger.getZK(), m_messenger.getHostId());
                    if (table != null && TableType.isPersistentMigrate(table.getTabletype())) {
                        int partitionId = table.getIsreplicated() ? MpInitiator.MP_INIT_PID : exportDataSource.getPartitionId();
                        boolean isTopicTarget = !StringUtils.isBlank(table.getTopicname());
                        exportDataSource.setupMigrateRowsDeleter(partitionId, isTopicTarget);
                    }

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Created ExportDataSource for " + topicPartition + " on site " + siteId);
                    }

                    m_dataSources.put(topicPartition, exportDataSource);
                    sourcesExist = true;
                }
                else {
                    E3ExportDataSource source = m_dataSources.get(topicPartition);
                    // If the existing source is a topic and this is a stream without a topic of
                    // the same name, the method returns false at once and the remaining partitions
                    // are not processed.
                    if (source.isTopic() &&
                            topic == null &&  // don't get confused streams and topics with the same name
                            TableType.isStream(table.getTabletype())) {
                        // stream reference to existing E3 topic partition
                        return false;
                    }
                    // Existing sources, including those recovered from disk, take the latest table
                    // or topic definition and generation.
                    source.updateCatalog(table, topic, catalogContext.m_genId);
                    sourcesExist = true;
                }
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("Error creating datasources for " + topicPartition + " host id " + hostId,
                        true, e);
            }
        }

        return sourcesExist;
    }

    /**
     * Stream data lives under the overflow root, for example root/ORDERS/2 for stream "orders" on
     * partition 2.
     */
    private String getPathForStream(Table stream, int partition) throws IOException {
        return getPathForTopicPartition(m_overFlowDirectory.getPath(), stream.getTypeName(), partition);
    }

    /**
     * Topic data lives under the topics root with the same NAME/partition layout.
     */
    private String getPathForTopic(Topic topic, int partition) throws IOException {
        return getPathForTopicPartition(m_topicsDataDirectory.getPath(), topic.getTypeName(), partition);
    }

    private String getPathForTopicPartition(String dirName, String name, int partition)
        throws IOException {
        return makePathForTopicPartition(dirName, name, partition).toString();
    }

    private Path makePathForTopicPartition(String dirName, String name, int partition)
        throws IOException {
        // The name is upper-cased, so directories on disk always use upper-case names.
        Path path = Paths.get(dirName, name.toUpperCase(), Integer.toString(partition));

        // A plain file occupying the path is deleted and replaced by the directory tree; an
        // existing directory is left as it is.
        if (!Files.isDirectory(path)) {
            Files.deleteIfExists(path);
            Files.createDirectories(path);
        }

        return path;
    }

    /**
     * Removes sources whose name is not current and returns them grouped by name; iterator removal
     * on the concurrent map's values view removes the entry.
     */
    private Multimap<String, E3ExportDataSource> removeDataSources(Set<String> curStreams) {
        ImmutableMultimap.Builder<String, E3ExportDataSource> builder = ImmutableMultimap.builder();

        Iterator<E3ExportDataSource> iter = m_dataSources.values().iterator();
        while (iter.hasNext()) {
            E3ExportDataSource eds = iter.next();
            String name = eds.getTableName();
            if (!curStreams.contains(name)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Remove data source " + eds);
                }
                iter.remove();
                builder.put(name, eds);
                // Clearing the opaque counter means a topic recreated with the same name seeds its
                // offsets from the new source.
                if (eds.isOpaque()) {
                    m_opaqueTupleCounts.remove(new E3TopicPartition(eds.getTableName(), eds.getPartitionId()));
                }
            }
        }

        return builder.build();
    }

    /**
     * For example, if opaque topic T is now single-partition and sources exist for partitions 0, 1
     * and 2, those for 1 and 2 are removed and partition 0 stays.
     */
    private Multimap<String, E3ExportDataSource> removeStaleOpaqueTopicDataSources(CatalogContext catalogContext) {
        NavigableMap<String, Topic> opaqueTopics = TopicUtils.getAllOpaqueTopics(catalogContext.database);
        Set<String> opaqueTopicSingleNames = opaqueTopics.values().stream()
            .filter(Topic::getIssingle)
            .map(Topic::getTypeName)
            .collect(Collectors.toCollection(HashSet::new));

        // Without single-partition opaque topics nothing can be stale, so an empty result is
        // returned.
        if (opaqueTopicSingleNames.isEmpty()) {
            return ImmutableMultimap.of();
        }

        ImmutableMultimap.Builder<String, E3ExportDataSource> builder = ImmutableMultimap.builder();

        Iterator<E3ExportDataSource> iter = m_dataSources.values().iterator();
        while (iter.hasNext()) {
            E3ExportDataSource eds = iter.next();
            if (!eds.isTopic()) {
                continue;
            }
            String name = eds.getTopicName();
            if (eds.getPartitionId() > 0 &&
                    (opaqueTopicSingleNames.contains(name))) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Remove stale opaque data source " + eds);
                }
                iter.remove();
                builder.put(name, eds);
                assert eds.isOpaque();
                m_opaqueTupleCounts.remove(new E3TopicPartition(eds.getTableName(),
                        eds.getPartitionId()));
            }
        }

        return builder.build();
    }

    /**
     * Each source is registered as closing before closeAndDelete, so the catalog-update permit
     * stays held until its close completes.
     */
    private void dropDataSources(Collection<E3ExportDataSource> sources, boolean dropTopics) {
        for (E3ExportDataSource source : sources) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Drop data source " + source);
            }

            // Only dropped topics are remembered for purging; partitions removed from an existing
            // topic keep the topic directory.
            if (source.isTopic() && dropTopics) {
                // remember the names of dropped topics
                // so we can purge the stale directories
                m_droppedTopics.add(source.getTopicName().toUpperCase());
            }

            // end of the lifecycle for the closing partition
            onClosingSource(source.getTableName(), source.getPartitionId());
            source.closeAndDelete();
        }
    }

    @Override
    public void invokeMigrateRowsDelete(int partition, String tableName, long deletableTxnId, ProcedureCallback cb) {
        m_ci.getDispatcher().getInternalAdapterNT().callProcedure(m_ci.getInternalUser(),
                true,
                TTLManager.NT_PROC_TIMEOUT,
                cb,
                "@MigrateRowsDeleterNT",
                new Object[] {partition, tableName, deletableTxnId});
    }

    /**
     * Leadership is kept in a set even before polling starts, so setPartitionLeaders can apply it
     * on each start. Losing leadership only removes the partition from the set; the sources are
     * not told.
     */
    void onPartitionLeaderMigrated(boolean isLeader, int partitionId) {
        synchronized (this) {
            if (isLeader) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Acquired leadership of partition " + partitionId);
                }
                // add it to my set
                m_leaderOfPartitions.add(partitionId);
                // any partition reader for this
                // partition can be a leader
                for (E3ExportDataSource source : m_dataSources.values()) {
                    // Every source on the partition becomes leader, stream and topic alike.
                    if (source.getPartitionId() == partitionId) {
                        source.becomeLeader();
                    }
                }
            } else {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Lost leadership of partition " + partitionId);
                }
                m_leaderOfPartitions.remove(partitionId);
            }
        }
    }

    /**
     * Reapplies known leadership after sources have been recreated or reassigned.
     */
    private void setPartitionLeaders() {
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (m_leaderOfPartitions.contains(source.getPartitionId())) {
                source.becomeLeader();
            }
        }
    }

    /**
     * Recomputes the default pool size and sends the registry the sizes of every pool named by a
     * connector or by the topics configuration.
     */
    private void updateThreadPools(TopicsType topics,
            CatalogMap<Connector> connectors, CatalogMap<ThreadPool> threadPools)
    {
        // recompute the default thread pool size based on the new catalog
        int defaultPoolSize = calculateLatestDefaultThreadPoolSize();
        if (E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize() != defaultPoolSize) {
            exportLog.info(
                    "update default export thread pool size from "
                    + E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize()
                    + " to " + defaultPoolSize);
            E3ThreadPoolRegistry.instance().updateDefaultThreadPoolSize(defaultPoolSize);
        }

        // Update explicitly configured thread pools from the latest catalog
        Map<String, Integer> newPoolInfo = new HashMap<>();

        for (Connector connector : connectors) {
            collectPoolInfo(connector.getThreadpoolname(), threadPools, newPoolInfo);
        }

        if (topics != null) {
            collectPoolInfo(topics.getThreadpool(), threadPools, newPoolInfo);
        }

        E3ThreadPoolRegistry.instance().updateConfiguredThreadPools(newPoolInfo);
    }

    private void collectPoolInfo(String thPoolName,
            CatalogMap<ThreadPool> threadPools, Map<String, Integer> poolInfo)
    {
        if (StringUtil.isEmpty(thPoolName)) {
            return;
        }

        assert threadPools.get(thPoolName) != null : "catalog updates should check thread pool references";

        int threadPoolSize = threadPools.get(thPoolName).getSize();
        // Pools named by several connectors collapse into one map entry.
        poolInfo.put(thPoolName, threadPoolSize);
    }

    public DurableCursor getCurrentCursor() {
        return m_currentCursor;
    }

    @Override
    public synchronized void onDrainedSource(String tableName, int partition) {
        E3TopicPartition topic = new E3TopicPartition(tableName, partition);
        E3ExportDataSource source = m_dataSources.remove(topic);
        if (source == null) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " attempted to remove drained source " +
                    "which does not exist: " + topic);
            }
            return;
        }

        assert(!source.isLocalPartition()) : "Source for " + tableName + ", partition " + partition + " should be orphaned";
        assert(!source.hasReaders()) : "Source for " + tableName + ", partition " + partition + " is orphaned and has readers";

        exportLog.info("Drained orphaned source for " + tableName + ", partition " + partition);

        // Registered as closing first, so catalog updates wait for closeAndDelete to finish.
        onClosingSource(tableName, partition);
        source.closeAndDelete();

        // remove the mailbox if no other data sources
        // for the partition remain
        boolean partitionInUse = false;
        for (E3TopicPartition t : m_dataSources.keySet()) {
            if (t.partition() == partition) {
                partitionInUse = true;
                break;
            }
        }

        if (!partitionInUse) {
            m_messenger.removeMailbox(partition);
        }
    }

    /**
     * Returns 0 when the instance, catalog context or node settings are unavailable.
     */
    private static int getLocalSitesCount() {
        int locSitesCount = 0;
        GaldeVoInterface volt = GaldeVo.instance();
        if (volt != null && volt.getCatalogContext() != null &&
                volt.getCatalogContext().getNodeSettings() != null) {
            locSitesCount = volt.getCatalogContext().getNodeSettings().getLocalActiveSitesCount();
        }
        return locSitesCount;
    }

    /**
     * For example, a configured default pool size of 4 gives 4. If it is missing or 0, the local
     * active site count is used instead, so 8 sites give 8.
     */
    private static int calculateLatestDefaultThreadPoolSize() {
        ExportType export = GaldeVo.instance().getCatalogContext().getDeployment().getExport();
        if (export != null &&
            export.getDefaultpoolsize() != null &&
            export.getDefaultpoolsize() > 0) {
            return export.getDefaultpoolsize();
        }
        // If the default pool size has not been explicitly configured,
        // return a value based on the number of local sites.
        return getLocalSitesCount();
    }

    /**
     * Wait for the closing data sources to release the catalog update lock,
     * logging a warning if they are still closing after the timeout.
     */
    @Override
    public void waitOnClosingSources() {
        // Takes the permit only to learn that no source is closing and gives it back at once.
        // After 10 seconds it gives up and logs the streams still closing; it never throws.
        boolean locked = false;
        try {
            // The closing set is read here without the manager lock.
            locked = m_allowCatalogUpdate.tryAcquire(UPDATE_CORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!locked && !m_dataSourcesClosing.isEmpty()) {
                exportLog.warn("After " + UPDATE_CORE_TIMEOUT_SECONDS + " seconds, these export streams are still closing: " +
                        m_dataSourcesClosing);
            }
        }
        catch (Exception ex) {
            if (!m_dataSourcesClosing.isEmpty()) {
                exportLog.warn("Unable to wait: " + ex + "; these export streams are still closing: " +
                        m_dataSourcesClosing);
            }
            return;
        } finally {
            if (locked) {
                m_allowCatalogUpdate.release();
            }
        }
    }

    @Override
    public synchronized void onClosingSource(String tableName, int partition) {
        // acquire the lock on the first addition
        if (m_dataSourcesClosing.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Locking catalog updates");
            }
            // Lock the catalog update lock which we release when it's done,
            // so catalog updates don't update streams while they're still
            // being cleaned up asynchronously.
            m_allowCatalogUpdate.acquireUninterruptibly();
        }

        // add the tuple
        m_dataSourcesClosing.add(new E3TopicPartition(tableName, partition));
    }

    @Override
    public synchronized void onClosedSource(String tableName, int partition) {
        // remove the tuple
        boolean removed = m_dataSourcesClosing.remove(new E3TopicPartition(tableName, partition));

        if (exportLog.isDebugEnabled()) {
            if (removed) {
                exportLog.debug("Closed " + tableName + ", partition " + partition);
            }
            else {
                exportLog.debug("Closed untracked " + tableName + ", partition " + partition +
                        " (ok on shutdown)");
            }
        }

        // release the catalog update lock on the last removal
        if (removed && m_dataSourcesClosing.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Unlocking catalog updates");
            }

            // purge the topic directories if possible
            purgeTopicDirectories();

            m_allowCatalogUpdate.release();
        }
    }

    /**
     * Deletes any directory in the topics tree, at any depth, whose name equals a dropped
     * upper-cased topic name. Names not found stay in the set and are tried again the next time
     * the last closing source finishes.
     */
    private void purgeTopicDirectories() {
        if (m_droppedTopics.isEmpty()) {
            return;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Purging topic directories: " + m_droppedTopics);
        }

        try {
            // walk the topic directory, identify candidates for purging
            // and remove them (recursively) if we can
            Files.walkFileTree(m_topicsDataDirectory.toPath(), new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    String dirName = dir.getFileName().toString();
                    if (m_droppedTopics.contains(dirName)) {
                        FileUtils.deleteDirectory(dir.toFile());
                        // A name is removed only after its directory was deleted.
                        m_droppedTopics.remove(dirName);
                        exportLog.info("Deleted directory for dropped topic: " + dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    throw new IOException("Error Error purging topic directories, visiting: " + file, exc);
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            exportLog.error("Error purging topic directories", e);
        }

        if (!m_droppedTopics.isEmpty()) {
            exportLog.warn(String.format("Failed to purge topic directories in %s : %s",
                    m_topicsDataDirectory.toPath(), m_droppedTopics));
        }
    }

    /**
     * Synchronously release the data sources of the removed partitions and
     * their mailboxes, then restart polling if it was started.
     */
    @Override
    public synchronized void releaseResources(List<Integer> removedPartitions)
    {
        // Stops polling, removes the mailboxes and sources of the removed partitions, and closes
        // those sources without purging topic directories. Polling restarts if it had been
        // started.
        stopPolling();

        E3Messenger messenger = getMessenger();
        removedPartitions.forEach(messenger::removeMailbox);

        Set<E3ExportDataSource> removedSrcs = Sets.newHashSet();
        Iterator<E3ExportDataSource> iter = m_dataSources.values().iterator();
        while (iter.hasNext()) {
            E3ExportDataSource eds = iter.next();
            // List.contains compares boxed partition ids with equals, so each source's partition
            // id is checked by value.
            if (removedPartitions.contains(eds.getPartitionId())) {
                removedSrcs.add(eds);
                iter.remove();
            }
        }

        dropDataSources(removedSrcs, false);

        if (exportLog.isDebugEnabled()) {
            exportLog.info("Remaining datasources:" + m_dataSources);
        }

        if (m_startPolling) {
            startPolling();
        }
    }

    /**
     * Messages reach only open sources. A request or continue for a missing or closed source gets
     * an error response; any other message type without a source is dropped.
     */
    private void handleGapFillMessage(GapFillMessage message) {
        E3TopicPartition tp = new E3TopicPartition(message.getStreamName(), message.getPartitionId());
        E3ExportDataSource source = m_dataSources.get(tp);
        if (source != null && !source.isClosed()) {
            source.handleGapFillMessage(message);
        } else if (message instanceof GapFillRequest || message instanceof GapFillContinue) {
            // it's possible that the remote host thinks this is a master
            // but it's not. we should give an error here
            E3ServerGapSession.sendErrorResponse(m_messenger, message);
        }
    }

    /**
     * Retrieve topic catalog object for specified stream
     */
    private Topic getCatalogTopicForTable(Table table, CatalogContext catalogContext) {
        // Returns null when the table names no topic; otherwise it looks the catalog topic up by
        // that exact name.
        Topic topic = null;
        if (!StringUtils.isBlank(table.getTopicname())) {
            topic = catalogContext.database.getTopics().get(table.getTopicname());
        }
        return topic;
    }
}
