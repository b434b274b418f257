/* Stands in for the server core: the running host. */
package org.galdevo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.voltcore.messaging.HostMessenger;
import org.galdevo.iv2.Cartographer;
import org.galdevo.settings.ClusterSettingsRef;

public class RealGaldeVo implements GaldeVoInterface {
    /** The database software version that licenses' version ranges are checked against. */
    static final String VERSION = "1.0";

    private volatile CatalogContext m_catalogContext;

    @Override
    public String getVersionString() {
        return VERSION;
    }

    /** Null until a catalog has been loaded. */
    @Override
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    public int getHostCount() {
        return m_clusterSettings.get() == null ? 1 : m_clusterSettings.get().hostcount();
    }

    private HostMessenger m_messenger;

    @Override
    public boolean isClusterComplete() {
        return true;
    }

    // No DR runs in this host, so no recovery needs the survivor check.
    @Override
    public boolean doRecoverCheck() {
        return false;
    }

    @Override
    public HostMessenger getHostMessenger() {
        return m_messenger;
    }

    private ClientInterface m_clientInterface;
    private Cartographer m_cartographer;
    private final ClusterSettingsRef m_clusterSettings = new ClusterSettingsRef();
    private final ScheduledExecutorService m_ses = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "Host scheduler");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger m_partitionLeaderMigrations = new AtomicInteger();

    public RealGaldeVo() {
    }

    public RealGaldeVo(HostMessenger messenger, CatalogContext catalogContext, ClientInterface clientInterface,
            Cartographer cartographer) {
        m_messenger = messenger;
        m_catalogContext = catalogContext;
        m_clientInterface = clientInterface;
        m_cartographer = cartographer;
    }

    @Override
    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    @Override
    public Cartographer getCartographer() {
        return m_cartographer;
    }

    public ClusterSettingsRef getClusterSettings() {
        return m_clusterSettings;
    }

    @Override
    public ScheduledExecutorService getSES(boolean priority) {
        return m_ses;
    }

    @Override
    public ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long interval, TimeUnit unit) {
        if (interval > 0) {
            return m_ses.scheduleWithFixedDelay(work, initialDelay, interval, unit);
        }
        return m_ses.schedule(work, initialDelay, unit);
    }

    @Override
    public NodeDRGateway getNodeDRGateway() {
        return null;
    }

    /** Partition leaders move to balance the hosts after the host count changed */
    public void startMigratePartitionLeaderTask() {
        m_partitionLeaderMigrations.incrementAndGet();
    }
}
