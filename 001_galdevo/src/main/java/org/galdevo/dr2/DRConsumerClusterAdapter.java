/*
 * Gives the consumer the facts of its own cluster that it needs to reach and talk to producers:
 * the producer hosts from the deployment's DR connection source, whether consuming is switched on,
 * whether the role is XDCR, the TLS context, the cluster's identity, partition count, ZooKeeper
 * and catalog commands. The implementation reads most values from the running host instance on
 * each call. The DR config is re-read from the current catalog whenever the catalog has one. The
 * TLS context and partition count are cached: the context is replaced only by
 * updateConfiguredSslContext, and the count is cleared by resetPartitionCount.
 */
package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.InstanceId;
import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.DrType;

import com.google_voltpatches.common.net.HostAndPort;

import io.netty.handler.ssl.SslContext;

/**
 * What the consumer needs to know of its own cluster: the producer hosts it is configured to
 * connect to, its DR interface and TLS setup, its identity, ZooKeeper and catalog.
 */
public interface DRConsumerClusterAdapter {
    /** The DR port of a producer host given without one. */
    int DEFAULT_DR_PORT = 5555;

    List<HostAndPort> getConfiguredProducerHosts();

    boolean isConsumerConnectionEnabled();

    /** Whether the clusters replicate both ways (XDCR). */
    boolean isActiveActive();

    void updateConfiguredSslContext();

    /** Null when connections to producers are plain. */
    SslContext getConfiguredSslContext();

    boolean isSslHostCheckConfigured();

    long getClusterCreateTime();

    InstanceId getInstanceId();

    String getDRInterface();

    int getDRPort();

    int getPartitionCount();

    void resetPartitionCount();

    DRCatalogCommands getLocalCatalogCommands(int protocolVersion);

    ZooKeeper getZK();

    int getLiveHostCount();

    int getHostId();

    void onSyncSnapshotCompletion();

    /** The adapter over the running host. */
    class DRConsumerClusterAdapterImpl implements DRConsumerClusterAdapter {
        private static final VoltLogger log = new VoltLogger("DRAGENT");

        private final String m_drInterface;
        private final int m_drPort;
        /**
         * Starts as the constructor's value. drConfig() replaces it whenever the current catalog's
         * deployment has a DR element, so it is the fallback while no catalog is available. It may
         * be null.
         */
        private volatile DrType m_drConfig;
        private volatile SslContext m_sslContext;
        /**
         * -1 means not yet read. getPartitionCount loads it from the cartographer on first use,
         * and resetPartitionCount sets it back to -1 so the next call reads it again.
         */
        private volatile int m_partitionCount = -1;

        public DRConsumerClusterAdapterImpl(String drInterface, int drPort, DrType drConfig) {
            m_drInterface = drInterface;
            m_drPort = drPort;
            m_drConfig = drConfig;
        }

        /** Parses "host[:port],host[:port],..." (no port means the default DR port). */
        public static List<HostAndPort> getProducerHostsList(String source) {
            // Splits on commas, trims, and skips empty pieces. For example "a:5556, b ,," gives
            // a:5556 and b:5555, and a null source gives an empty list. Guava's fromString throws
            // IllegalArgumentException on a malformed entry, and the exception leaves this method.
            // withDefaultPort keeps any port that was given explicitly.
            List<HostAndPort> hosts = new ArrayList<>();
            if (source == null) {
                return hosts;
            }
            for (String host : source.split(",")) {
                host = host.trim();
                if (!host.isEmpty()) {
                    hosts.add(HostAndPort.fromString(host).withDefaultPort(DEFAULT_DR_PORT));
                }
            }
            return hosts;
        }

        private static CatalogContext catalog() {
            return GaldeVo.instance().getCatalogContext();
        }

        private DrType drConfig() {
            CatalogContext catalog = catalog();
            // Only a non-null DR element replaces the cached config. Otherwise the last value seen
            // is returned, which may be null.
            if (catalog != null && catalog.getDeployment() != null && catalog.getDeployment().getDr() != null) {
                m_drConfig = catalog.getDeployment().getDr();
            }
            return m_drConfig;
        }

        @Override
        public List<HostAndPort> getConfiguredProducerHosts() {
            DrType dr = drConfig();
            // A missing DR config or connection element becomes a null source, which gives an
            // empty list.
            return getProducerHostsList(dr == null || dr.getConnection() == null ? null : dr.getConnection().getSource());
        }

        @Override
        public boolean isConsumerConnectionEnabled() {
            DrType dr = drConfig();
            // All of these must hold: a catalog exists, the cluster's consumer-enabled flag is
            // set, and the DR config has a connection that is enabled. Each check guards the
            // dereference that follows it.
            return catalog() != null && catalog().cluster.getDrconsumerenabled()
                    && dr != null && dr.getConnection() != null && dr.getConnection().isEnabled();
        }

        @Override
        public boolean isActiveActive() {
            // False when there is no catalog; otherwise the catalog's DR role string must equal
            // the XDCR value.
            return catalog() != null && DrRoleType.XDCR.value().equals(catalog().cluster.getDrrole());
        }

        @Override
        public void updateConfiguredSslContext() {
            // The field is assigned only on success, so when makeSslContext fails the previous
            // context stays in place, and the exception is logged and rethrown to the caller.
            try {
                m_sslContext = DRConsumerSslSetup.makeSslContext();
            } catch (RuntimeException e) {
                log.error("Failed to set up TLS for DR connections", e);
                throw e;
            }
        }

        @Override
        public SslContext getConfiguredSslContext() {
            return m_sslContext;
        }

        @Override
        public boolean isSslHostCheckConfigured() {
            // Read from a system property on every call; an absent property, or any value other
            // than "true" (ignoring case), gives false.
            return Boolean.getBoolean("DR_SSL_HOST_CHECK");
        }

        @Override
        public long getClusterCreateTime() {
            return GaldeVo.instance().getClusterCreateTime();
        }

        @Override
        public InstanceId getInstanceId() {
            return GaldeVo.instance().getHostMessenger().getInstanceId();
        }

        @Override
        public String getDRInterface() {
            return m_drInterface;
        }

        @Override
        public int getDRPort() {
            return m_drPort;
        }

        @Override
        public int getPartitionCount() {
            if (m_partitionCount < 0) {
                m_partitionCount = GaldeVo.instance().getCartographer().getPartitionCount();
            }
            return m_partitionCount;
        }

        @Override
        public void resetPartitionCount() {
            m_partitionCount = -1;
        }

        @Override
        public DRCatalogCommands getLocalCatalogCommands(int protocolVersion) {
            // Serializes the current catalog's commands in the format of the requested protocol
            // version.
            return DRCatalogDiffEngineHelper.serializeCatalogCommandsForDr(catalog().catalog, protocolVersion);
        }

        @Override
        public ZooKeeper getZK() {
            return GaldeVo.instance().getHostMessenger().getZK();
        }

        @Override
        public int getLiveHostCount() {
            return GaldeVo.instance().getHostMessenger().getLiveHostIds().size();
        }

        @Override
        public int getHostId() {
            return GaldeVo.instance().getHostMessenger().getHostId();
        }

        @Override
        public void onSyncSnapshotCompletion() {
            log.info("DR sync snapshot applied");
        }
    }
}
