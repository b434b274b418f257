/* Stands in for the server core: the export manager as the host sees it. */
package org.galdevo.export;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.voltcore.memory.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.ExportStatsRow;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.VoltTable;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.e3.ExportMode;
import org.galdevo.e3.SetupException;

public interface ExportManagerInterface {

    ExportMode getExportMode();

    void startListeners(ClientInterface cif);

    void clearOverflowData() throws SetupException;

    void startPolling(CatalogContext catalogContext);

    void acceptPromotion() throws InterruptedException, ExecutionException;

    int getExportTablesCount();

    int getConnCount();

    void initialize(CatalogContext catalogContext, Map<Integer, Integer> localPartitionsToSites, boolean isRejoin);

    void updateCatalog(CatalogContext catalogContext, boolean requireCatalogDiffCmdsApplyToEE,
            boolean requiresNewExportGeneration, Map<Integer, Integer> localPartitionsToSites);

    void shutdown();

    List<ExportStatsRow> getStats(boolean interval);

    Pair<Long, Long> pushOpaqueTopicBuffer(int partitionId, String topicName, long tupleCount,
            long uniqueId, DBBPool.BBContainer cont);

    long getNextOpaqueTopicOffset(int partitionId, String topicName);

    SnapshotCompletionMonitor.ExportSnapshotTuple getOpaqueTopicSnapshotTuple(int partitionId, String topicName);

    void pushBuffer(int partitionId, String tableName, long startSequenceNumber, long committedSequenceNumber,
            long tupleCount, long uniqueId, long committedSpHandle, DBBPool.BBContainer cont);

    void updateInitialExportStateToSeqNo(int partitionId, String streamName,
            ExportDataSource.StreamStartAction action,
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition);

    void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers);

    void sync();

    ExportStatsBase getExportStats();

    Generation getGeneration();

    void processExportControl(String exportStream, List<String> exportTargets, StreamControlOperation operation,
            VoltTable results);

    void processTopicControl(String topic, StreamControlOperation operation, VoltTable results);

    void invokeMigrateRowsDelete(int partition, String tableName, long deletableTxnId, ProcedureCallback cb);

    void onDrainedSource(String tableName, int partition);

    void waitOnClosingSources();

    void onClosingSource(String tableName, int partition);

    void onClosedSource(String tableName, int partition);

    void releaseResources(List<Integer> removedPartitions);
}
