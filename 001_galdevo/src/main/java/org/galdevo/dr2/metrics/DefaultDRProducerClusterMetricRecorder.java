/*
 * Publishes DR producer cluster state as metadata each time the thread-safe observer hands off
 * metrics. The producer side calls setStats with a fresh snapshot. The handoff callback registered
 * in the constructor reads whichever snapshot is current and records one metadata entry per
 * element. Tags are built lazily for each consumer cluster and cached in a concurrent map.
 * onConsumerClusterRemoval drops and expires those Tags so the observer stops reporting that
 * cluster.
 */
package org.galdevo.dr2.metrics;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.dr2.DRProducerClusterStats;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultDRProducerClusterMetricRecorder implements DRProducerClusterMetricRecorder {

    private final Map<Integer, Tags> tags = new ConcurrentHashMap<>();

    private final Observer observer;

    /**
     * setStats replaces this collection as a whole, and the handoff thread reads it. Volatile
     * makes each new snapshot visible without locking, and the field is never null.
     */
    private volatile Collection<DRProducerClusterStats> stats = Collections.emptyList();

    DefaultDRProducerClusterMetricRecorder(Observer observer) {
        this.observer = observer;
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            stats.forEach(entry -> recordMetadata(directObserver, entry));
        });
    }

    @Override
    public void setStats(Collection<DRProducerClusterStats> stats) {
        if (stats == null) {
            this.stats = Collections.emptyList();
        } else {
            this.stats = stats;
        }
    }

    @Override
    public void onConsumerClusterRemoval(byte remoteClusterId) {
        // Byte.toUnsignedInt maps the byte to 0..255 to match the int keys used when caching, so
        // (byte) -1 removes key 255.
        Tags removed = tags.remove(Byte.toUnsignedInt(remoteClusterId));
        if (removed != null) {
            observer.expireTags(removed);
        }
    }

    @VisibleForTesting
    Tags getTags(final int remoteClusterId) {
        return tags.get(remoteClusterId);
    }

    private void recordMetadata(final DirectObserver directObserver, final DRProducerClusterStats stats) {
        Tags tags = createIfRequiredAndGetTags(stats.clusterId, stats.consumerClusterId);

        directObserver.recordMetadata(VoltMetric.DR_PRODUCER_CLUSTER,
                tags,
                Pair.of(VoltTag.DR_STATE, stats.state.toString()),
                Pair.of(VoltTag.LAST_APPLIED_DR_PROTOCOL, Integer.toString(stats.drProtocolVersion)),
                Pair.of(VoltTag.SUPPORTED_DR_PROTOCOL, Integer.toString(stats.drProtocolVersion)));
    }

    private Tags createIfRequiredAndGetTags(final int clusterId, final int remoteClusterId) {
        // The key is the consumer cluster only, so the cached Tags keep the clusterId of the first
        // entry seen for that consumer cluster.
        return tags.computeIfAbsent(
                remoteClusterId,
                consumerClusterId -> observer.tags().with(VoltTag.CLUSTER_ID, clusterId).with(VoltTag.REMOTE_CLUSTER_ID, remoteClusterId).create());
    }
}
