/*
 * Stands in for the server core: the components step's start of export. The host creates the
 * export manager (which creates the topics gateway), initializes it with the partitions of its
 * sites, recovers the stored state of its stream partitions when it starts over an existing export
 * overflow, starts its listeners and polling, registers @ExportControl, and then leads its
 * partitions, as the leader repair tells the client interface.
 */
package org.galdevo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.SetupException;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.DurableCursor;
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
        if (config.m_startAction == StartAction.START || config.m_startAction.doesRecover()) {
            recoverStreams(manager, realHost, partitionsToSites.keySet());
        }
        realHost.getStatsAgent().registerGlobalStatsSource(StatsSelector.EXPORT, manager.getExportStats());
        manager.startListeners(realHost.getClientInterface());
        manager.startPolling(context);
        realHost.getClientInterface().registerProcedure("@ExportControl", (user, params) -> {
            VoltTable results = new VoltTable(new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
                    new VoltTable.ColumnInfo("TARGET", VoltType.STRING),
                    new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("STATUS", VoltType.STRING),
                    new VoltTable.ColumnInfo("REASON", VoltType.STRING));
            manager.processExportControl((String) params[0], Arrays.asList((String[]) params[1]),
                    StreamControlOperation.valueOf(((String) params[2]).toUpperCase()), results);
            return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[] {results}, null);
        });
        for (int partition : realHost.getLeaderPartitionIds()) {
            realHost.getClientInterface().repairCompleted(partition, CoreUtils.getHSIdFromHostAndSite(hostId, partition));
        }
        return manager;
    }

    /**
     * Recovers each local stream partition that has stored state, as the snapshot and the command
     * log would: its last sequence number is the last row kept in its queue or acknowledged in the
     * durable cursor, so polling resumes after the acknowledged rows and new rows are numbered on.
     */
    private static void recoverStreams(E3ExportManager manager, RealGaldeVo host, Set<Integer> partitions) {
        DurableCursor cursor = null;
        try {
            cursor = DurableCursor.recoverBestCursor(new File(host.getExportCursorPath()),
                    E3ExportManager.EXPORT_CURSOR_FILE_PREFIX);
        }
        catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Unable to read the export cursor", true, e);
        }
        for (Table table : host.getCatalogContext().database.getTables()) {
            if (!TableType.isStream(table.getTabletype())) {
                continue;
            }
            for (int partition : partitions) {
                E3ExportDataSource source = manager.getSource(new E3TopicPartition(table.getTypeName(), partition));
                if (source == null) {
                    continue;
                }
                ExportSequenceNumberTracker stored = source.getInitialTracker();
                long lastSeqNo = Math.max(stored.isEmpty() ? 0 : stored.getLastSeqNo(),
                        cursor == null ? 0 : cursor.getCursor(table.getTypeName(), partition));
                if (lastSeqNo > 0) {
                    manager.updateInitialExportStateToSeqNo(partition, table.getTypeName(),
                            ExportDataSource.StreamStartAction.RECOVER, Map.of(partition,
                                    new SnapshotCompletionMonitor.ExportSnapshotTuple(0, lastSeqNo,
                                            source.getGenerationIdCreated())));
                }
            }
        }
    }
}
