/*
 * Reports DR schema match status and change tuple counts for each table. initialize stores the
 * observer and registers a handoff callback. That callback turns the latest stats table, filtered
 * through the mismatch lookup, into schema states and records each one. setStatsTable replaces the
 * table the next handoff reads, and onCatalogUpdate expires and clears all cached tags. initialize
 * must be called before onCatalogUpdate, because onCatalogUpdate uses the observer.
 */
package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.SiteId;
import org.galdevo.VoltTable;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.utils.DRSchemaState;

/**
 * Default version of tracking DR schema metric on table level.
 */
public class DefaultDRSchemaMetricRecorder implements DRSchemaMetricRecorder {

    private final SiteId siteId;
    /**
     * Caches tags per schema-state key in a plain HashMap. It is filled by the handoff callback
     * and emptied by onCatalogUpdate.
     */
    private final Map<String, Tags> tableTags = new HashMap<>();
    private final BiPredicate<Integer, String> mismatchedDRTablesLookup;
    /**
     * Volatile so that each handoff reads the table most recently passed to setStatsTable.
     */
    private volatile VoltTable statsTable;
    private Observer observer;

    public DefaultDRSchemaMetricRecorder(final SiteId siteId, final BiPredicate<Integer, String> lookup) {
        this.siteId = siteId;
        this.mismatchedDRTablesLookup = lookup;
    }

    @Override
    public void initialize(Observer observer) {
        this.observer = observer;
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) ->
                DRSchemaState
                        .toCollection(this.statsTable, mismatchedDRTablesLookup)
                        .forEach(drSchemaState -> recordSchemaChange(drSchemaState, directObserver)));
    }

    @Override
    public void setStatsTable(VoltTable statsTables) {
        this.statsTable = statsTables;
    }

    @Override
    public void onCatalogUpdate() {
        // After the map is cleared, the next handoff rebuilds the tags from the new schema states.
        tableTags.values().forEach(tags -> observer.expireTags(tags));
        tableTags.clear();
    }

    @VisibleForTesting
    Tags getTags(String key) {
        return tableTags.get(key);
    }

    private void recordSchemaChange(final DRSchemaState drSchemaState, final DirectObserver directObserver) {
        Tags tags = computeTagsIfAbsentKey(drSchemaState);
        directObserver.recordMetadata(
                VoltMetric.DR_SCHEMA_CHANGE, tags,
                Pair.of(VoltTag.DR_SCHEMA_CHANGE_MATCH, String.valueOf(drSchemaState.getMatch())));

        directObserver.record(
                VoltMetric.DR_SCHEMA_CHANGE_TUPLE_COUNT,
                tags,
                drSchemaState.getChangeCounter());
    }

    private Tags computeTagsIfAbsentKey(DRSchemaState drSchemaState) {
        // Tags for a key are built once, from the first state seen with that key. Later states
        // with the same key reuse them until the next catalog update.
        return tableTags.computeIfAbsent(drSchemaState.getKey(), name -> observer.tags()
                .with(VoltTag.SITE_ID, siteId.intValue())
                .with(VoltTag.TABLE_NAME, drSchemaState.getTableName())
                .with(VoltTag.TABLE_TYPE, drSchemaState.getTableType())
                .with(VoltTag.CLUSTER_ID, drSchemaState.getClusterId())
                .with(VoltTag.REMOTE_CLUSTER_ID, drSchemaState.getRemoteClusterId())
                .create());
    }
}
