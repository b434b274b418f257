/*
 * Drives a consumer node through the sync-snapshot phase for one producer cluster and then moves
 * it to RECEIVE. When the node leads some partitions, the constructor creates a snapshot receiver,
 * registers itself as the receiver's completion listener and starts the snapshot. The node leading
 * producer partition 0 does any active-active setup and requests the snapshot from the producer
 * clients, while other nodes wait on the coordinator. Completions arrive through snapshotFinished
 * and collect in m_snapshotIds; once every locally led partition has reported, the node waits for
 * global termination, registers those ids with the dispatcher and transitions. A node leading no
 * partitions goes straight to that wait.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.GaldeVo;

public class DRConsumerSyncState extends DRConsumerDataState<DRSnapshotBufferReceiver>
    implements DRSnapshotBufferReceiver.DRSnapshotCompletionListener {
    /**
     * Read from a system property, in seconds, defaulting to 10; the retry sleep multiplies it by
     * 1000, so the default waits 10000 ms between failed requests.
     */
    private final static long DR_SNAPSHOT_REQUEST_INTERVAL = Long
        .getLong("DR_SNAPSHOT_REQUEST_INTERVAL", 10);

    /**
     * Producer partition id to the snapshot segment id reported for it; completion is judged by
     * which keys are present.
     */
    private final Map<Integer, DRLogSegmentId> m_snapshotIds =
            new HashMap<>();
    /**
     * Stays null until a completion arrives with a non-null tracker map; getSnapshotTrackerInfo
     * hides the null behind an empty map.
     */
    private Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>  m_snapshotTrackerInfo = null;

    private final DRConsumerCoordinator m_coordinator;
    private final Set<Integer> m_locallyLedPartitions;

    public DRConsumerSyncState(DRConsumerDispatcher dispatcher,
        DRConsumerStats stats, ClusterTopology clusterTopology,
        DRConsumerCoordinator coordinator,
        Set<Integer> locallyLedPartitions,
        List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        super(DRStateMachine.State.SYNC, dispatcher, stats, clusterTopology);

        m_coordinator = coordinator;
        m_locallyLedPartitions = locallyLedPartitions;

        // m_receiver is set only on this branch, so checkSnapshotCompletion, which reads it, is
        // reached only through completions from this receiver.
        if (!m_locallyLedPartitions.isEmpty()) {
            // We have at least some DR data to ingest
            m_receiver = createSnapshotReceiver();
            m_receiver.initPartitionReceivers(locallyLedPartitions,
                dispatcher.m_drProducerClusterId);
            // The listener is registered before the snapshot is started, so no completion can
            // arrive without a listener to receive it.
            m_receiver.registerSnapshotCompletionListener(this);
            initializeSnapshot(initialClusters);
        } else {
            // No partitions are led on this node, so only wait for the
            // snapshot to complete on the other nodes.
            log.info("Not streaming any data on this node. Awaiting global snapshot completion");
            // With no partitions here, m_snapshotIds is empty, so the wait registers nothing and
            // only the transition follows; false is passed where the completion path passes true.
            awaitGlobalSnapshotCompletion(false);
        }
    }

    /**
     * Package-private and non-final, so the only shown construction of the receiver goes through
     * this method.
     */
    DRSnapshotBufferReceiver createSnapshotReceiver() {
        return new DRSnapshotBufferReceiver(m_stats, m_dispatcher);
    }

    @Override
    public void snapshotFinished(final int partitionId,
            final DRLogSegmentId drSnapshotInfo,
            final Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTracker) {
        // Rather than changing state on the caller's thread, the update and the completion check
        // are queued on the dispatcher as a StateTask.
        m_dispatcher.submitTask(m_dispatcher.new StateTask(this,
            "Snapshot complete at partition " + partitionId + ": " + drSnapshotInfo.toString()) {
            @Override
            public void execute() {
                if (log.isDebugEnabled()) {
                    log.debug("PC" + m_dispatcher.m_drProducerClusterId + "P" + partitionId +
                            " : Snapshot completed with trackers: " + snapshotTracker);
                }
                // A second report for the same partition overwrites the first, so partitions are
                // counted once.
                m_snapshotIds.put(partitionId, drSnapshotInfo);
                // All tracker objects are the same so it's enough to set this just once
                if (snapshotTracker != null) {
                    // The consumer cluster's own entry is dropped before the map is kept, so the
                    // stored trackers hold only other clusters.
                    snapshotTracker.remove(m_dispatcher.m_drConsumerClusterId);
                    m_snapshotTrackerInfo = snapshotTracker;
                }
                checkSnapshotCompletion();
            }
        });
    }

    private void preSnapshotTasks(List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        // Everything below runs only in active-active mode; otherwise the snapshot is requested
        // without cursors or version changes.
        if (!m_dispatcher.m_consumerAdapter.isActiveActive()) {
            return;
        }

        m_dispatcher.syncSnapshotPreconditions();

        // Start cursors from the other topology members, retrying until they are started.
        if (initialClusters != null && initialClusters.size() > 0) {
            // Retries while the future yields false. An execution failure or an interrupted
            // wait ends the loop with a DRConsumerException.
            while (true) {
                // A START_CURSOR_IN_PROGRESS reply completes the future with false, and the loop
                // asks again at once with no delay.
                Future<Boolean> fut = startCursor(initialClusters);
                try {
                    if (fut.get()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DRConsumerException("Interrupted while starting cursors", e);
                } catch (ExecutionException e) {
                    throw new DRConsumerException(e.getMessage(), e);
                }
            }
        }

        // Both versions are set before the first result is checked, so the stream version is set
        // even when this call reports failure.
        boolean setVersion = GaldeVo.instance().getNodeDRGateway().setDRProtocolVersion(m_dispatcher.m_agreedProtocolVersion);
        GaldeVo.instance().getNodeDRGateway().setDRStreamProtocolVersion(m_dispatcher.m_agreedProtocolVersion);
        if (!setVersion) {
            throw new DRConsumerException("Error trying to set DR protocol version");
        }
    }

    private Future<Boolean> startCursor(List<ProducerDRGateway.MeshMemberInfo> initialClusters) {
        SettableFuture<Boolean> fut = SettableFuture.create();

        GaldeVo.instance().getNodeDRGateway().startCursor(initialClusters,
            m_dispatcher.m_agreedProtocolVersion,
            m_dispatcher.getProducerClusterId(),
            (success, failureCause) -> {
                if (!success && log.isDebugEnabled()) {
                    log.debug("Error trying to start cursors: [" + failureCause + "]. Retrying...");
                }

                // Any failure other than an in-progress start fails the future; the set that
                // follows has no effect on a future that is already complete, so get throws
                // ExecutionException.
                if (!success &&
                    !failureCause.equals(DRCtrlRespFailure.
                        START_CURSOR_IN_PROGRESS.getFailureString())) {
                    fut.setException(new RuntimeException("Unrecoverable error trying to " +
                        "start cursors: [" + failureCause + "]"));
                }

                fut.set(success);
            }
        );

        return fut;
    }

    private void initializeSnapshot(List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        boolean success;

        // Only the node leading producer partition 0 asks for the snapshot, so the request is made
        // once per consumer cluster.
        if (m_dispatcher.m_locallyLedProducerPartitions
            .contains(0)) {
            // This node is leading partition zero. Request a sync snapshot
            // from the producer clients, retrying while they report failure.
            if (log.isDebugEnabled())
                log.debug(
                    "This node leads producer partition 0. Starting snapshot request process...");

            try {
                preSnapshotTasks(initialClusters);
                success = false;
            } catch (DRConsumerException e) {
                log.warn(e.getMessage());
                // The failure is reported to the coordinator before rethrowing, giving nodes
                // blocked in awaitStartup an outcome.
                m_coordinator.notifyStartup(false, e.getMessage());
                throw e;
            }

            while (!success) {
                log.info("Snapshot request has " + m_dispatcher.getClients().size() + " clients.");
                // Clients are tried in order; the first SUCCESS ends both loops, and a FAILURE
                // sleeps and moves on to the next client, so after the last one the while loop
                // starts over from the first.
                for (AbstractDRClient client : m_dispatcher.getClients()) {
                    log.info("Requesting snapshot from: " + client.m_host);
                    // Active-active requests pass the consumer partition count; other modes pass
                    // -1.
                    AbstractDRClient.ResponseSummary summary = client.requestSnapshot(m_dispatcher.m_consumerAdapter
                        .isActiveActive() ?
                        m_dispatcher.m_consumerAdapter.getPartitionCount() : -1);
                    if (summary.m_status == DRConsumerProtocol.ResponseStatus.SUCCESS) {
                        success = true;
                        break;
                    } else {
                        StringBuilder err = new StringBuilder();
                        err.append("Failed to request a sync snapshot from DR producer host ");
                        err.append(client.getProducerClusterHost()).append(": ");
                        err.append(summary.m_failureCause);
                        String error = err.toString();
                        if (summary.m_status == DRConsumerProtocol.ResponseStatus.FAILURE) {
                            if (log.isDebugEnabled()) {
                                log.debug(error);
                            }
                            log.warn("Retry in " + DR_SNAPSHOT_REQUEST_INTERVAL + " seconds...");
                            try {

                                Thread.sleep(DR_SNAPSHOT_REQUEST_INTERVAL * 1000);
                            } catch (InterruptedException e) {
                            } // no-op

                        } else {
                            // A status other than SUCCESS or FAILURE is not retried: startup is
                            // reported as failed and the constructor throws.
                            log.warn(error);
                            m_coordinator.notifyStartup(false, error);
                            throw new DRConsumerException(error);
                        }
                    }
                }
                // Finished trying all remote clusters
            }
            // Notify others that this node successfully requested a snapshot
            m_coordinator.notifyStartup(true, null);

        }
        else {
            // Another node is leading partition zero. Wait for the other node
            // to communicate that it initiated a snapshot from the DR producer
            // cluster.
            log.info("Awaiting snapshot initialization by another consumer node");

            try {
                // Blocks until the node leading partition 0 reports through the coordinator; a
                // failure there is logged and rethrown.
                m_coordinator.awaitStartup();
            } catch (DRConsumerException e) {
                log.warn("Error while waiting for leader to initialize a sync snapshot");
                throw e;
            }
        }
    }

    private boolean m_finished = false;

    private void checkSnapshotCompletion() {
        // Prevents a repeated global wait and transition if more completions arrive after the
        // first full set.
        if (m_finished) {
            return;
        }

        /*
         * See if snapshot complete messages have arrived from all partitions to which this node
         * provides leadership. If so, await completion on all other cluster nodes.
         */
        final Set<Integer> completedPartitions = m_snapshotIds.keySet();
        // Example: with locally led partitions {0, 1}, a completion for 0 alone leaves the key set
        // {0} and returns; the completion for 1 makes it {0, 1} and proceeds.
        if (completedPartitions.containsAll(m_locallyLedPartitions)) {

            // All snapshot buffers are expected to be acked at this point
            assert (!m_receiver.hasUnackedBuffers());
            log.info("All sync snapshot buffers acked. Awaiting global snapshot completion");
            awaitGlobalSnapshotCompletion(true);
            m_finished = true;
        }

    }

    private void awaitGlobalSnapshotCompletion(boolean transitionDirectly) {
        try {
            // Passes this node's collected segment ids to the coordinator and blocks until the
            // snapshot has terminated cluster-wide.
            m_coordinator.awaitSnapshotTermination(m_snapshotIds);

            // The snapshot from this producer cluster has been globally applied.
            // Register the snapshot DR ids with the dispatcher.
            for (Map.Entry<Integer, DRLogSegmentId> e : m_snapshotIds.entrySet()) {
                // Each registration gets its own array, one zero per consumer partition; with 8
                // consumer partitions that is eight 0L values.
                Long[] startingLogIds = new Long[m_dispatcher.getConsumerPartitionCount()];
                Arrays.fill(startingLogIds, 0L);
                m_dispatcher.registerLastAckedSnapshotSegmentId(
                    e.getKey(), e.getValue(), startingLogIds);
            }

            // Advance consumer-local state for this producer cluster
            // from SYNC to RECEIVE mode
            m_dispatcher.transition(DRStateMachine.State.RECEIVE, transitionDirectly);
        } catch (DRConsumerException e) {
            // A coordinator failure stops this producer cluster's consumer through the dispatcher
            // instead of propagating to the caller.
            m_dispatcher.unrecoverable(e);
        }
    }

    public Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> getSnapshotTrackerInfo() {
        return m_snapshotTrackerInfo == null ? new HashMap<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> () : m_snapshotTrackerInfo;
    }
}
