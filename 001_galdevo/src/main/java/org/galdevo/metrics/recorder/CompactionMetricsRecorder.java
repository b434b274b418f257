package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;

/**
 * An interface that defines how to capture the compaction metrics.
 *
 */
public interface CompactionMetricsRecorder {

    /**
     * Records the compaction metrics.
     *
     * @param tableName         Name of the table
     * @param isReplicated      Indicator if the table is replicated or not
     * @param relocatedCount    The number of relocated tuples
     * @param percentFragmented The percentage of table blocks fragmented after the compaction process
     * @param executionTime     The total execution time of the compaction process
     */
    void recordMetrics(
            String tableName,
            boolean isReplicated,
            long relocatedCount,
            double percentFragmented,
            long executionTime);

    /**
     * Notify the implementation that the catalog has been updated.
     * <p>
     * So the implementation can further release/create tags.
     * </p>
     *
     * @param tables The tables of the new catalog
     */
    void onCatalogUpdate(CatalogMap<Table> tables);

    /**
     * Creates compaction metrics recorder depending on the metrics configuration.
     *
     * @param siteId Site ID to use for default implementation.
     * @param partitionId Partition ID to use for default implementation.
     * @return Default implementation of the {@code CompactionMetricsRecorder} or noop implementation.
     */
    static CompactionMetricsRecorder create(final SiteId siteId, final int partitionId) {
        // Metrics are checked once, at creation; a recorder made while they are off stays no-op
        // for its lifetime.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultCompactionMetricsRecorder(siteId, partitionId);
        }

        // Callers always get a non-null recorder, so they never need a null check before
        // recording.
        return noOp();
    }

    /**
     * Each call builds a new no-op instance rather than sharing one.
     */
    static CompactionMetricsRecorder noOp() {
        return new NoOpCompactionMetricsRecorder();
    }
}
