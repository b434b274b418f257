/*
 * Turns each row of an index statistics table into two observer readings, the entry count and the
 * memory estimate in bytes, tagged by site, partition, table, index and index type. Tag sets are
 * built once per table and index pair and cached in a map. onCatalogUpdate expires every cached
 * tag set through the observer and empties the cache, so rows seen afterwards build fresh tags.
 * setObserver must be called before the other two methods, since both use the observer field.
 */
package org.galdevo.iv2.stats;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.IndexStats;
import org.galdevo.SiteId;
import org.galdevo.VoltTable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultIndexMetricsRecorder implements IndexMetricsRecorder {
    private static final long BYTES_IN_KILOBYTE = 1024;
    private Observer observer;
    /**
     * Keyed by table and index name only; the index type read when a pair's tags are first built
     * stays in those tags until the next catalog update.
     */
    private final Map<TableIndexPair, Tags> tableTags = new HashMap<>();
    private final SiteId siteId;
    private final int partitionId;

    public DefaultIndexMetricsRecorder(SiteId siteId, int partitionId) {
        this.siteId = siteId;
        this.partitionId = partitionId;
    }

    @Override
    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    @Override
    public void recordIndexStats(VoltTable statsTable) {
        // An empty table skips both the loop and the cursor reset.
        if (statsTable.getRowCount() > 0) {
            while (statsTable.advanceRow()) {
                String indexName = statsTable.getString(IndexStats.Index.INDEX_NAME.name());
                String indexType = statsTable.getString(IndexStats.Index.INDEX_TYPE.name());
                String tableName = statsTable.getString(IndexStats.Index.TABLE_NAME.name());

                // The lambda runs only on a cache miss, so steady-state rows reuse the same Tags
                // instance.
                Tags tags = tableTags.computeIfAbsent(new TableIndexPair(tableName, indexName),
                        indexPair -> observer.tags()
                                .with(VoltTag.SITE_ID, siteId.intValue())
                                .with(VoltTag.PARTITION_ID, partitionId)
                                .with(VoltTag.INDEX_NAME, indexPair.getIndexName())
                                .with(VoltTag.INDEX_TYPE, indexType)
                                .with(VoltTag.TABLE_NAME, indexPair.getTableName())
                                .create());

                long entryCount = statsTable.getLong(IndexStats.Index.ENTRY_COUNT.name());
                // The column is treated as kilobytes: an estimate of 3 is recorded as 3072 bytes.
                long memoryEstimate = statsTable.getLong(IndexStats.Index.MEMORY_ESTIMATE.name()) * BYTES_IN_KILOBYTE;

                observer.record(VoltMetric.INDEX_ENTRY_COUNT, entryCount, tags);
                observer.record(VoltMetric.INDEX_MEMORY_ESTIMATE, memoryEstimate, tags);
            }

            // Rewinds the cursor so other readers of the same table can iterate it again after
            // this pass.
            statsTable.resetRowPosition();
        }
    }

    @Override
    public void onCatalogUpdate() {
        // Expiring before clearing releases each tag set with the observer; clearing alone would
        // only drop the local references.
        tableTags.values().forEach(tags -> observer.expireTags(tags));
        tableTags.clear();
    }

    static class TableIndexPair {
        private final String tableName;
        private final String indexName;

        TableIndexPair(String tableName, String indexName) {
            this.tableName = tableName;
            this.indexName = indexName;
        }

        public String getIndexName() {
            return indexName;
        }

        public String getTableName() {
            return tableName;
        }

        @Override
        public int hashCode() {
            // XOR of both names gives equal hashes for equal pairs; a null name throws
            // NullPointerException here.
            return indexName.hashCode() ^ tableName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TableIndexPair) {
                TableIndexPair pair = (TableIndexPair) obj;
                return getIndexName().equals(pair.getIndexName()) && getTableName().equals(pair.getTableName());
            }
            return false;
        }
    }
}
