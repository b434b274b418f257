package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;

/**
 * Routes sync-snapshot buffers to the receiver of their producer partition. The receivers share
 * the list of listeners told when a partition's snapshot has been applied.
 */
public class DRSnapshotBufferReceiver extends DRBufferReceiver<DRSnapshotPartitionBufferReceiver> {

    public interface DRSnapshotCompletionListener {
        /**
         * The producer partition's snapshot is applied, up to the producer's position; trackers are
         * the snapshot's consumer trackers (only for the first locally led partition, else null).
         */
        void snapshotFinished(int producerPartitionId, DRLogSegmentId snapshotIds,
                Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers);
    }

    private final AtomicReference<List<DRSnapshotCompletionListener>> m_snapshotCompletionListeners =
            new AtomicReference<>(Collections.emptyList());

    public DRSnapshotBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        super(stats, dispatcher);
    }

    public void registerSnapshotCompletionListener(DRSnapshotCompletionListener listener) {
        m_snapshotCompletionListeners.updateAndGet(listeners -> {
            List<DRSnapshotCompletionListener> updated = new ArrayList<>(listeners);
            updated.add(listener);
            return Collections.unmodifiableList(updated);
        });
    }

    @Override
    public void offer(InvocationBuffer ib) {
        DRSnapshotPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(ib.partitionId());
        if (partitionReceiver == null) {
            log.warn("Snapshot receiver got " + ib + " for partition " + ib.partitionId()
                    + ", which is not led on this host");
            ib.discard();
            return;
        }
        partitionReceiver.offer(ib);
    }

    @Override
    DRSnapshotPartitionBufferReceiver createPartitionReceiver(int partitionId, int producerClusterId) {
        return new DRSnapshotPartitionBufferReceiver(partitionId, producerClusterId, m_stats, m_dispatcher,
                m_snapshotCompletionListeners);
    }
}
