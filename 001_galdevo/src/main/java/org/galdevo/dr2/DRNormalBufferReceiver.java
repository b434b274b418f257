/*
 * Routes incoming invocation buffers to per-producer-partition receivers held in the inherited
 * map, and creates, recovers and removes those receivers. New receivers take the producer
 * partition count set through setProducerPartitionCount and the hashinator current at creation.
 * Recovery rebuilds a receiver from saved tracker data and registers the last acked position with
 * the dispatcher. Catalog and table-swap changes are fanned out to every receiver.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.util.concurrent.Futures;

import java.util.Set;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.TheHashinator;

/**
 * Buffer receiver that routes invocation buffers to per producer partition receivers
 */
public class DRNormalBufferReceiver extends DRBufferReceiver<DRNormalPartitionBufferReceiver> {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    public DRNormalBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        super(stats, dispatcher);
    }

    /**
     * Starts at 0 and is passed to every receiver created, so setProducerPartitionCount must run
     * before receivers are added.
     */
    private int m_producerPartitionCount;
    @Override
    DRNormalPartitionBufferReceiver createPartitionReceiver(int partitionId, int producerClusterId) {
        // The hashinator is captured when the receiver is created, not looked up per buffer.
        return new DRNormalPartitionBufferReceiver(partitionId, producerClusterId, m_producerPartitionCount, m_stats, m_dispatcher, TheHashinator.getCurrentHashinator());
    }

    @Override
    public void offer(InvocationBuffer ib) {
        DRNormalPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(ib.partitionId());
        // Buffers for a partition with no receiver are logged and dropped rather than queued.
        if (partitionReceiver == null) {
            log.warn("DRBufferReceiver received InvocationBuffer " + ib
                    + " targeting a no longer exist partition " + (ib.partitionId())
                    + ". Should be handled by a new host.");
            return;
        } else {
            partitionReceiver.offer(ib);
        }
    }

    public void startPartitionReceiverShutdown(Set<Integer> producerPartitions) {
        for (int producerPartition : producerPartitions) {
            DRNormalPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(producerPartition);
            // Every listed producer partition is expected to have a receiver; a missing one would
            // throw a NullPointerException when asserts are off.
            assert partitionReceiver != null;
            partitionReceiver.startReceiverShutdown();
        }
    }

    /**
     * Returns null when there is nothing to recover, and an already-completed future when a fresh
     * receiver is added without restored state. Otherwise it returns the future of the tracker
     * restore.
     */
    public Future<?> recoverPartitionBufferReceiver(int producerPartitionId, int producerClusterId,
            DRDispatcherAdapter.PerProducerTrackerData trackerData) {

        //Nothing to recover if the receiver already exists or there is no tracker data.
        if (m_partitionReceivers.containsKey(producerPartitionId) || trackerData == null) {
            return null;
        }

        // Skip restoring state from the tracker if the producer cluster hasn't sent anything yet.
        if (trackerData.m_tracker.isDummyTracker()) {
            addPartitionReceiver(producerPartitionId, producerClusterId);
            return Futures.immediateFuture(null);
        }

        // The last acked position combines the tracker's safe-point DR id with its last SP and MP
        // unique ids.
        DRLogSegmentId lastAckId = new DRLogSegmentId(trackerData.m_tracker.getSafePointDrId(),
                trackerData.m_tracker.getLastSpUniqueId(),
                trackerData.m_tracker.getLastMpUniqueId());
        // Sent log ids are laid out as an array sized by the consumer partition count, then
        // registered with the dispatcher before the receiver exists.
        Long[] sentLogIds = trackerData.convertSentLogIdsToArray(m_dispatcher.getConsumerPartitionCount());
        m_dispatcher.registerLastAckedSnapshotSegmentId(producerPartitionId, lastAckId, sentLogIds);

        DRAppliedBufferTracker tracker = addPartitionReceiver(producerPartitionId, producerClusterId);
        // this is to restore socket buffer tracker state after restore.
        return tracker.restoreLastAppliedTracker(trackerData);
    }

    public synchronized void shutdownOnePartition(int partitionId) {

        DRNormalPartitionBufferReceiver receiver = m_partitionReceivers.get(partitionId);
        if (receiver != null) {
            // Waits for the receiver to finish shutting down before dropping it from the map.
            receiver.shutdown().join();

            // The map is immutable, so removal rebuilds a copy without this partition and swaps it
            // in; synchronized keeps concurrent removals from losing each other's changes.
            ImmutableMap.Builder<Integer, DRNormalPartitionBufferReceiver> builder = ImmutableMap.builder();
            m_partitionReceivers.entrySet()
            .stream()
            .filter(e -> e.getKey() != partitionId)
            .forEach(builder::put);
            m_partitionReceivers = builder.build();
        }
    }

    void updateLocalCatalog(int catalogVersion) {
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            receiver.updateLocalCatalog(catalogVersion);
        }
    }

    boolean hasReceivedStreamStart() {
        // True as soon as any one receiver has seen a stream start; false when there are no
        // receivers.
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            if (receiver.hasReceivedStreamStart()) {
                return true;
            }
        }
        return false;
    }

    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            receiver.swapLocalTables(swappedTables);
        }
    }

    void setProducerPartitionCount(int producerPartitionCount) {
        m_producerPartitionCount = producerPartitionCount;
    }

    public interface DRAppliedBufferTracker {
        Future<?> restoreLastAppliedTracker(DRDispatcherAdapter.PerProducerTrackerData trackerData);
    }
}
