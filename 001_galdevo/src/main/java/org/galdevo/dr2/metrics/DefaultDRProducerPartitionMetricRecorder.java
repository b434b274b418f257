/*
 * Records DR producer metrics per consumer cluster and partition. Two paths feed the same
 * observer. The handoff callback set up in the constructor walks the latest setStats snapshot and
 * records metadata plus eight gauges per partition entry. recordRoundTripTime records a timing
 * sample directly whenever it is called. Both paths look up Tags in a two-level concurrent map,
 * keyed first by consumer cluster and then by partition, and create them on first use.
 * onConsumerClusterRemoval expires the Tags of every partition of a consumer cluster and then
 * drops that cluster's inner map.
 */
package org.galdevo.dr2.metrics;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.dr2.PartitionDRStats;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultDRProducerPartitionMetricRecorder implements DRProducerPartitionMetricRecorder {

    /**
     * The outer key is the consumer cluster id and the inner key is the partition id. Each inner
     * map holds the Tags shared by the snapshot path and the round trip path.
     */
    private final Map<Integer, Map<Integer, Tags>> tags = new ConcurrentHashMap<>();

    private final Observer observer;

    private volatile List<PartitionDRStats> stats = Collections.emptyList();

    DefaultDRProducerPartitionMetricRecorder(Observer observer) {
        this.observer = observer;
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            stats.forEach(entry -> record(directObserver, entry));
        });
    }

    @Override
    public void setStats(List<PartitionDRStats> stats) {
        if (stats == null) {
            this.stats = Collections.emptyList();
        } else {
            this.stats = stats;
        }
    }

    @Override
    public void recordRoundTripTime(long time, int clusterId, int remoteClusterId, int partitionId) {
        Tags tags = createIfRequiredAndGetTags(clusterId, remoteClusterId, partitionId);

        observer.recordTime(VoltMetric.DR_PRODUCER_PARTITION_ROUND_TRIP_TIME, time, TimeUnit.MILLISECONDS, tags);
    }

    @Override
    public void onConsumerClusterRemoval(byte remoteClusterId) {
        int clusterId = Byte.toUnsignedInt(remoteClusterId);
        // getOrDefault with an empty map makes removal of an unknown cluster a no-op. The Tags are
        // expired before the map entry is removed.
        tags.getOrDefault(clusterId, Collections.emptyMap()).values().forEach(observer::expireTags);
        tags.remove(clusterId);
    }

    @VisibleForTesting
    Tags getTags(final int remoteClusterId, final int partitionId) {
        // Returns null when either the consumer cluster or the partition has no Tags yet.
        return tags.getOrDefault(remoteClusterId, Collections.emptyMap()).get(partitionId);
    }

    private void record(final DirectObserver directObserver, final PartitionDRStats stats) {
        Tags tags = createIfRequiredAndGetTags(stats.clusterId, stats.consumerClusterId, stats.partition);

        directObserver.recordMetadata(VoltMetric.DR_PRODUCER_PARTITION,
                tags,
                Pair.of(VoltTag.DR_STREAM_TYPE, stats.streamType),
                Pair.of(VoltTag.DR_LAST_QUEUED_ID, Long.toString(stats.lastQueuedDRId)),
                Pair.of(VoltTag.DR_LAST_ACK_ID, Long.toString(stats.lastAckedDRId)),
                Pair.of(VoltTag.DR_IS_SYNCED, stats.synced),
                Pair.of(VoltTag.DR_MODE, stats.mode),
                Pair.of(VoltTag.DR_CONNECTION_STATUS, stats.connectionStatus),
                Pair.of(VoltTag.CONSUMER_LIMIT_TYPE, stats.consumerLimitType),
                Pair.of(VoltTag.CURRENT_DR_PROTOCOL, Integer.toString(stats.current_protocol_version)),
                Pair.of(VoltTag.SUPPORTED_DR_PROTOCOL, Integer.toString(stats.supported_protocol_version)));
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_QUEUED_IN_MEMORY_TOTAL, tags, stats.totalBytesInMemory);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_QUEUED_TOTAL, tags, stats.totalBytes);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_BUFFERS_WAITING_FOR_ACK, tags, stats.totalBuffers);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_LAST_QUEUED_TIMESTAMP, tags, stats.lastQueuedTimestamp);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_LAST_ACK_TIMESTAMP, tags, stats.lastAckedTimestamp);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_QUEUE_GAP, tags, stats.queueGap);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_AVAILABLE_TO_SEND_TOTAL, tags, stats.consumerBufferBytesAvailable);
        directObserver.record(VoltMetric.DR_PRODUCER_PARTITION_AVAILABLE_TO_SEND_BUFFERS, tags, stats.consumerBufferAvailable);
    }

    private Tags createIfRequiredAndGetTags(final int clusterId, final int remoteClusterId, final int partitionId) {
         // Both levels use computeIfAbsent, so concurrent callers for the same cluster and
         // partition receive the same Tags instance.
         return tags
                 .computeIfAbsent(remoteClusterId, ConcurrentHashMap::new)
                 .computeIfAbsent(partitionId, partId -> observer.tags()
                         .with(VoltTag.CLUSTER_ID, clusterId).with(VoltTag.REMOTE_CLUSTER_ID, remoteClusterId)
                         .with(VoltTag.PARTITION_ID, partId)
                         .create());
    }
}
