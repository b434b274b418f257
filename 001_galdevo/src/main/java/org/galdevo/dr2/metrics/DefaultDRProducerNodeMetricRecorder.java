/*
 * Reports per-node DR producer state for each consumer cluster on every metrics handoff. setStats
 * swaps in a snapshot. The handoff callback, registered in the constructor, walks that snapshot
 * and records state metadata and four numeric gauges per entry under cached Tags for each consumer
 * cluster. onConsumerClusterRemoval removes those Tags and expires them in the observer.
 */
package org.galdevo.dr2.metrics;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.DRProducerNodeStats;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultDRProducerNodeMetricRecorder implements DRProducerNodeMetricRecorder {

    private final Map<Integer, Tags> tags = new ConcurrentHashMap<>();

    private final Observer observer;

    private volatile Collection<DRProducerNodeStats> stats = Collections.emptyList();

    DefaultDRProducerNodeMetricRecorder(Observer observer) {
        this.observer = observer;
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            stats.forEach(entry -> recordMetadata(directObserver, entry));
        });
    }

    @Override
    public void setStats(Collection<DRProducerNodeStats> stats) {
        // A null snapshot becomes an empty list, so the handoff callback can iterate without a
        // null check and simply records nothing.
        if (stats == null) {
            this.stats = Collections.emptyList();
        } else {
            this.stats = stats;
        }
    }

    @Override
    public void onConsumerClusterRemoval(byte remoteClusterId) {
        Tags removed = tags.remove(Byte.toUnsignedInt(remoteClusterId));
        if (removed != null) {
            observer.expireTags(removed);
        }
    }

    @VisibleForTesting
    Tags getTags(final int remoteClusterId) {
        return tags.get(remoteClusterId);
    }

    private void recordMetadata(final DirectObserver directObserver, final DRProducerNodeStats stats) {
        // Tags are created on first use inside the handoff, so a consumer cluster only gets Tags
        // once a stats entry for it has been reported.
        Tags tags = createIfRequiredAndGetTags(stats.clusterId, stats.consumerClusterId);

        directObserver.recordMetadata(VoltMetric.DR_PRODUCER_NODE,
                tags,
                Pair.of(VoltTag.DR_STATE, stats.state.toString()),
                Pair.of(VoltTag.DR_SYNC_SNAPSHOT_STATE, stats.syncSnapshotState));
        // The 1000L literal forces long arithmetic, so the scaled creation timestamp cannot
        // overflow an int even if the field is an int.
        directObserver.record(VoltMetric.DR_PRODUCER_NODE_REMOTE_CREATION_TIMESTAMP, tags, stats.remoteCreationTs * 1000L);
        directObserver.record(VoltMetric.DR_PRODUCER_NODE_TASKS_QUEUE_DEPTH, tags, stats.queueDepth);
        directObserver.record(VoltMetric.DR_PRODUCER_NODE_ROWS_ACKED_FOR_SYNC_SNAPSHOT, tags, stats.rowsAckedForSyncSnapshot);
        directObserver.record(VoltMetric.DR_PRODUCER_NODE_ROWS_IN_SYNC_SNAPSHOT, tags, stats.rowsInSyncSnapshot);
    }

    private Tags createIfRequiredAndGetTags(final int clusterId, final int remoteClusterId) {
        return tags.computeIfAbsent(
                remoteClusterId,
                consumerClusterId -> observer.tags().with(VoltTag.CLUSTER_ID, clusterId).with(VoltTag.REMOTE_CLUSTER_ID, remoteClusterId).create());
    }
}
