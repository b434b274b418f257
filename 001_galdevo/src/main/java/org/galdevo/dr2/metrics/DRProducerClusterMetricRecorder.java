package org.galdevo.dr2.metrics;

import java.util.Collection;

import org.galdevo.MetricsConfiguration;
import org.galdevo.dr2.DRProducerClusterStats;
import org.galdevo.metrics.v1.api.ObserverCreator;

/**
 * Recorder of DR producer cluster related metrics
 */
public interface DRProducerClusterMetricRecorder {
    /**
     * Shared instance made only of the empty defaults, so callers need no null checks when metrics
     * are disabled.
     */
    DRProducerClusterMetricRecorder NOOP = new DRProducerClusterMetricRecorder() {};

    /**
     * Creates a DRProducerClusterMetricRecorder, based on MetricsConfiguration.areMetricsEnabled flag it returns
     * DefaultDRProducerClusterMetricRecorder or NOOP instance
     * @return DRProducerClusterMetricRecorder NOOP or Default instance
     */
    static DRProducerClusterMetricRecorder create() {
        // The flag is read only here, so a NOOP returned now never starts recording if metrics are
        // enabled later.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDRProducerClusterMetricRecorder(ObserverCreator.get().threadSafe());
        }
        return NOOP;
    }

    /**
     * Sets DRProducerClusterStats from internal system statistics
     * @param stats snapshot of DRProducerClusterStats information
     */
    default void setStats(Collection<DRProducerClusterStats> stats) {}

    /**
     * Removes stored information about given consumer cluster when removal event occurs
     * @param remoteClusterId ID of consumer cluster
     */
    default void onConsumerClusterRemoval(byte remoteClusterId) {}
}
