/* Stands in for the server core: the EXPORT statistics source, one row per stream partition and
 * target, built from the rows of the export manager the host created. */
package org.galdevo;

import java.util.ArrayList;
import java.util.Iterator;

import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.export.ExportManagerInterface;

public class ExportStatsBase extends StatsSource {

    public enum Export {
        PARTITION_ID(VoltType.INTEGER), SITE_ID(VoltType.INTEGER), SOURCE(VoltType.STRING), TARGET(VoltType.STRING),
        ACTIVE(VoltType.STRING), TUPLE_COUNT(VoltType.BIGINT), TUPLE_PENDING(VoltType.BIGINT),
        LAST_QUEUED_TIMESTAMP(VoltType.BIGINT), LAST_ACKED_TIMESTAMP(VoltType.BIGINT),
        AVERAGE_LATENCY(VoltType.BIGINT), MAX_LATENCY(VoltType.BIGINT), QUEUE_GAP(VoltType.BIGINT),
        STATUS(VoltType.STRING);

        public final VoltType m_type;

        Export(VoltType type) {
            m_type = type;
        }
    }

    public ExportStatsBase() {
        super(false);
    }

    @Override
    protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
        super.populateColumnSchema(columns, Export.class);
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        ExportManagerInterface manager = GaldeVo.getExportManager();
        ArrayList<Object> rows = new ArrayList<>();
        if (manager != null) {
            rows.addAll(manager.getStats(interval));
        }
        return rows.iterator();
    }

    @Override
    protected int updateStatsRow(Object rowKey, Object[] rowValues) {
        int offset = super.updateStatsRow(rowKey, rowValues);
        ExportStatsRow r = (ExportStatsRow) rowKey;
        Object[] values = {r.m_partitionId, r.m_siteId, r.m_sourceName, r.m_exportTarget, r.m_exportingRole,
                r.m_tupleCount, r.m_tuplesPending, r.m_lastQueuedTimestamp, r.m_lastAckedTimestamp,
                r.m_averageLatency, r.m_maxLatency, r.m_queueGap, r.m_status};
        System.arraycopy(values, 0, rowValues, offset, values.length);
        return offset;
    }
}
