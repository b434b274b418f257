package org.galdevo.dr2.metrics;

import java.util.Collection;

import org.galdevo.DRProducerNodeStats;
import org.galdevo.MetricsConfiguration;
import org.galdevo.metrics.v1.api.ObserverCreator;

/**
 * Recorder of DR producer node related metrics
 */
public interface DRProducerNodeMetricRecorder {
    /**
     * Shared instance made only of the empty defaults, handed to every caller while metrics are
     * disabled.
     */
    DRProducerNodeMetricRecorder NOOP = new DRProducerNodeMetricRecorder() {};

    /**
     * Creates a DRProducerNodeMetricRecorder, based on MetricsConfiguration.areMetricsEnabled flag it returns
     * DefaultDRProducerNodeMetricRecorder or NOOP instance
     * @return DRProducerNodeMetricRecorder NOOP or Default instance
     */
    static DRProducerNodeMetricRecorder create() {
        // Checked once per create call; the recorder returned does not switch if the flag changes
        // afterwards.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDRProducerNodeMetricRecorder(ObserverCreator.get().threadSafe());
        }
        return NOOP;
    }

    /**
     * Sets DRProducerNodeStats from internal system statistics
     * @param stats snapshot of DRProducerNodeStats information
     */
    default void setStats(Collection<DRProducerNodeStats> stats) {}

    /**
     * Removes stored information about given consumer cluster when removal event occurs
     * @param remoteClusterId ID of consumer cluster
     */
    default void onConsumerClusterRemoval(byte remoteClusterId) {}
}
