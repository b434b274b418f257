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
        org.galdevo.sysprocs.TopicsProcedures.register(this);
        GaldeVo.setInstance(this);
        m_mode = OperationMode.RUNNING;
    }

    public void setCatalogContext(CatalogContext context) {
        m_catalogContext = context;
    }

    public void shutdown() throws InterruptedException {
        m_mode = OperationMode.SHUTTINGDOWN;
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
}
