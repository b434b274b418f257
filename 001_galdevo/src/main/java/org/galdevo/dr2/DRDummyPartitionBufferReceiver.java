/*
 * Takes the place of a partition's receiver when that receiver has already been unregistered.
 * Client responses are logged and dropped; catalog updates, table swaps, buffer preprocessing,
 * replication and shutdown preparation each report a DRConsumerException to the dispatcher as
 * unrecoverable. Its state queries report nothing pending: no unacked buffers, no stream start,
 * and zero for the ack point and last seen DR id.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;

/**
 * Stand-in PartitionBufferReceiver for a partition whose receiver is already unregistered,
 * as can happen during SPI migration. Client responses are ignored; most other work is
 * reported to the dispatcher as unrecoverable.
 */
class DRDummyPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver {
    public DRDummyPartitionBufferReceiver(int partitionId,
            int drProducerClusterId,
            DRConsumerStats stats,
            DRConsumerDispatcher dispatcher) {
        super(partitionId, drProducerClusterId, stats, dispatcher);
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // Shutdown finishes within the call, so the returned future is already complete.
        shutdownInternal(true);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    void updateLocalCatalog(int start) {
        // No receiver is registered for this partition, so stop the dispatcher
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
    }

    @Override
    void swapLocalTables(Set<Pair<String, Long>> tablesToSwap) {
        // No receiver is registered for this partition, so stop the dispatcher
        Iterator<Pair<String, Long>> it = tablesToSwap.iterator();
        // Needs at least two entries, since each next() takes one; only the first two names, in
        // upper case, go into the message.
        String tableA = it.next().getFirst().toUpperCase();
        String tableB = it.next().getFirst().toUpperCase();
        m_dispatcher.unrecoverable(new DRConsumerException(
            "Local table " + tableA + " and table " + tableB +
                " swapped route to already unregistered partitionBufferReceiver"));
    }

    @Override
    List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib)
            throws DRConsumerException, IOException {
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
        // Returns null after reporting the error, so callers get no invocations to replicate.
        return null;
    }

    @Override
    void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
    }

    @Override
    void prepareForReceiverShutdown() {
        m_dispatcher.unrecoverable(new DRConsumerException("Shutting down already unregistered partitionBufferReceiver."));
    }

    /**
     * Reports no unacked buffers, so this receiver never holds up checks that wait for all buffers
     * to be acked.
     */
    @Override
    protected boolean hasUnackedBuffersUnsafe() {
        return false;
    }

    @Override
    protected boolean hasReceivedStreamStartUnsafe() {
        return false;
    }

    @Override
    long advanceAckPointIfPossible() {
        // Returns zero without moving any ack point.
        return 0;
    }

    @Override
    void processClientResponse(int handle, ClientResponseImpl response)
            throws DRConsumerException {
        // Only logs, so a late response for this partition does not stop the dispatcher.
        log.info("DRInvocationAdapter received a client response for an already unregistered partitionBufferReceiver:"
                + m_producerPartitionId + " ignore the response :" + response.toJSONString() + " This was an expected behavior of SPI migration.");
    }

    @Override
    void notifyOfPartitionLeaderPromotion(int pid) {}

    @Override
    protected long getLastSeenDRIdUnsafe() {
        return 0;
    }
}
