/* Stands in for the server core: the EXPORT statistics table, one row per stream partition and
 * target, built from the export manager's rows. */
package org.galdevo;

import java.util.List;

public class ExportStatsBase {

    public static VoltTable.ColumnInfo[] columns() {
        return new VoltTable.ColumnInfo[] {
            new VoltTable.ColumnInfo("PARTITION_ID", VoltType.INTEGER),
            new VoltTable.ColumnInfo("SITE_ID", VoltType.INTEGER),
            new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
            new VoltTable.ColumnInfo("TARGET", VoltType.STRING),
            new VoltTable.ColumnInfo("ACTIVE", VoltType.STRING),
            new VoltTable.ColumnInfo("TUPLE_COUNT", VoltType.BIGINT),
            new VoltTable.ColumnInfo("TUPLE_PENDING", VoltType.BIGINT),
            new VoltTable.ColumnInfo("LAST_QUEUED_TIMESTAMP", VoltType.BIGINT),
            new VoltTable.ColumnInfo("LAST_ACKED_TIMESTAMP", VoltType.BIGINT),
            new VoltTable.ColumnInfo("AVERAGE_LATENCY", VoltType.BIGINT),
            new VoltTable.ColumnInfo("MAX_LATENCY", VoltType.BIGINT),
            new VoltTable.ColumnInfo("QUEUE_GAP", VoltType.BIGINT),
            new VoltTable.ColumnInfo("STATUS", VoltType.STRING)
        };
    }

    /** The rows the host's export manager reports now. */
    public VoltTable getStatsTable(boolean interval) {
        VoltTable t = new VoltTable(columns());
        List<ExportStatsRow> rows = GaldeVo.getExportManager().getStats(interval);
        for (ExportStatsRow r : rows) {
            t.addRow(r.m_partitionId, r.m_siteId, r.m_sourceName, r.m_exportTarget, r.m_exportingRole,
                    r.m_tupleCount, r.m_tuplesPending, r.m_lastQueuedTimestamp, r.m_lastAckedTimestamp,
                    r.m_averageLatency, r.m_maxLatency, r.m_queueGap, r.m_status);
        }
        return t;
    }
}
