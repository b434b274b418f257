/*
 * Stands in for the server core: the running host. It holds the catalog context, the host
 * messenger (with its in-process ZooKeeper), the client interface with the system procedures,
 * and the statistics agent.
 */
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galdevo.client.ClientResponse;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.settings.ClusterSettingsRef;
import org.galdevo.sysprocs.BalancePartitions;
import org.galdevo.sysprocs.GetHashinatorConfig;
import org.galdevo.sysprocs.PingPartitions;
import org.galdevo.sysprocs.RestartDRConsumerNT;
import org.galdevo.sysprocs.UpdateSettings;

public class RealGaldeVo implements GaldeVoInterface {
    private final HostMessenger m_messenger;
    private final StatsAgent m_statsAgent = new StatsAgent();
    private final ClientInterface m_clientInterface;
    private final ScheduledThreadPoolExecutor m_ses = CoreUtils.getScheduledThreadPoolExecutor("Periodic work", 1, 0);
    private final long m_clusterCreateTime = System.currentTimeMillis();
    private volatile CatalogContext m_catalogContext;
    private volatile OperationMode m_mode = OperationMode.INITIALIZING;
    private volatile boolean m_replicationActive = false;
    private java.io.File m_root = new java.io.File(System.getProperty("java.io.tmpdir"), "galdevo");
    private final ClusterSettingsRef m_clusterSettings = new ClusterSettingsRef();

    public RealGaldeVo() {
        this(0);
    }

    public RealGaldeVo(int hostId) {
        m_messenger = new HostMessenger(hostId);
        m_clientInterface = new ClientInterface(this);
    }

    /**
     * Starts the messenger and its ZooKeeper, registers the system procedures, and makes this the
     * running host with the catalog.
     */
    public void initialize(CatalogContext context) throws Exception {
        m_catalogContext = context;
        m_messenger.start();
        m_clientInterface.registerProcedure("@Statistics", (user, params) -> m_statsAgent.collectStats(params));
        m_clientInterface.registerProcedure("@UpdateLdapUser", (user, params) -> {
            m_catalogContext.authSystem.updateLdapUser((String) params[0], (String[]) params[1]);
            return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[0], null);
        });
        // the procedures elastic join and remove call
        m_clientInterface.registerProcedure("@PingPartitions", (user, params) -> PingPartitions.run(params));
        m_clientInterface.registerProcedure("@UpdateSettings", (user, params) -> UpdateSettings.run(params));
        m_clientInterface.registerProcedure("@BalancePartitions", (user, params) -> BalancePartitions.run(params));
        m_clientInterface.registerProcedure("@GetHashinatorConfig", (user, params) -> GetHashinatorConfig.run(params));
        m_clientInterface.registerProcedure("@RestartDRConsumerNT", (user, params) -> RestartDRConsumerNT.run(params));
        // the procedures the topics gateway calls, and the insert procedures of the streams
        org.galdevo.sysprocs.TopicsProcedures.register(this);
        GaldeVo.setInstance(this);
        m_mode = OperationMode.RUNNING;
    }

    public void setCatalogContext(CatalogContext context) {
        m_catalogContext = context;
    }

    public void shutdown() throws InterruptedException {
        m_mode = OperationMode.SHUTTINGDOWN;
        if (m_cartographer != null) {
            m_cartographer.shutdown();
        }
        m_clientInterface.shutdown();
        m_ses.shutdownNow();
        m_messenger.shutdown();
        if (GaldeVo.instance() == this) {
            GaldeVo.setInstance(null);
        }
    }

    @Override
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    @Override
    public HostMessenger getHostMessenger() {
        return m_messenger;
    }

    @Override
    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    @Override
    public StatsAgent getStatsAgent() {
        return m_statsAgent;
    }

    @Override
    public String getVersionString() {
        return "1.0";
    }

    @Override
    public long getClusterCreateTime() {
        return m_clusterCreateTime;
    }

    @Override
    public OperationMode getMode() {
        return m_mode;
    }

    @Override
    public boolean isClusterComplete() {
        return true;
    }

    /** The directory under which the host keeps its data (export overflow, cursors, topics). */
    public void setRoot(java.io.File root) {
        m_root = root;
    }

    @Override
    public java.io.File getExportOverflowPath() {
        return new java.io.File(m_root, "export_overflow");
    }

    @Override
    public String getExportCursorPath() {
        return new java.io.File(m_root, "export_cursor").getPath();
    }

    @Override
    public java.io.File getTopicsDataPath() {
        return new java.io.File(m_root, "topics_data");
    }

    @Override
    public boolean getReplicationActive() {
        return m_replicationActive;
    }

    @Override
    public void setReplicationActive(boolean active) {
        m_replicationActive = active;
    }

    @Override
    public boolean isMasterOnly() {
        return false;
    }

    @Override
    public boolean doRecoverCheck() {
        return true;
    }

    public int getHostCount() {
        return m_messenger.getLiveHostIds().size();
    }

    @Override
    public ScheduledExecutorService getSES(boolean priority) {
        return m_ses;
    }

    @Override
    public ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long delay, TimeUnit unit) {
        if (delay > 0) {
            return m_ses.scheduleWithFixedDelay(work, initialDelay, delay, unit);
        }
        return m_ses.schedule(work, initialDelay, unit);
    }

    /** The coordinator of elastic join and remove, once the components step started it */
    @Override
    public org.galdevo.elastic.ElasticService getElasticService() {
        return org.galdevo.elastic.ElasticOperationUtils.getElasticCoordinator();
    }

    /** The cluster settings in force; @UpdateSettings replaces them */
    public ClusterSettingsRef getClusterSettings() {
        return m_clusterSettings;
    }

    /** Partition leaders move to balance the hosts after the host count changed; none to move here */
    public void startMigratePartitionLeaderTask() {
    }

    /** Looks up the user procedures of the database by name. */
    public static java.util.function.Function<String, org.galdevo.catalog.Procedure> createProcedureMapper(
            org.galdevo.catalog.Database database) {
        return name -> database.getProcedures().get(name);
    }

    private volatile org.galdevo.iv2.Cartographer m_cartographer;

    @Override
    public org.galdevo.iv2.Cartographer getCartographer() {
        return m_cartographer;
    }

    /** The host places its partitions on its sites before the components start. */
    public void setCartographer(org.galdevo.iv2.Cartographer cartographer) {
        m_cartographer = cartographer;
    }

    @Override
    public java.util.List<Integer> getLocalPartitionIds() {
        org.galdevo.iv2.Cartographer cartographer = m_cartographer;
        return cartographer == null ? java.util.List.of() : new java.util.ArrayList<>(cartographer.getPartitionIdsForLocalhost());
    }

    @Override
    public java.util.List<Integer> getLeaderPartitionIds() {
        java.util.List<Integer> leaders = new java.util.ArrayList<>();
        for (int p : getLocalPartitionIds()) {
            if (Long.valueOf(CoreUtils.getHSIdFromHostAndSite(m_messenger.getHostId(), p)).equals(m_cartographer.getHSIdForMaster(p))) {
                leaders.add(p);
            }
        }
        return leaders;
    }

    private volatile ProducerDRGateway m_nodeDRGateway;
    private volatile CommandLog m_commandLog = new CommandLog() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isSynchronous() {
            return false;
        }
    };

    @Override
    public ProducerDRGateway getNodeDRGateway() {
        return m_nodeDRGateway;
    }

    /** The components step sets the producer it started. */
    public void setNodeDRGateway(ProducerDRGateway gateway) {
        m_nodeDRGateway = gateway;
    }

    /** The command log is off in this host. */
    @Override
    public CommandLog getCommandLog() {
        return m_commandLog;
    }


    /**
     * Initializes the host for the start: its data lives under the database root, and its catalog
     * is built from the commands in <root>/catalog.txt when that file exists (else an empty
     * database); security stays off. The deployment is read from <root>/deployment.xml when that
     * file exists (its elements named as the bean fields), else it is a one-host cluster.
     */
    public void initialize(GaldeVo.Configuration config) throws Exception {
        m_root = config.m_galdevoRoot;
        java.io.File deploymentFile = new java.io.File(m_root, "deployment.xml");
        org.galdevo.compiler.deploymentfile.DeploymentType deployment = deploymentFile.isFile()
                ? javax.xml.bind.JAXB.unmarshal(deploymentFile, org.galdevo.compiler.deploymentfile.DeploymentType.class)
                : new org.galdevo.compiler.deploymentfile.DeploymentType();
        if (deployment.getCluster() == null) {
            deployment.setCluster(new org.galdevo.compiler.deploymentfile.ClusterType());
        }
        if (deployment.getSecurity() == null) {
            deployment.setSecurity(new org.galdevo.compiler.deploymentfile.SecurityType());
        }
        if (deployment.getCluster().getSitesperhost() > 0) {
            config.m_sitesperhost = deployment.getCluster().getSitesperhost();
        }
        org.galdevo.catalog.Catalog catalog = new org.galdevo.catalog.Catalog();
        java.io.File commands = new java.io.File(m_root, "catalog.txt");
        if (commands.isFile()) {
            catalog.execute(new String(java.nio.file.Files.readAllBytes(commands.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
        } else {
            catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        }
        if (m_cartographer == null) {
            // a single host: its sites hold partitions 0..sitesperhost-1, and it leads them all
            java.util.Set<Integer> partitions = new java.util.TreeSet<>();
            for (int p = 0; p < config.m_sitesperhost; p++) {
                partitions.add(p);
            }
            org.galdevo.iv2.Cartographer cartographer = new org.galdevo.iv2.Cartographer(m_messenger.getHostId(), partitions);
            for (int p : partitions) {
                cartographer.setLeader(p, m_messenger.getHostId());
            }
            cartographer.setLeader(org.galdevo.iv2.MpInitiator.MP_INIT_PID, m_messenger.getHostId());
            m_cartographer = cartographer;
            TheHashinator.initialize(partitions.size());
        }
        // a one-host cluster with the configured sites
        deployment.getCluster().setHostcount(1);
        deployment.getCluster().setSitesperhost(config.m_sitesperhost);
        initialize(new CatalogContext(catalog, deployment, null, 1, 1));
    }

    private volatile org.galdevo.licensing.Licensing m_licensing;

    public void setLicensing(org.galdevo.licensing.Licensing licensing) {
        m_licensing = licensing;
    }

    @Override
    public org.galdevo.licensing.Licensing getLicensing() {
        return m_licensing;
    }


    private final SnapshotCompletionMonitor m_snapshotCompletionMonitor = new SnapshotCompletionMonitor();

    @Override
    public SnapshotCompletionMonitor getSnapshotCompletionMonitor() {
        return m_snapshotCompletionMonitor;
    }



    private volatile ConsumerDRGateway m_consumerDRGateway;
    private volatile DRConsumerEngine m_drConsumerEngine;

    @Override
    public ConsumerDRGateway getConsumerDRGateway() {
        return m_consumerDRGateway;
    }

    public void setConsumerDRGateway(ConsumerDRGateway gateway) {
        m_consumerDRGateway = gateway;
    }

    /** The engine stand-in of the replica side; null when the consumer is not started. */
    public DRConsumerEngine getDRConsumerEngine() {
        return m_drConsumerEngine;
    }

    public void setDRConsumerEngine(DRConsumerEngine engine) {
        m_drConsumerEngine = engine;
    }

    /** The host starts when it is created, the first step of the start. */
    private final java.time.Instant m_hostStartTime = java.time.Instant.now();

    @Override
    public java.time.Instant getHostStartTime() {
        return m_hostStartTime;
    }

    /** The host's state follows its mode: up while running or paused. */
    @Override
    public NodeState getNodeState() {
        switch (m_mode) {
        case INITIALIZING:
            return NodeState.INITIALIZING;
        case SHUTTINGDOWN:
            return NodeState.SHUTTINGDOWN;
        default:
            return NodeState.UP;
        }
    }
}
