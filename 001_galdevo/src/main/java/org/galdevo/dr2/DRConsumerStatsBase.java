/*
 * Declares the column layouts of two consumer statistics sources, one row shape per node and one
 * per producer partition, plus the interval at which rates are computed. Each base source builds
 * its schema from its own enum, whose constants carry the column types. Each also yields no row
 * keys, so on its own a read through it returns an empty table.
 */
package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * The consumer's statistics: the tick at which rates are computed, and the two sources
 * @Statistics reads (DRCONSUMERNODE, DRCONSUMERPARTITION). The bases, created with no
 * dispatcher, answer with no rows; the dispatcher's sources extend them.
 */
public class DRConsumerStatsBase {
    /** Milliseconds between two computations of the replication rates. */
    public static final int STATS_TICK_INTERVAL = Integer.getInteger("DR_STATS_TICK_INTERVAL", 5000);

    public static class DRConsumerNodeStatsBase extends StatsSource {
        /**
         * Column list for the node source, each constant carrying its VoltType.
         */
        public enum DRConsumerNode {
            CLUSTER_ID(VoltType.INTEGER),
            REMOTE_CLUSTER_ID(VoltType.INTEGER),
            STATE(VoltType.STRING),
            REPLICATION_RATE_1M(VoltType.BIGINT),
            REPLICATION_RATE_5M(VoltType.BIGINT),
            REMOTE_CREATION_TIMESTAMP(VoltType.TIMESTAMP);

            public final VoltType m_type;

            DRConsumerNode(VoltType type) {
                m_type = type;
            }
        }

        public DRConsumerNodeStatsBase() {
            super(false);
        }

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            // Hands the enum class to the shared StatsSource helper, which builds the columns from
            // its constants.
            super.populateColumnSchema(columns, DRConsumerNode.class);
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            // No keys for either an interval or a total read, so this base contributes no rows; a
            // subclass must override this to report data.
            return Collections.emptyIterator();
        }
    }

    public static class DRConsumerPartitionStatsBase extends StatsSource {
        /**
         * Column list for the partition source; the identity columns (cluster, remote cluster,
         * partition) come before the per-partition state.
         */
        public enum DRConsumerPartition {
            CLUSTER_ID(VoltType.INTEGER),
            REMOTE_CLUSTER_ID(VoltType.INTEGER),
            PARTITION_ID(VoltType.INTEGER),
            IS_COVERED(VoltType.STRING),
            COVERING_HOST(VoltType.STRING),
            LAST_RECEIVED_TIMESTAMP(VoltType.TIMESTAMP),
            LAST_APPLIED_TIMESTAMP(VoltType.TIMESTAMP),
            IS_PAUSED(VoltType.STRING),
            DUPLICATE_BUFFERS(VoltType.BIGINT),
            IGNORED_BUFFERS(VoltType.BIGINT),
            AVAILABLE_BYTES(VoltType.INTEGER),
            AVAILABLE_BUFFERS(VoltType.INTEGER),
            CONSUMER_LIMIT_TYPE(VoltType.STRING),
            LAST_APPLIED_DR_PROTOCOL(VoltType.INTEGER);

            public final VoltType m_type;

            DRConsumerPartition(VoltType type) {
                m_type = type;
            }
        }

        public DRConsumerPartitionStatsBase() {
            super(false);
        }

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns, DRConsumerPartition.class);
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            // Same empty key set as the node base, whatever the interval flag.
            return Collections.emptyIterator();
        }
    }
}
