/* Stands in for the server core: the column layouts of the producer's statistics
 * (DRPRODUCERPARTITION, DRPRODUCERNODE, DRPRODUCERCLUSTER); the producer's sources extend them. */
package org.galdevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Groups three statistics sources whose columns come from their enums, each column typed by its
 * constant's VoltType. The partition and node sources pass their enum to StatsSource's
 * populateColumnSchema, while the cluster source adds only its own five columns. Every source's
 * row key iterator is empty, so in this stub none of them yields a row.
 */
public class DRProducerStatsBase {

    public static class DRProducerPartitionStatsBase extends StatsSource {
        public enum DRProducerPartition {
            CLUSTER_ID(VoltType.INTEGER),
            REMOTE_CLUSTER_ID(VoltType.INTEGER),
            PARTITION_ID(VoltType.INTEGER),
            STREAMTYPE(VoltType.STRING),
            TOTALBYTES(VoltType.BIGINT),
            TOTALBYTESINMEMORY(VoltType.BIGINT),
            TOTALBUFFERS(VoltType.BIGINT),
            LASTQUEUEDDRID(VoltType.BIGINT),
            LASTACKDRID(VoltType.BIGINT),
            LASTQUEUEDTIMESTAMP(VoltType.TIMESTAMP),
            LASTACKTIMESTAMP(VoltType.TIMESTAMP),
            ISSYNCED(VoltType.STRING),
            MODE(VoltType.STRING),
            QUEUE_GAP(VoltType.BIGINT),
            CONNECTION_STATUS(VoltType.STRING),
            AVAILABLE_BYTES(VoltType.INTEGER),
            AVAILABLE_BUFFERS(VoltType.INTEGER),
            CONSUMER_LIMIT_TYPE(VoltType.STRING),
            DR_ROUNDTRIPTIME_1MINUTE_MAX(VoltType.BIGINT),
            DR_ROUNDTRIPTIME_1MINUTE_AVG(VoltType.BIGINT),
            DR_ROUNDTRIPTIME_5MINUTE_MAX(VoltType.BIGINT),
            DR_ROUNDTRIPTIME_5MINUTE_AVG(VoltType.BIGINT),
            CURRENT_DR_PROTOCOL(VoltType.INTEGER),
            SUPPORTED_DR_PROTOCOL(VoltType.INTEGER);

            public final VoltType m_type;

            DRProducerPartition(VoltType type) {
                m_type = type;
            }
        }

        public DRProducerPartitionStatsBase() {
            super(false);
        }

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns, DRProducerPartition.class);
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            return Collections.emptyIterator();
        }
    }

    public static class DRProducerNodeStatsBase extends StatsSource {
        public enum DRProducerNode {
            CLUSTER_ID(VoltType.INTEGER),
            REMOTE_CLUSTER_ID(VoltType.INTEGER),
            STATE(VoltType.STRING),
            SYNCSNAPSHOTSTATE(VoltType.STRING),
            ROWSINSYNCSNAPSHOT(VoltType.BIGINT),
            ROWSACKEDFORSYNCSNAPSHOT(VoltType.BIGINT),
            QUEUEDEPTH(VoltType.BIGINT),
            REMOTECREATIONTIMESTAMP(VoltType.TIMESTAMP);

            public final VoltType m_type;

            DRProducerNode(VoltType type) {
                m_type = type;
            }
        }

        public DRProducerNodeStatsBase() {
            super(false);
        }

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns, DRProducerNode.class);
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            return Collections.emptyIterator();
        }
    }

    public static class DRProducerClusterStatsBase extends StatsSource {
        public enum DRProducerCluster {
            CLUSTER_ID(VoltType.INTEGER),
            REMOTE_CLUSTER_ID(VoltType.INTEGER),
            STATE(VoltType.STRING),
            LAST_FAILURE_CODE(VoltType.TINYINT),
            SUPPORTED_DR_PROTOCOL(VoltType.INTEGER);

            public final VoltType m_type;

            DRProducerCluster(VoltType type) {
                m_type = type;
            }
        }

        public DRProducerClusterStatsBase() {
            super(false);
        }

        /** Only the cluster's own columns: its rows are filled from the first column, without the common ones. */
        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            for (DRProducerCluster c : DRProducerCluster.values()) {
                columns.add(new VoltTable.ColumnInfo(c.name(), c.m_type));
            }
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            return Collections.emptyIterator();
        }
    }
}
