/*
 * Reports DR consumer metrics at node and partition level for the producer cluster link described
 * by the dispatcher. The constructor builds node-level Tags from the dispatcher's consumer and
 * producer cluster ids. It also registers a handoff callback that first records node state,
 * replicated bytes and the producer creation timestamp, then one metadata entry and six gauges per
 * tracked partition. A partition is reported only from trackPartition until removePartition. Its
 * stats come from the DRConsumerStats passed in at construction.
 */
package org.galdevo.dr2.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.dr2.DRConsumerDispatcher;
import org.galdevo.dr2.DRConsumerPartitionStatsSource;
import org.galdevo.dr2.DRConsumerStats;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultDrConsumerMetricsRecorder implements DrConsumerMetricsRecorder {

    /**
     * Created by the field initialiser before the constructor body runs, since the constructor
     * immediately builds Tags and registers the handoff callback on this observer.
     */
    private final Observer observer = ObserverCreator.get().threadSafe();
    private final DRConsumerDispatcher dispatcher;
    private final Tags consumerNodeTags;
    private final DRConsumerStats consumerStats;
    private final Map<Integer, Tags> partitionTags = new ConcurrentHashMap<>();

    public DefaultDrConsumerMetricsRecorder(DRConsumerDispatcher dispatcher, DRConsumerStats consumerStats) {

        this.dispatcher = dispatcher;
        consumerNodeTags = observer
                .tags()
                .with(VoltTag.CLUSTER_ID, dispatcher.getConsumerClusterId())
                .with(VoltTag.REMOTE_CLUSTER_ID, dispatcher.getProducerClusterId())
                .create();

        this.consumerStats = consumerStats;
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            collectConsumerNodeMetrics(directObserver);
            collectConsumerPartitionMetrics(directObserver);
        });
    }

    @Override
    public void trackPartition(final int partitionId) {
        // Partition Tags extend the node Tags with a partition id. With computeIfAbsent, tracking
        // the same partition again keeps the first Tags.
        partitionTags.computeIfAbsent(partitionId, partitionIdKey ->
                observer.tags(consumerNodeTags)
                        .with(VoltTag.PARTITION_ID, partitionIdKey)
                        .create());
    }

    @Override
    public void removePartition(final int partitionId) {
        // After removal the next handoff simply skips this partition. Removing an untracked id
        // does nothing.
        partitionTags.remove(partitionId);
    }


    /**
     * The parameter named observer is the DirectObserver passed to the handoff, and it hides the
     * field of the same name inside this method.
     */
    private void collectConsumerPartitionMetrics(DirectObserver observer) {
        partitionTags.forEach((partitionId, tags) -> {
            DRConsumerPartitionStatsSource partitionStats = consumerStats.getPartitionStat(partitionId);
            if (partitionStats != null) {
                // collect runs on the live stats source before any of its getters are read below.
                partitionStats.collect();
            } else {
                //Default instance, so default values are reported when the partition has no stats.
                partitionStats = new DRConsumerPartitionStatsSource();
            }
            observer.recordMetadata(VoltMetric.DR_CONSUMER_PARTITION,
                    tags,
                    Pair.of(VoltTag.IS_COVERED, Boolean.toString(partitionStats.isCovered())),
                    Pair.of(VoltTag.COVERING_HOST, partitionStats.getCoveringHost()),
                    Pair.of(VoltTag.IS_PAUSED, Boolean.toString(partitionStats.isStreamPaused())),
                    Pair.of(VoltTag.CONSUMER_LIMIT_TYPE, partitionStats.getConsumerLimitType()),
                    Pair.of(VoltTag.LAST_APPLIED_DR_PROTOCOL, Integer.toString(getLastAppliedDRProtocol(partitionStats))));

            observer.record(VoltMetric.DR_CONSUMER_PARTITION_LAST_RECEIVED_TIMESTAMP, tags, partitionStats.getLastReceivedTimestamp());
            observer.record(VoltMetric.DR_CONSUMER_PARTITION_LAST_APPLIED_TIMESTAMP, tags, partitionStats.getLastAppliedTimestamp());
            observer.record(VoltMetric.DR_CONSUMER_PARTITION_AVAILABLE_BUFFERS, tags, partitionStats.getConsumerBufferAvailable());
            observer.record(VoltMetric.DR_CONSUMER_PARTITION_AVAILABLE_BUFFER_BYTES, tags, partitionStats.getConsumerBufferBytesAvailable());
            observer.record(VoltMetric.DR_CONSUMER_PARTITION_DUPLICATE_BUFFERS, tags, partitionStats.getRetransmittedCount());
            observer.record(VoltMetric.DR_CONSUMER_PARTITION_IGNORED_BUFFERS, tags, partitionStats.getDroppedBufferCount());
        });
    }

    private int getLastAppliedDRProtocol(final DRConsumerPartitionStatsSource partitionStats) {
        //Falls back to the agreed protocol version when no last applied protocol version is set.
        return partitionStats.getLastAppliedDRProtocol() <= 0 ? dispatcher.getAgreedProtocolVersion() : partitionStats.getLastAppliedDRProtocol();
    }

    /**
     * The parameter again shadows the field, so observer here is the handoff's DirectObserver. The
     * creation id is looked up by the dispatcher's producer cluster id and multiplied by 1000 in
     * long arithmetic before it is recorded.
     */
    private void collectConsumerNodeMetrics(DirectObserver observer) {
        observer.recordMetadata(VoltMetric.DR_CONSUMER, consumerNodeTags, Pair.of(VoltTag.DR_STATE, dispatcher.getState().toString()));
        observer.record(VoltMetric.DR_CONSUMER_BYTES_REPLICATED, consumerNodeTags, consumerStats.getRunningByteTotal());
        long producerCreationId = consumerStats.getProducerCreationId(dispatcher.getProducerClusterId());
        observer.record(VoltMetric.DR_CONSUMER_REMOTE_CREATION_TIMESTAMP, consumerNodeTags, producerCreationId * 1000);
    }

}
