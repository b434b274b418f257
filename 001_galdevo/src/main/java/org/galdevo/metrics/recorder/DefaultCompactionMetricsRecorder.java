/*
 * Records per-table compaction metrics and releases the tags of tables that were dropped.
 * recordMetrics builds one tag set per table name the first time it sees that name, caches it in a
 * concurrent map, and feeds four metrics through a thread-safe observer. onCatalogUpdate compares
 * the cached names with the new catalog's names and expires the tags of names that are gone.
 */
package org.galdevo.metrics.recorder;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.galdevo.SiteId;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * {@code CompactionMetricsRecorder} default implementation.
 *
 */
public class DefaultCompactionMetricsRecorder implements CompactionMetricsRecorder {

    /**
     * Keyed by the table name exactly as passed to recordMetrics. onCatalogUpdate compares these
     * keys with upper-cased catalog names, so a key is kept only if it matches that upper-cased
     * form.
     */
    private final Map<String, Tags> tableTags = new ConcurrentHashMap<>();
    private final Observer observer;
    private final SiteId siteId;
    private final int partitionId;

    public DefaultCompactionMetricsRecorder(final SiteId siteId, final int partitionId) {
        this.observer = ObserverCreator.get().threadSafe();
        this.siteId = siteId;
        this.partitionId = partitionId;
    }

    @Override
    public void recordMetrics(
            final String tableName,
            final boolean isReplicated,
            final long relocatedCount,
            final double percentFragmented,
            final long executionTime) {

        // The first call for a table fixes its tags, including the partition choice from
        // isReplicated. Later calls reuse the cached tags even if they pass a different flag.
        final Tags tags = tableTags.computeIfAbsent(tableName, name -> createTags(tableName, isReplicated));

        // Track the number of compaction invocations
        observer.increment(VoltMetric.COMPACTION_INVOKED, tags);

        // Track execution time
        observer.recordTime(VoltMetric.COMPACTION_EXECUTION, executionTime, TimeUnit.MILLISECONDS, tags);

        // Track relocation counts in a histogram
        observer.recordHistogram(VoltMetric.COMPACTION_RELOCATED, relocatedCount, tags);

        // Track the fragmented percentage, scaled by 100 and rounded to a whole number
        observer.record(
                VoltMetric.COMPACTION_FRAGMENTED,
                (int) Math.round(percentFragmented * 100.0),
                tags);
    }

    @Override
    public void onCatalogUpdate(final CatalogMap<Table> tables) {
        final Set<String> newTableNames = new HashSet<>();
        for (Table t : tables) {
            newTableNames.add(t.getTypeName().toUpperCase());
        }
        // Holds the names that are cached but missing from the new catalog. For example, cached
        // {A, B} and catalog {B, C} give {A}, whose tags are then removed and expired.
        Sets.SetView<String> removedTables = Sets.difference(tableTags.keySet(), newTableNames);
        removedTables.forEach(tableName -> {
            Tags tags = tableTags.remove(tableName);
            observer.expireTags(tags);
        });
    }

    private Tags createTags(final String tableName, final boolean isReplicated) {
        // Replicated tables are tagged with the multi-partition initiator's partition ID instead
        // of this site's partitionId.
        return observer.tags()
                .with(VoltTag.SITE_ID, siteId.intValue())
                .with(VoltTag.PARTITION_ID, isReplicated ? MpInitiator.MP_INIT_PID : partitionId)
                .with(VoltTag.TABLE_NAME, tableName)
                .create();
    }
}
