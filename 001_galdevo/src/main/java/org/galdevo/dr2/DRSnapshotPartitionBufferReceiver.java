/*
 * Receives one producer partition's buffers during a sync snapshot and applies them on the
 * consumer. preprocessBuffer accepts only snapshot buffers until the end-of-snapshot buffer
 * arrives; that buffer notifies the shared completion listeners and marks the receiver finished.
 * Event buffers of the listed types throw and break replication. Accepted invocations are queued
 * per consumer partition before submission. processClientResponse moves each successful one to a
 * completed queue and schedules the ack task, and advanceAckPointIfPossible merges their trackers
 * into the safe point. Catalog updates, table swaps and receiver shutdown during the snapshot all
 * break replication.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ExtensibleSnapshotDigestData;
import org.galdevo.client.ClientResponse;
import org.galdevo.jni.ExecutionEngine;

public class DRSnapshotPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver {
    /**
     * Shared reference that is read only at the end of the snapshot, so the list set at that
     * moment is the one notified.
     */
    private final AtomicReference<List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener>> m_snapshotCompletionListeners;
    /**
     * Set once the end-of-snapshot buffer is handled, after which snapshot buffers are dropped.
     */
    boolean m_isFinished = false;
    /**
     * End DR id of the last accepted snapshot buffer, compared with the last acked id to tell
     * whether anything is unacked.
     */
    long m_lastSeenDRId = -1;

    public DRSnapshotPartitionBufferReceiver(int producerPartitionId, int drProducerClusterId,
            DRConsumerStats stats, DRConsumerDispatcher dispatcher,
            AtomicReference<List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener>> snapshotCompletionListeners) {
        super(producerPartitionId, drProducerClusterId, stats, dispatcher);
        // Each producer partition gets its own connection id, offset from the snapshot base by the
        // partition id.
        long connectionId = ClientInterface.DR_REPLICATION_SNAPSHOT_BASE_CID + producerPartitionId;
        m_invocationAdapter = new DRInvocationAdapter(m_dispatcher, connectionId);
        // The returned index is passed to replicateFromLSP with every invocation from this
        // receiver.
        m_adapterReceiverIndex = m_invocationAdapter.registerReceiver(this);
        m_snapshotCompletionListeners = snapshotCompletionListeners;
        // With m_lastSeenDRId also -1, nothing counts as unacked until a buffer is accepted.
        m_lastAckedDRId = -1L;
        m_tracker = DRConsumerDrIdTracker.createBufferReceiverTracker(0, Long.MIN_VALUE, Long.MIN_VALUE, producerPartitionId);
        m_heterogeneousMode = dispatcher.isUpstreamHeterogeneous();
    }

    @Override
    public void offer(InvocationBuffer ib) {
        // Rejects null buffers and buffers for another producer partition before the base class
        // handles the buffer.
        Preconditions.checkNotNull(ib);
        int partitionId = ib.partitionId();
        Preconditions.checkArgument(partitionId == m_producerPartitionId);
        super.offer(ib);
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // Unregisters and shuts down only while not yet shut down. The returned future is always
        // already complete.
        if (!m_isShutdown) {
            m_invocationAdapter.unregisterReceiver(this);
            shutdownInternal(true);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib)
            throws DRConsumerException, IOException {
        // The end-of-snapshot buffer carries the snapshot's segment ids and the tracker JSON, and
        // it yields no invocations.
        if (ib.isEndOfSnapshotBuffer()) {
            DRLogSegmentId snapshotIds = ib.endOfSnapshotIds();
            List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener> listeners = m_snapshotCompletionListeners.get();
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers = null;
            // Only the receiver for the first locally led partition reads the snapshot trackers.
            if (m_producerPartitionId == m_dispatcher.getLocallyLedPartitions().iterator().next()) {
                // The whole backing array is decoded as UTF-8 JSON. A parse failure is logged, and
                // the listeners then get null trackers.
                ByteBuffer bb = ib.endOfSnapshotTrackers();
                try {
                    JSONObject obj = new JSONObject(new String(bb.array(), StandardCharsets.UTF_8));
                    snapshotTrackers = ExtensibleSnapshotDigestData.buildConsumerSiteDrIdTrackersFromJSON(obj, true);
                } catch (JSONException e) {
                    log.warn("Received EndOfSnapShot with an Empty tracker list from " + m_logStr);
                }
            }
            // Each listener is called with this partition's ids. Only the first locally led
            // partition's call carries trackers; every other partition passes null.
            for (DRSnapshotBufferReceiver.DRSnapshotCompletionListener l : listeners) {
                l.snapshotFinished(m_producerPartitionId, snapshotIds, snapshotTrackers);
            }
            m_isFinished = true;
            return null;
        }
        else if (!ib.isSnapshotSyncBuffer()) {
            // Schema, stream and partitioning events throw to end replication, which their
            // messages say avoids divergence. A poison pill throws with its own cause.
            if (ib.isEventBuffer()) {
                switch (ib.event().m_type) {
                    case CATALOG_UPDATE:
                        throw new DRConsumerException("Received a catalog update event during sync snapshot from " + m_logStr
                                + ", break replication to avoid database divergence");
                    case DR_STREAM_START:
                        throw new DRConsumerException("Received a dr stream start event during sync snapshot from "
                                + m_logStr + ", break replication to avoid database divergence");
                    case SWAP_TABLE:
                        throw new DRConsumerException("Received a swap table event during sync snapshot from " + m_logStr
                                + ", break replication to avoid database divergence");
                    case DR_STREAM_END:
                        throw new DRConsumerException("Received a dr stream end event during sync snapshot from " + m_logStr
                                + ", break replication to avoid database divergence.");
                    case DR_ELASTIC_CHANGE:
                        throw new DRConsumerException(
                                "Received a dr elastic change event during sync snapshot from " + m_logStr
                                + ", break replication to avoid database divergence.");
                    case DR_ELASTIC_REBALANCE:
                        throw new DRConsumerException(
                                "Received a dr elastic rebalance event during sync snapshot from " + m_logStr
                                + ", break replication to avoid database divergence.");
                    case POISON_PILL:
                        throw new DRConsumerException(((DRPoisonPillEvent)ib.event()).m_poisonPillCause, true);
                    // Unknown event types are only logged. They then reach the warning below and
                    // the buffer is ignored.
                    default:
                        assert(ib.event().m_type == ExecutionEngine.EventType.NOT_A_EVENT);
                        log.info("Received a dr event of unknown type("
                        + ((DRUnknownEvent)ib.event()).ordinal() + ") during sync snapshot from " + m_logStr);
                        break;
                }
            }
            log.warn("Received non-snapshot buffer before snapshot finished from "
                    + m_logStr + ". It will be ignored.");
            return null;
        }
        else if (m_isFinished) {
            // Snapshot buffers arriving after the end of the snapshot are ignored.
            log.warn("Received snapshot buffer after termination signal from "
                    + m_logStr + ". It will be ignored.");
            return null;
        }
        // Only accepted snapshot buffers advance the last seen id.
        m_lastSeenDRId = ib.endDRId();
        // In heterogeneous mode the buffer is split using the dispatcher; otherwise it is
        // converted directly.
        if (m_heterogeneousMode) {
            return DRBufferSplitter.splitSnapshotIB(m_dispatcher, ib);
        }
        else {
            return DRBufferSplitter.convertSnapshotIB(ib);
        }
    }

    @Override
    void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {
        if (log.isTraceEnabled()) {
            for (LogicalStoredProcedure lsp : invocations) {
                log.trace(m_logStr + " next invocation " + lsp.getName() + " tracker " + lsp.getTracker().toString());
            }
        }
        for (LogicalStoredProcedure invocation : invocations) {
            try {
                int consumerPartitionId = invocation.getConsumerPartitionId();
                m_inProgressQueues.get(consumerPartitionId).offer(invocation);
                m_invocationAdapter.replicateFromLSP(invocation, m_adapterReceiverIndex,
                                                     m_dispatcher.getPartitionKeys());
            } catch (DRConsumerException e) {
                m_dispatcher.unrecoverable(e);
            }
        }
    }

    @Override
    void prepareForReceiverShutdown() {
        // Migrating SPI leaders or removing elastic during sync snapshot should lead to a break
        m_dispatcher.unrecoverable(
                new DRConsumerException("Migrating SPI Leaders or Elastic Remove on the producer while receiving sync snapshot"));
    }

    @Override
    long advanceAckPointIfPossible() {
        for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> e : m_completedQueues.entrySet()) {
            while (!e.getValue().isEmpty()) {
                ConsumerDRTrackingValues oldestAppliedUnacked = e.getValue().poll();
                m_tracker.mergeTracker(oldestAppliedUnacked.lsp.getTracker());
            }
        }
        return m_tracker.getSafePointDrId();
    }

    @Override
    void processClientResponse(int consumerPartitionId, ClientResponseImpl clientResponse)
            throws DRConsumerException {
        Queue<LogicalStoredProcedure> targetQueue = m_inProgressQueues.get(consumerPartitionId);
        assert targetQueue != null;
        LogicalStoredProcedure targetInvocation = targetQueue.peek();
        assert (targetInvocation != null);
        if (clientResponse.getStatus() != ClientResponse.SUCCESS) {
            StringBuilder err = new StringBuilder("Failed to replicate ").append(targetInvocation.getTracker());
            err.append(": ").append(clientResponse.getStatusString());
            err.append('\n').append("Replication will stop because of an unexpected failure. ");
            err.append("Please restart this cluster to resume replication.");
            throw new DRConsumerException(err.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace(m_logStr + " successfully replicated rows " + targetInvocation.getTracker()
            + " from table " + targetInvocation.getTableName());
        }
        targetQueue.poll();
        m_completedQueues.get(consumerPartitionId).offer(
                new ConsumerDRTrackingValues(targetInvocation, 0L));
        m_ackTask.enqueue();
    }

    @Override
    void notifyOfPartitionLeaderPromotion(int partitionId) {
        // Nothing to do during sync snapshot.
    }

    @Override
    protected boolean hasUnackedBuffersUnsafe() {
        return m_lastSeenDRId > m_lastAckedDRId;
    }

    @Override
    protected boolean hasReceivedStreamStartUnsafe() {
        return false;
    }

    @Override
    protected long getLastSeenDRIdUnsafe() {
        return m_lastSeenDRId;
    }

    @Override
    void updateLocalCatalog(int catalogVersion) {
        // Catalog changes during sync snapshot should lead to a break
        m_dispatcher.unrecoverable(
                new DRConsumerException("Local catalog updated while receiving sync snapshot"));
    }

    @Override
    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        // Table swaps during sync snapshot should lead to a break
        Iterator<Pair<String, Long>> it = swappedTables.iterator();
        String tableA = it.next().getFirst().toUpperCase();
        String tableB = it.next().getFirst().toUpperCase();
        m_dispatcher.unrecoverable(
                new DRConsumerException("Local table " + tableA + " and table " + tableB
                        + " swapped while receiving sync snapshot"));
    }
}
