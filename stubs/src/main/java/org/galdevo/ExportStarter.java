/*
 * Stands in for the server core: the components step's start of export. The host creates the
 * export manager (which creates the topics gateway), initializes it with the partitions of its
 * sites, starts its listeners and polling, and then leads its partitions, as the leader repair
 * tells the client interface.
 */
package org.galdevo;

import java.util.Map;
import java.util.TreeMap;

import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.SetupException;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.voltcore.utils.CoreUtils;

public class ExportStarter {

    /** Starts the export manager of the running host; null when the host has no catalog or cartographer. */
    public static E3ExportManager start(GaldeVoInterface host, GaldeVo.Configuration config) {
        if (!(host instanceof RealGaldeVo) || host.getCatalogContext() == null || host.getCartographer() == null) {
            return null;
        }
        RealGaldeVo realHost = (RealGaldeVo) host;
        CatalogContext context = realHost.getCatalogContext();
        int hostId = realHost.getHostMessenger().getHostId();
        Cartographer cartographer = realHost.getCartographer();
        Map<Integer, Integer> partitionsToSites = new TreeMap<>();
        for (int partition : cartographer.getPartitionIdsForLocalhost()) {
            if (partition != MpInitiator.MP_INIT_PID) {
                partitionsToSites.put(partition, partitionsToSites.size());
            }
        }
        E3ExportManager manager;
        try {
            manager = new E3ExportManager(hostId, config, context, realHost.getHostMessenger());
        }
        catch (SetupException e) {
            GaldeVo.crashLocalGaldeVo("Unable to start export", true, e);
            return null;
        }
        GaldeVo.setExportManager(manager);
        manager.initialize(context, partitionsToSites, false);
        realHost.getStatsAgent().registerGlobalStatsSource(StatsSelector.EXPORT, manager.getExportStats());
        manager.startListeners(realHost.getClientInterface());
        manager.startPolling(context);
        for (int partition : partitionsToSites.keySet()) {
            if (Long.valueOf(CoreUtils.getHSIdFromHostAndSite(hostId, partition))
                    .equals(cartographer.getHSIdForSinglePartitionMaster(partition))) {
                realHost.getClientInterface().repairCompleted(partition, CoreUtils.getHSIdFromHostAndSite(hostId, partition));
            }
        }
        return manager;
    }
}
