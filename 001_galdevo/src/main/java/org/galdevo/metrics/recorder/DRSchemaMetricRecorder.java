package org.galdevo.metrics.recorder;

import java.util.function.BiPredicate;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.VoltTable;
import org.galdevo.metrics.v1.api.Observer;

/**
 * An interface for creating/updating schema metrics
 */
public interface DRSchemaMetricRecorder {

    /**
     * A shared instance, returned by both create and noOp.
     */
    DRSchemaMetricRecorder NOOP = new NoOpDRSchemaMetricRecorder();

    /**
     * Creates the {@code DRSchemaMetricRecorder} based on metrics configuration.
     *
     * @param siteId Site Id required to create tags
     * @param lookup Predicate to lookup mismatched tables
     * @return An instance capable of recording metrics. Never null.
     */
    static DRSchemaMetricRecorder create(SiteId siteId, BiPredicate<Integer, String> lookup) {
        // Metrics are checked once, here; a recorder made while they are off never starts
        // recording later.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDRSchemaMetricRecorder(siteId, lookup);
        }

        // Never null, so callers can invoke the default methods without checking.
        return noOp();
    }

    /**
     * @return The no operation metrics recorder
     */
    static DRSchemaMetricRecorder noOp() {
        // The no-op relies on the interface defaults, which do nothing.
        return NOOP;
    }

    /**
     * Provides the observer
     *
     * @param observer
     */
    default void initialize(Observer observer) {

    }

    /**
     * Sets the stats table
     *
     * @param statsTable
     */
    default void setStatsTable(VoltTable statsTable) {

    }

    /**
     * Clears tags. {@see initialize(Observer)}
     */
    default void onCatalogUpdate() {

    }
}
