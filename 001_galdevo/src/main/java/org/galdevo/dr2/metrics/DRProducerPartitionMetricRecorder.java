package org.galdevo.dr2.metrics;

import java.util.List;

import org.galdevo.MetricsConfiguration;
import org.galdevo.dr2.PartitionDRStats;
import org.galdevo.metrics.v1.api.ObserverCreator;

/**
 * Recorder of DR producer partition related information
 */
public interface DRProducerPartitionMetricRecorder {
    /**
     * Empty-default instance, so setStats, recordRoundTripTime and removal all do nothing when
     * metrics are disabled.
     */
    DRProducerPartitionMetricRecorder NOOP = new DRProducerPartitionMetricRecorder() {};

    /**
     * Creates a DRProducerPartitionMetricRecorder, based on MetricsConfiguration.areMetricsEnabled flag it returns
     * DefaultDRProducerPartitionMetricRecorder or NOOP instance
     * @return DRProducerPartitionMetricRecorder NOOP or Default instance
     */
    static DRProducerPartitionMetricRecorder create() {
        // Decided once here; a NOOP returned now keeps ignoring round trip times even if metrics
        // are enabled later.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDRProducerPartitionMetricRecorder(ObserverCreator.get().threadSafe());
        }
        return NOOP;
    }

    /**
     * Sets PartitionDRStats from internal system statistics
     * @param stats list of PartitionDRStats snapshots
     */
    default void setStats(List<PartitionDRStats> stats) {}

    /**
     * Records round trip time between producer and consumer cluster
     * @param time round trip time
     * @param clusterId producer cluster id
     * @param remoteClusterId consumer cluster id
     * @param partitionId partition id of producer
     */
    default void recordRoundTripTime(long time, int clusterId, int remoteClusterId, int partitionId) {}

    /**
     * Removes stored information about given consumer cluster when removal event occurs
     * @param remoteClusterId ID of consumer cluster
     */
    default void onConsumerClusterRemoval(byte remoteClusterId) {}
}
