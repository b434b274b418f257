/*
 * Stands in for the server core: the components step's start of the replica side. When the
 * catalog enables the DR consumer, the host's engine stand-in registers the consumer's procedures,
 * and the consumer gateway is created with the host's client interface, cartographer, messenger,
 * cluster ids, DR settings and producer gateway, then initialized.
 */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.galdevo.compiler.deploymentfile.DrType;
import org.galdevo.dr2.ConsumerDRGatewayImpl;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.voltcore.logging.VoltLogger;

public class DRConsumerStarter {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    /** Starts the consumer of the running host; null when the catalog does not enable it. */
    public static ConsumerDRGatewayImpl start(GaldeVoInterface host, GaldeVo.Configuration config) {
        CatalogContext catalog = host == null ? null : host.getCatalogContext();
        if (!(host instanceof RealGaldeVo) || catalog == null || !catalog.cluster.getDrconsumerenabled()
                || catalog.getDeployment() == null || catalog.getDeployment().getDr() == null) {
            return null;
        }
        RealGaldeVo realHost = (RealGaldeVo) host;
        int hostId = realHost.getHostMessenger().getHostId();
        Cartographer cartographer = realHost.getCartographer();
        if (cartographer == null) {
            TreeSet<Integer> partitions = new TreeSet<>();
            for (int p = 0; p < config.m_sitesperhost; p++) {
                partitions.add(p);
            }
            cartographer = new Cartographer(hostId, partitions);
            realHost.setCartographer(cartographer);
        }
        // a single host leads the partitions it holds that have no leader yet
        for (int p : cartographer.getPartitionIdsForLocalhost()) {
            if (cartographer.getHSIdForMaster(p) == null) {
                cartographer.setLeader(p, hostId);
            }
        }
        if (cartographer.getHSIdForMaster(MpInitiator.MP_INIT_PID) == null) {
            cartographer.setLeader(MpInitiator.MP_INIT_PID, hostId);
        }
        if (TheHashinator.getCurrentHashinator() == null
                || TheHashinator.getCurrentHashinator().getPartitionCount() != cartographer.getPartitionCount()) {
            TheHashinator.initialize(cartographer.getPartitionCount());
        }
        List<Integer> localPartitions = new ArrayList<>(cartographer.getPartitionIdsForLocalhost());
        localPartitions.remove(Integer.valueOf(MpInitiator.MP_INIT_PID));
        DRConsumerEngine engine = new DRConsumerEngine(localPartitions);
        engine.register(realHost.getClientInterface(), realHost.getStatsAgent());
        realHost.setDRConsumerEngine(engine);

        DrType dr = catalog.getDeployment().getDr();
        ConsumerDRGatewayImpl gateway = new ConsumerDRGatewayImpl(realHost.getClientInterface(), cartographer,
                realHost.getHostMessenger(), (byte) catalog.cluster.getDrclusterid(), (byte) -1,
                config.m_drInterface, config.m_drAgentPortStart, dr, realHost.getNodeDRGateway());
        realHost.setConsumerDRGateway(gateway);
        DRRoleStats.register(realHost);
        log.info("Starting the DR consumer of cluster " + catalog.cluster.getDrclusterid() + " from "
                + (dr.getConnection() == null ? null : dr.getConnection().getSource()));
        gateway.initialize(config.m_startAction, config.m_startAction.doesRecover());
        return gateway;
    }
}
