/*
 * Coordinates DR multipartition work on a consumer cluster. Partition receivers send each fragment
 * of a producer MP transaction to the coordinator on the host of the MP initiator. That leader
 * stashes fragments per producer partition and gathers them by MP unique ID. Once every producer
 * partition has contributed, it combines them into one binary-log or reset invocation and starts
 * it through m_invocationAdapter. The MP result returns through processClientResponse, is split
 * into one reply per fragment, and is mailed to each fragment's source mailbox, where
 * deliver(Dr2MultipartResponseMessage) passes it to the partition receiver. Drain and reneg
 * requests use the same mailboxes, and per-cluster bookkeeping is created lazily and mostly
 * changed inside tasks run on m_es.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.DRIdempotencyResult;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.GaldeVo;
import org.galdevo.VoltSystemProcedure;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.exceptions.DRTableNotFoundException;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.PriorityPolicy;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;
import org.galdevo.utils.MiscUtils;

/**
 * An instance registers a mailbox at a fixed site on its own host. The instance on the host of the
 * current MP initiator acts as leader and receives fragments, drain requests and reneg requests.
 * Instances on other hosts send those messages and run their callbacks when the replies arrive.
 */
public class DRConsumerMpCoordinatorImpl implements DRConsumerMpCoordinator
{
    private final Cartographer m_cartographer;
    private final DRConsumerMpCoordinatorMailbox m_mailbox;
    private final DRMpInvocationAdapter m_invocationAdapter;
    private final ExecutorService m_es;
    private final ConsumerDRGatewayImpl m_consumerGateway;
    private final HostMessenger m_hostMessenger;

    /**
     * Leader-side record of a drain or reneg request that could not be answered at once because
     * the partition still had work units. cb reads the two flags when it runs, so a later request
     * for the same partition only sets its flag. One combined reply then goes to the sourceHSId of
     * the first request.
     */
    private class LeaderCallbackState {
        private boolean m_sendDrained;
        private boolean m_sendReneged;
        final Callable<Boolean> cb;

        LeaderCallbackState(PerClusterInfo clusterInfo, int producerPID, long sourceHSId, boolean sendDrained, boolean sendReneged) {
            // Returns true once the reply is sent, which lets checkIsDrainedForPartitionsOnLeader
            // drop the entry; false keeps it for the check after the next MP response.
            cb = () -> {
                if (isEmptyOrBlockedOnPartition(clusterInfo, producerPID)) {
                    sendDrainOrRenegResponse(
                            clusterInfo.m_clusterId, producerPID, sourceHSId,
                            m_sendDrained, m_sendReneged);
                    return true;
                }
                return false;
            };
            m_sendDrained = sendDrained;
            m_sendReneged = sendReneged;
        }

        /**
         * Called when another drain request arrives while this one waits; cb picks up the flag the
         * next time it runs.
         */
        void sendDrain() {
            m_sendDrained = true;
        }

        /**
         * Same as sendDrain, for a reneg request arriving while an earlier request is parked.
         */
        void sendReneg() {
            m_sendReneged = true;
        }
    }


    /**
     * State the leader keeps for one producer partition of one producer cluster.
     */
    private static class PerPartitionInfo {
        final int m_partitionId;
        /**
         * Work units of this partition keyed by their tracker's last MP unique ID, in ascending
         * order. A unit stays here from stashing until its transaction's response arrives, or
         * until it is answered as duplicate or GAP. The first key is therefore the oldest
         * unanswered unit, which the response path checks before removing it.
         */
        final TreeMap<Long, DRMPWorkUnit> m_works = new TreeMap<>();
        // The last uniqueID that the paired partition reported as executed. This is not
        // necessarily the same as the last one this MP coordinator sent to a partition.
        long m_lastExecutedMpUniqueId = Long.MIN_VALUE;
        // the uniqueId where tracker->hash not found is detected.
        long m_hashNotFoundMpUniqueId = Long.MAX_VALUE;

        PerPartitionInfo(int partitionId) {
            m_partitionId = partitionId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PerPartitionInfo summary: ")
                .append("m_partitionId = ").append(m_partitionId).append(" ")
                .append("m_lastExecutedMpUniqueId = ").append(m_lastExecutedMpUniqueId).append(" ")
                .append("m_hashNotFoundMpUniqueId = ").append(m_hashNotFoundMpUniqueId).append("\n");

            for (Entry<Long, DRMPWorkUnit> entry : m_works.entrySet()) {
                sb.append("DRMPWorkUnit for transaction id: ").append(entry.getKey()).append(" ")
                    .append(entry.getValue()).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Leader-side bookkeeping for one producer cluster, plus the follower-side callbacks that wait
     * for drain or reneg replies from the leader.
     */
    private static class PerClusterInfo {
        final byte m_clusterId;
        /**
         * Per-partition state, filled in by getPartitionWithLazyAdd.
         */
        final Map<Integer, PerPartitionInfo> m_worksByPartition = new HashMap<>();
        /**
         * Maps a producer partition to the MP unique ID whose pending list currently holds that
         * partition's unit. A partition has at most one entry, so it feeds only one gathering
         * transaction at a time. Its later units wait in m_works until the walk in
         * processMultipartTaskMessage pulls them.
         */
        final Map<Integer,Long> m_partitionsWithPendingWork = new HashMap<>();
        /**
         * Maps an MP unique ID to the units gathered so far for a transaction not yet started.
         * combineAndInitMP moves the list to m_inProgressWorks once its size reaches the producer
         * partition count.
         */
        final Map<Long, List<DRMPWorkUnit>> m_pendingIncompleteWorks = new HashMap<>();
        /**
         * Maps an MP unique ID to the units of a started transaction that is still waiting for its
         * client response. Entries are removed in processClientResponseMP.
         */
        final Map<Long, List<DRMPWorkUnit>> m_inProgressWorks = new HashMap<>();
        /**
         * Follower side: maps a producer partition to the callback run when the leader answers its
         * drain request. A newer request for the same partition replaces the older callback.
         */
        final HashMap<Integer, Callable<Boolean>> m_followerDrainCallbacks = new HashMap<>();
        final HashMap<Integer, Callable<Boolean>> m_followerRenegCallbacks = new HashMap<>();
        /**
         * Leader side: requests that arrived while the partition still had units. They are
         * re-checked after every MP response.
         */
        final HashMap<Integer, LeaderCallbackState> m_leaderDrainCallbacks = new HashMap<>();

        PerClusterInfo(byte clusterId) {
            m_clusterId = clusterId;
        }

        /**
         * Creates missing entries, so drain checks and lookups on a partition never seen before
         * get an empty PerPartitionInfo instead of null.
         */
        PerPartitionInfo getPartitionWithLazyAdd(int partitionId) {
            PerPartitionInfo partitionInfo = m_worksByPartition.get(partitionId);
            if (partitionInfo == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding partitionInfo in MPCoordinator for PC" + m_clusterId +
                            "P" + partitionId);
                }
                partitionInfo = new PerPartitionInfo(partitionId);
                m_worksByPartition.put(partitionId, partitionInfo);
            }
            return partitionInfo;
        }
    }

    /**
     * Keyed by producer cluster ID. Entries appear lazily through getClusterWithLazyAdd and leave
     * only through removeCluster.
     */
    private final HashMap<Byte, PerClusterInfo> m_perClusterInfo = new HashMap<>();

    static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Registers this host's coordinator mailbox at site -12. sendMessageToLeader computes the same
     * site for the leader's host, so coordinators reach each other by host ID alone.
     */
    public DRConsumerMpCoordinatorImpl(ConsumerDRGatewayImpl consumerGateway, Cartographer cartographer, HostMessenger hostMessenger, int hostId, ClientInterface clientInterface) {
        m_hostMessenger = hostMessenger;
        m_consumerGateway = consumerGateway;
        m_cartographer = cartographer;
        long mpCoordinatorHSId = CoreUtils.getHSIdFromHostAndSite(hostId, -12);
        m_mailbox = new DRConsumerMpCoordinatorMailbox(this, hostMessenger, mpCoordinatorHSId);
        hostMessenger.createMailbox(mpCoordinatorHSId, m_mailbox);
        m_invocationAdapter = new DRMpInvocationAdapter(clientInterface, this, hostId);

        // Nearly all handlers below, and the callback registration in sendDrainMessage and
        // sendRenegMessage, run as tasks on this executor; shutdown stops it.
        m_es = DRConsumerTaskUtils.getExecutorService("DRConsumerMpCoordinator", null);
    }

    // Lazy initialize when this MpCoordinator receives first mp ops from this cluster.
    private PerClusterInfo getClusterWithLazyAdd(byte producerClusterId) {
        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);
        if (clusterInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("Adding perClusterInfo in MPCoordinator for PC" + producerClusterId);
            }
            clusterInfo = new PerClusterInfo(producerClusterId);
            m_perClusterInfo.put(producerClusterId, clusterInfo);
        }
        return clusterInfo;
    }

    // Typically removeCluster should only be called when all drain and renege messages are properly
    // responded. Therefore when m_perClusterInfo is about to be removed, by construction all works
    // should be finished. And we can assert on that.
    public void removeCluster(byte producerClusterId) {
        // A missing entry only logs, so removing a cluster twice is harmless.
        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);
        if (clusterInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("perClusterInfo from MPCoordinator for PC" + producerClusterId + " does not exist.");
            }
            return;
        }
        // The asserts check only the callback maps. Any stashed, pending or in-progress units are
        // discarded with the entry, and no responses are sent for them.
        assert(clusterInfo.m_followerDrainCallbacks.isEmpty());
        assert(clusterInfo.m_followerRenegCallbacks.isEmpty());
        assert(clusterInfo.m_leaderDrainCallbacks.isEmpty());
        if (log.isDebugEnabled()) {
            log.debug("Removing perClusterInfo from MPCoordinator for PC" + producerClusterId);
        }
        m_perClusterInfo.remove(producerClusterId);
    }

    /**
     * Follower side: wraps one partition's logical MP invocation and its serialized tracker into a
     * task message for the leader. lastExecutedMPUniqueID travels with it so the leader can answer
     * stashed units of finished transactions as duplicates before handling this unit.
     */
    public void sendMultipartTaskMessage(AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp, int producerPID, short producerPartitionCnt,
            long lastExecutedMPUniqueID) {
        if (log.isTraceEnabled()) {
            log.trace("Next invocation to MPCoordinator: " + lsp.toString());
        }

        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName(lsp.getName());
        // The tracker is serialized into an array sized by getSerializedSize. It is included in
        // both invocation shapes, because the leader reads each unit's partition, last MP unique
        // ID and last DR ID from the DRMPWorkUnit it builds from these params.
        byte[] trackerBuf = new byte[lsp.getTracker().getSerializedSize()];
        lsp.getTracker().serialize(trackerBuf);
        // A reset carries the producer cluster ID, two fixed byte values and the tracker.
        // combineBinaryLog copies the first three into the single @ResetDR call.
        if (lsp.isReset()) {
            spi.setParams((byte)lsp.getProducerClusterId(), (byte)1, (byte)0, trackerBuf);
        } else {
            // Other invocations carry an empty first param, then the cluster ID, protocol version,
            // send log IDs, tracker, binary log bytes and extra options. The leader parses these
            // through ApplyBinaryLogParams when combining partitions.
            spi.setParams(new byte[0], lsp.getProducerClusterId(), lsp.getProtocolVersion(),
                    lsp.getNextSendLogIds(), trackerBuf, lsp.getBinaryLog().array(), lsp.getExtraOption(), lsp.getExtraParameters());
        }

        Dr2MultipartTaskMessage message = new Dr2MultipartTaskMessage(spi, (byte)lsp.getProducerClusterId(),
                producerPID, producerPartitionCnt, lastExecutedMPUniqueID);

        sendMessageToLeader(message);
    }

    /**
     * Lets the leader advance the partition's last-executed MP unique ID without a work unit.
     * processMultipartTaskMessage returns right after that step because the SPI is null.
     */
    public void sendLastExecutedMPUniqueIDMessage(byte producerClusterId, int producerPID, short producerPartitionCnt, long uniqueID) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Last executed MP unique ID for PC%dP%d is %s",
                    producerClusterId, producerPID, UniqueIdGenerator.toShortString(uniqueID)));
        }
        // A message without SPI that only carries the last executed unique ID.
        sendMessageToLeader(new Dr2MultipartTaskMessage(null, producerClusterId,
                producerPID, producerPartitionCnt, uniqueID));
    }

    /**
     * Follower side: asks the leader to reply once the partition has no units left. The reply
     * reaches processDrainResponse, which removes and runs cbWrapper. Until then, the scheduled
     * retry calls this method again after a second. Each retry replaces the registered callback,
     * sends a fresh request and schedules its own follow-up.
     */
    public void sendDrainMessage(byte producerClusterId, int producerPID, Runnable postDrainCallback) {
        // Retry after 1 second unless the drain callback has run and cancelled the retry.
        ScheduledFuture<?> retryFuture = GaldeVo.instance().scheduleWork(
                () -> sendDrainMessage(producerClusterId, producerPID, postDrainCallback), 1, -1, TimeUnit.SECONDS);
        // Cancels this call's pending retry before running postDrainCallback. It returns true, so
        // checkIsDrainedForPartitionsOnFollower removes it as well.
        Callable<Boolean> cbWrapper = () -> {
            retryFuture.cancel(false);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Running drain callback for PC%dP%d", producerClusterId, producerPID));
            }
            postDrainCallback.run();
            return true;
        };

        // The callback maps are changed inside m_es tasks, so registration happens here rather
        // than on the caller's thread. Registering before sending means the callback is already in
        // place when the reply is handled.
        m_es.submit(() -> {
            PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
            clusterInfo.m_followerDrainCallbacks.put(producerPID, cbWrapper);

            sendMessageToLeader(Dr2MultipartTaskMessage.createDrainMessage(producerClusterId, producerPID));
        });
    }

    /**
     * Follows the same retry and callback protocol as sendDrainMessage. On the leader, however,
     * the partition's units that are not in a started transaction are dropped first, and the reply
     * comes when none remain in progress.
     */
    public void sendRenegMessage(byte producerClusterId, int producerPID, Runnable postRenegCallback) {
        ScheduledFuture<?> retryFuture = GaldeVo.instance().scheduleWork(
                () -> sendRenegMessage(producerClusterId, producerPID, postRenegCallback), 1, -1, TimeUnit.SECONDS);
        Callable<Boolean> cbWrapper = () -> {
            retryFuture.cancel(false);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Running reneg callback for PC%dP%d", producerClusterId, producerPID));
            }
            postRenegCallback.run();
            return true;
        };

        m_es.submit(() -> {
            PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
            clusterInfo.m_followerRenegCallbacks.put(producerPID, cbWrapper);

            sendMessageToLeader(Dr2MultipartTaskMessage.createRenegMessage(producerClusterId, producerPID));
        });
    }

    /**
     * Deliver a task message for processing on the coordinator's executor.
     */
    @Override
    public void deliver(final Dr2MultipartTaskMessage message) {
        // Once m_es has been shut down, submit throws RejectedExecutionException and the message
        // is dropped.
        try {
            m_es.submit(() -> {
                // Messages are routed by their flags: drain first, then reneg. Anything else is a
                // work unit or a last-executed update.
                if (message.isDrain()) {
                    processDrainMessage(message);
                } else if (message.isReneg()) {
                    processRenegMessage(message);
                } else {
                    processMultipartTaskMessage(message);
                }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Leader side: replies at once if the partition's m_works is empty, and that map holds
     * stashed, gathering and in-progress units alike. Otherwise it parks a LeaderCallbackState
     * that processClientResponseMP re-checks after each response. A repeated request while one is
     * parked only sets the drain flag and keeps the first request's sourceHSId.
     */
    private void processDrainMessage(Dr2MultipartTaskMessage message) {
        int producerPID = message.getProducerPID();
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        long sourceHSId = message.m_sourceHSId;
        if (isEmptyOrBlockedOnPartition(clusterInfo, producerPID)) {
            sendDrainOrRenegResponse(producerClusterId, producerPID, sourceHSId, true, false);
        } else {
            LeaderCallbackState callbackState = clusterInfo.m_leaderDrainCallbacks.get(producerPID);
            if (callbackState == null) {
                clusterInfo.m_leaderDrainCallbacks.put(producerPID,
                    new LeaderCallbackState(clusterInfo, producerPID, sourceHSId, true, false));
            } else {
                callbackState.sendDrain();
            }
        }
    }

    /**
     * Leader side: unlike drain, it first drops every unit of the partition that is not part of a
     * started transaction, without answering them. It replies only when nothing remains in
     * progress. A parked reneg is later re-checked for plain emptiness, so the reply comes once
     * the in-progress units get their responses.
     */
    private void processRenegMessage(Dr2MultipartTaskMessage message) {
        int producerPID = message.getProducerPID();
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        long sourceHSId = message.m_sourceHSId;
        if (removePendingRenegedCheckEmptyOnPartition(clusterInfo, producerPID, false)) {
            sendDrainOrRenegResponse(producerClusterId, producerPID, sourceHSId, false, true);
        } else {
            LeaderCallbackState callbackState = clusterInfo.m_leaderDrainCallbacks.get(producerPID);
            if (callbackState == null) {
                clusterInfo.m_leaderDrainCallbacks.put(producerPID,
                    new LeaderCallbackState(clusterInfo, producerPID, sourceHSId, false, true));
            } else {
                callbackState.sendReneg();
            }
        }
    }

    /**
     * Drops every stashed unit of the partition whose transaction is not in progress, taking it
     * out of the pending lists and markers. Returns false if any in-progress unit remains. With
     * sendResponseForReneged set, each dropped unit is answered with GAP.
     */
    private boolean removePendingRenegedCheckEmptyOnPartition(PerClusterInfo clusterInfo,
                                                              int producerPartition,
                                                              boolean sendResponseForReneged) {
        PerPartitionInfo partitionInfo = clusterInfo.getPartitionWithLazyAdd(producerPartition);
        boolean result = true;
        if (!partitionInfo.m_works.isEmpty()) {
            Iterator<Entry<Long, DRMPWorkUnit>> it = partitionInfo.m_works.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Long, DRMPWorkUnit> e = it.next();
                // A unit counts as in progress when its tracker's MP unique ID, which is also its
                // key in m_works, names a started transaction. Such units stay, because their
                // response still arrives through processClientResponseMP. Example: keys 5
                // (started), 7 and 9 drop 7 and 9, keep 5, and return false.
                if (clusterInfo.m_inProgressWorks.get(e.getValue().getTracker().getLastMpUniqueId()) != null) {
                    result = false;
                } else {
                    // Any other unit may sit in a pending list of a transaction still being
                    // gathered, so it is removed from that list by identity. The partition's
                    // pending marker is cleared, which lets a later unit from this partition open
                    // a new list.
                    List<DRMPWorkUnit> items = clusterInfo.m_pendingIncompleteWorks.get(e.getKey());
                    if (items != null) {
                        items.removeIf(workUnit -> workUnit == e.getValue());
                    }
                    clusterInfo.m_partitionsWithPendingWork.remove(e.getValue().getTracker().getProducerPartitionId());
                    if (log.isTraceEnabled()) {
                        log.info("removePendingRenegedCheckEmptyOnPartition() removed pending Reneged work on P" +
                                          e.getValue().getTracker().getProducerPartitionId());
                    }
                    // Removing through the iterator keeps the TreeMap walk valid; e stays usable
                    // afterwards for the GAP reply.
                    it.remove();
                    if (sendResponseForReneged) {
                        sendGapResponseForReneged(e.getValue(), e.getKey(), clusterInfo.m_clusterId, producerPartition);
                    }
                }
            }
        }

        // result is false only if some entry survived, so firstKey is never called on an empty map
        // here.
        if (!result && log.isTraceEnabled()) {
            long waitingMpUniqueId = partitionInfo.m_works.firstKey();
            StringBuilder sb = new StringBuilder();
            sb.append("PC").append(clusterInfo.m_clusterId)
                    .append("P").append(producerPartition)
                    .append(" is waiting for client response for ").append(UniqueIdGenerator.toShortString(waitingMpUniqueId))
                    .append(" with units ");
            for (PerPartitionInfo pInfo : clusterInfo.m_worksByPartition.values()) {
                if (pInfo.m_works.containsKey(waitingMpUniqueId)) {
                    sb.append(pInfo.m_partitionId).append(",");
                }
            }
            log.trace(sb.toString());
        }

        return result;
    }

    /**
     * Returns true if the partition has no outstanding work units. Otherwise, when tracing,
     * logs which transaction it is waiting on and which partitions hold units of it.
     */
    private static boolean isEmptyOrBlockedOnPartition(PerClusterInfo clusterInfo, int producerPartition) {
        PerPartitionInfo partitionInfo = clusterInfo.getPartitionWithLazyAdd(producerPartition);
        boolean result = partitionInfo.m_works.isEmpty();
        if (!result && log.isTraceEnabled()) {
            long waitingMpUniqueId = partitionInfo.m_works.firstKey();
            StringBuilder sb = new StringBuilder();
            sb.append("PC").append(clusterInfo.m_clusterId)
              .append("P").append(producerPartition)
              .append(" is waiting for client response for ").append(UniqueIdGenerator.toShortString(waitingMpUniqueId))
              .append(" with units ");
            // Lists every partition holding a unit with the same ID, which shows which fragments
            // of the blocking transaction have arrived.
            for (PerPartitionInfo pInfo : clusterInfo.m_worksByPartition.values()) {
                if (pInfo.m_works.containsKey(waitingMpUniqueId)) {
                    sb.append(pInfo.m_partitionId).append(",");
                }
            }
            log.trace(sb.toString());
        }
        return result;
    }

    /**
     * Resolves the leader on each send from the cartographer's current MP initiator, so messages
     * follow a change of leader. The target is the same fixed site on that host that the
     * constructor registers.
     */
    private void sendMessageToLeader(Dr2MultipartTaskMessage message) {
        long mpHSId = m_cartographer.getHSIdForMultiPartitionInitiator();
        int hostId  = CoreUtils.getHostIdFromHSId(mpHSId);
        long mpCoordinatorHSId = CoreUtils.getHSIdFromHostAndSite(hostId, -12);
        m_mailbox.send(mpCoordinatorHSId, message);
    }

    /**
     * Starts one MP transaction from all units gathered for mpUniqueId and moves them from pending
     * to m_inProgressWorks. The transaction is combined and created first. If that throws
     * DRConsumerException, the pending list and markers are left as they were and the caller marks
     * the cluster unrecoverable.
     */
    private void combineAndInitMP(PerClusterInfo clusterInfo, long mpUniqueId, List<DRMPWorkUnit> workUnits) throws DRConsumerException {
        StoredProcedureInvocation mpSpi = combineBinaryLog(workUnits);
        initMpSpi(mpSpi, clusterInfo.m_clusterId);
        if (log.isTraceEnabled()) {
            log.trace("MPCoordinator initiates MP transaction with MpUniqueId " + mpUniqueId + " ("
                    + UniqueIdGenerator.toShortString(mpUniqueId) + ") , " + mpSpi);
        }
        // Removed enqueued MP tasks, no need to keep it around
        clusterInfo.m_pendingIncompleteWorks.remove(mpUniqueId);

        // Update m_partitionsWithPendingWork.
        for (DRMPWorkUnit workUnit : workUnits) {
            // Clearing each contributing partition's marker lets the walk in
            // processMultipartTaskMessage give that partition its next unit.
            clusterInfo.m_partitionsWithPendingWork.remove(workUnit.getTracker().getProducerPartitionId());
        }
        if (log.isTraceEnabled()) {
            log.trace("combineAndInitMP() should clear all Pending work for mpId " + mpUniqueId + " ("
                    + UniqueIdGenerator.toShortString(mpUniqueId) + ") " + debug(clusterInfo));
        }
        // The units also stay in their partitions' m_works until the response arrives, so drain
        // checks still see those partitions as busy.
        clusterInfo.m_inProgressWorks.put(mpUniqueId, workUnits);
    }

    /**
     * Leader-side handling of one partition's message. It first advances the partition's
     * last-executed ID and answers finished stashed units. It then stashes the new unit, adds it
     * to its transaction, and starts that transaction once every producer partition has
     * contributed. Starting one transaction frees partitions whose next units can complete further
     * transactions, and the breadth-first walk below starts those in turn.
     */
    private void processMultipartTaskMessage(Dr2MultipartTaskMessage message) {
        long lastExecutedMPUniqueID = message.getLastExecutedMPUniqueID();
        byte producerClusterId = message.getProducerClusterId();
        int producerPartitionId = message.getProducerPID();

        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        PerPartitionInfo partitionInfo = clusterInfo.getPartitionWithLazyAdd(producerPartitionId);

        if (log.isTraceEnabled()) {
            log.trace("processMultipartTaskMessage() Received MultipartTaskMessage from PC" + producerClusterId +
                    "P" + producerPartitionId);
        }

        // Get rid of all tasks whose unique ID is not greater than the finished one
        if (lastExecutedMPUniqueID > partitionInfo.m_lastExecutedMpUniqueId) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("processMultipartTaskMessage() Setting last executed MP unique ID to %s, old value was %s",
                        UniqueIdGenerator.toShortString(lastExecutedMPUniqueID),
                        UniqueIdGenerator.toShortString(partitionInfo.m_lastExecutedMpUniqueId)));
            }
            partitionInfo.m_lastExecutedMpUniqueId = lastExecutedMPUniqueID;
            Iterator<Entry<Long, DRMPWorkUnit>> iter = partitionInfo.m_works.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Long, DRMPWorkUnit> next = iter.next();
                if (next.getKey() > partitionInfo.m_lastExecutedMpUniqueId) {
                    break;
                }
                sendDuplicateResponse(producerClusterId, next.getValue());
                iter.remove();
            }
        }

        // A message without SPI only carries the last executed unique ID.
        if (message.getSpi() == null) {
            if (log.isDebugEnabled()) {
                log.debug("processMultipartTaskMessage() failed to get SPI from the message, lastMpId=" +
                        lastExecutedMPUniqueID + " (" + UniqueIdGenerator.toShortString(lastExecutedMPUniqueID)
                        + ") ");
            }
            return;
        }

        DRMPWorkUnit work = new DRMPWorkUnit(message.m_sourceHSId, message.getSpi(), message.getProducerPartitionCnt());
        long trackerLastMpUniqueId = work.getTracker().getLastMpUniqueId();
        // Preconditions.checkArgument throws IllegalArgumentException for any other procedure
        // name. This check sits before the try, so that exception is not turned into
        // clusterUnrecoverable.
        Preconditions.checkArgument(
                "@ApplyBinaryLogMP".equals(work.getSPI().getProcName()) ||
                "@ResetDR".equals(work.getSPI().getProcName()) || "@ApplyBinaryLogMP_Elastic".equals(work.getSPI().getProcName()),
                "processMultipartTaskMessage() Received non-MP work %s at the MP coordinator",
                work.getSPI().getProcName());

        // m_hashNotFoundMpUniqueId stays Long.MAX_VALUE until a response records a
        // table-hash-not-found ID, so no unit exceeds it by default. Once it is set to, say, 20, a
        // unit with ID 25 is answered GAP and not stashed. A unit with ID 20 clears the gate and
        // proceeds normally.
        if (trackerLastMpUniqueId > partitionInfo.m_hashNotFoundMpUniqueId) {
            if (log.isDebugEnabled()) {
                log.debug("processMultipartTaskMessage() Sending GAP response for PC" + producerClusterId +
                          "P" + producerPartitionId +
                          " txns after hashNotFound txn. Input txnId=" +
                          trackerLastMpUniqueId
                          + ", hashNotFoundTxn=" + partitionInfo.m_hashNotFoundMpUniqueId);
            }
            sendGapResponseForReneged(work, trackerLastMpUniqueId, producerClusterId, producerPartitionId);
            return;
        } else if (trackerLastMpUniqueId == partitionInfo.m_hashNotFoundMpUniqueId) {
            if (log.isDebugEnabled()) {
                log.debug("Got hashNotFound txn again for PC" + producerClusterId +
                          "P" + producerPartitionId + ". hashNotFoundTxn=" + partitionInfo.m_hashNotFoundMpUniqueId);
            }
            partitionInfo.m_hashNotFoundMpUniqueId = Long.MAX_VALUE;
        }

        try {
            // Finished or already stashed units stop here. Passing the partition's freshly updated
            // last-executed ID makes units at or below it duplicates.
            if (!stashWorkUnit(clusterInfo, partitionInfo, work, partitionInfo.m_lastExecutedMpUniqueId, trackerLastMpUniqueId)) {
                return;
            }

            int received = 0;
            if (log.isTraceEnabled()) {
                // Counts the partitions whose m_works holds this ID, meaning fragments of this
                // transaction that have arrived; the count is used for the trace line only.
                for (PerPartitionInfo p : clusterInfo.m_worksByPartition.values()) {
                    if (p.m_works.containsKey(trackerLastMpUniqueId)) {
                        received += 1;
                    }
                }
                int numProducerPartitions = message.getProducerPartitionCnt();
                log.trace(String.format("processMultipartTaskMessage() MPCoordinator received (%d/%d) fragments with MpUniqueId %d (%s) from PC%dP%d (%s), this fragment is %s",
                        received, numProducerPartitions, trackerLastMpUniqueId,
                        UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                        clusterInfo.m_clusterId, work.getTracker().getProducerPartitionId(),
                        CoreUtils.hsIdToString(message.m_sourceHSId), work.getSPI().toString()));
            }

            // Check if there's already pending work for this partition.
            if (clusterInfo.m_partitionsWithPendingWork.containsKey(partitionInfo.m_partitionId)) {
                if (log.isDebugEnabled()) {
                    log.debug("MPConsumerMpCordinator.processMultipartTaskMessage() detected pending work from PC" +
                              producerClusterId + "P" + producerPartitionId +
                              " recieved (" + received + "/" + message.getProducerPartitionCnt() + ") " +
                              "mpId=" + trackerLastMpUniqueId
                              + " (" + UniqueIdGenerator.toShortString(trackerLastMpUniqueId) + ") ");
                    log.debug(debug(clusterInfo));
                }
                return;
            }

            // Collect in a batch the work units with same unique ID
            clusterInfo.m_pendingIncompleteWorks.computeIfAbsent(trackerLastMpUniqueId, k -> new ArrayList<>());
            List<DRMPWorkUnit> pendingWork = clusterInfo.m_pendingIncompleteWorks.get(trackerLastMpUniqueId);
            pendingWork.add(work);
            clusterInfo.m_partitionsWithPendingWork.put(partitionInfo.m_partitionId, trackerLastMpUniqueId);
            if (pendingWork.size() == message.getProducerPartitionCnt()) {
                // Combine binary log and inject MP
                combineAndInitMP(clusterInfo, trackerLastMpUniqueId, pendingWork);

                // Holds one iterator per partition over its m_works entries after the started
                // unit's ID. Each iterator is created on first visit and then reused, so a
                // partition reached again during the walk moves on to its following unit instead
                // of re-reading the same one.
                Map<Integer, Iterator<Entry<Long, DRMPWorkUnit>>> iteratorMap = new HashMap<>();
                // Breadth-first walk: for every partition that took part in an initiated
                // transaction, queue its next stashed work unit; when a transaction has
                // collected units from all producer partitions, initiate it and continue
                // from its partitions as well.
                Queue<List<DRMPWorkUnit>> initiatedWorks = new LinkedList<>();
                initiatedWorks.offer(pendingWork);
                while (!initiatedWorks.isEmpty()) {
                    List<DRMPWorkUnit> initiatedWork = initiatedWorks.poll();
                    for (DRMPWorkUnit initiatedWorkUnit : initiatedWork) {
                        int partitionId = initiatedWorkUnit.getTracker().getProducerPartitionId();
                        Iterator<Entry<Long, DRMPWorkUnit>> iterator = iteratorMap.computeIfAbsent(partitionId,
                                k -> clusterInfo.m_worksByPartition.get(partitionId).m_works.tailMap(
                                        initiatedWorkUnit.getTracker().getLastMpUniqueId(), false).entrySet().iterator());

                        // A partition with no later stashed unit is skipped. Its next unit will
                        // enter through the normal path when it arrives.
                        if (iterator.hasNext()) {
                            Entry<Long, DRMPWorkUnit> nextEntry = iterator.next();
                            List<DRMPWorkUnit> workUnitList = clusterInfo.m_pendingIncompleteWorks.computeIfAbsent(nextEntry.getKey(), k -> new ArrayList<>());
                            workUnitList.add(nextEntry.getValue());
                            // combineAndInitMP has just cleared this partition's marker, so the
                            // partition is free to join the next transaction.
                            assert(!clusterInfo.m_partitionsWithPendingWork.containsKey(partitionId));
                            clusterInfo.m_partitionsWithPendingWork.put(partitionId, nextEntry.getKey());
                            // The target count comes from the unit itself. A completed transaction
                            // is queued so its partitions advance too. Example: if P0 and P1 both
                            // already hold unit 12, starting 10 adds both to the list for 12,
                            // which starts once its size equals its producer partition count.
                            if (workUnitList.size() == nextEntry.getValue().getProducerPartitionCnt()) {
                                combineAndInitMP(clusterInfo, nextEntry.getKey(), workUnitList);
                                initiatedWorks.offer(workUnitList);
                            }
                        }
                    }
                }
            }
        } catch (DRConsumerException e) {
            // A failure to combine or start a transaction makes the whole producer cluster
            // unrecoverable.
            m_consumerGateway.clusterUnrecoverable(producerClusterId, e);
        }
    }

    // Returns true if the work unit was newly stashed and still needs to run.
    // Already finished units get a duplicate response; already stashed units are ignored.
    private boolean stashWorkUnit(PerClusterInfo clusterInfo,
                                  PerPartitionInfo partitionInfo,
                                  DRMPWorkUnit work,
                                  long lastExecutedMpUniqueId,
                                  long trackerLastMpUniqueId) {

        // A unit of an already finished transaction is answered DUPLICATE and not stored. Example:
        // with last executed 7, units with ID 5 or 7 end here.
        if (trackerLastMpUniqueId <= lastExecutedMpUniqueId) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("MP work unit of finished transaction received from partition PC%dP%d. "
                                + "Finished last MP unique ID %s, work unit last MP unique ID %s and last DR ID %s",
                        clusterInfo.m_clusterId, partitionInfo.m_partitionId,
                        UniqueIdGenerator.toShortString(lastExecutedMpUniqueId),
                        UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                        DRLogSegmentId.getDebugStringFromDRId(work.getTracker().getLastDrId())));
            }

            sendDuplicateResponse(clusterInfo.m_clusterId, work);
            return false;
        }

        // putIfAbsent keeps an existing unit under the same key, and the return value tells whether one
        // was there.
        boolean isDup = (partitionInfo.m_works.putIfAbsent(trackerLastMpUniqueId, work) != null);
        if (isDup) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Ignore duplicate MP work unit of outstanding transaction from partition PC%dP%d. "
                                + "Work unit last MP unique ID %s and last DR ID %s",
                        clusterInfo.m_clusterId, partitionInfo.m_partitionId,
                        UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                        DRLogSegmentId.getDebugStringFromDRId(work.getTracker().getLastDrId())));
            }
            return false;
        }
        return true;
    }

    /**
     * Answers a dropped unit with status byte 1 and GAP idempotency, sent to the unit's source
     * mailbox. The result table carries the unit's last DR ID and sourceUniqueId, with -1 for the
     * local ID, row count and latency.
     */
    private void sendGapResponseForReneged(DRMPWorkUnit work, long sourceUniqueId, byte producerClusterId, int producerPartition) {
        VoltTable partitionResult = DRInvocationAdapter.createBinaryLogResultTable(work.getTracker().getLastDrId(), sourceUniqueId, -1L, -1L, -1L);
        if (log.isDebugEnabled()) {
            log.debug("Sending client response for PP" + producerPartition +
                      " for " + work.getTracker());
        }
        sendClientResponse(
            (byte)1, null, DRIdempotencyResult.GAP, "Txn reneged", work.getSourceHSId(),
            producerClusterId, producerPartition,
            new VoltTable[] {partitionResult});
    }

    /**
     * Tells the unit's source that its transaction already ran. The result table echoes the unit's
     * last DR ID and MP unique ID, with fixed values in the last three columns.
     */
    private void sendDuplicateResponse(byte producerClusterId, DRMPWorkUnit work) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Sending duplicate response for %s to PC%dP%d",
                    UniqueIdGenerator.toShortString(work.getTracker().getLastMpUniqueId()),
                    producerClusterId,
                    work.getTracker().getProducerPartitionId()));
        }
        sendClientResponse(
            (byte)1, null, DRIdempotencyResult.DUPLICATE, null, work.getSourceHSId(),
            producerClusterId, work.getTracker().getProducerPartitionId(),
            new VoltTable[] {DRInvocationAdapter.createBinaryLogResultTable(
                work.getTracker().getLastDrId(), work.getTracker().getLastMpUniqueId(), 0L, 1L, 0L)});
    }

    private StoredProcedureInvocation combineBinaryLog(Collection<DRMPWorkUnit> works) throws DRConsumerException {
        assert(works != null && !works.isEmpty());
        StoredProcedureInvocation mpSpi = new StoredProcedureInvocation();
        StoredProcedureInvocation firstWorkSpi = works.iterator().next().getSPI();
        // The first unit alone decides whether the transaction is a reset.
        if ("@ResetDR".equals(firstWorkSpi.getProcName())) {
            mpSpi.setProcName("@ResetDR");
            // the first parameter is the cluster id to reset.
            mpSpi.setParams(firstWorkSpi.getParams().getParam(0),
                            firstWorkSpi.getParams().getParam(1),
                            firstWorkSpi.getParams().getParam(2));
            if (log.isDebugEnabled() ) {
                log.debug("Combined BinaryLog for Reset:" + mpSpi.toJSONString());
            }
            log.info("Invoking DR Reset for cluster " + firstWorkSpi.getParams().getParam(0) + " via DR DROP.");
            return mpSpi;
        }

        mpSpi.setProcName("@ApplyBinaryLogMP");

        List<ApplyBinaryLogParams> paramSets = new ArrayList<>(works.size());
        for (DRMPWorkUnit work : works) {
            ApplyBinaryLogParams paramSet =
                    new ApplyBinaryLogParams(work.getSPI().getParams());
            if (MpInitiator.MP_INIT_PID == work.getTracker().getProducerPartitionId()) {
                // Always place the work from the MP initiator at the beginning
                paramSets.add(0, paramSet);
            }
            else {
                paramSets.add(paramSet);
            }
        }
        return BinaryLogHelper.aggregateParams(paramSets, mpSpi);
    }

    /**
     * If the invocation has no serialized params yet, it is replaced by the copy that
     * MiscUtils.roundTripForCL returns. The priority is then set on that copy and the transaction
     * is created from it. An IOException from the round trip becomes a DRConsumerException.
     */
    private void initMpSpi(StoredProcedureInvocation mpSpi, byte producerClusterId) throws DRConsumerException {
        if (mpSpi.getSerializedParams() == null) {
            try {
                mpSpi = MiscUtils.roundTripForCL(mpSpi);
            } catch (IOException e) {
                throw new DRConsumerException("DR failed to serialize binary log parameters for command logging", e);
            }
        }
        // Run the MP transaction with DR priority.
        mpSpi.setRequestPriority(PriorityPolicy.getDRPriority());
        m_invocationAdapter.createTransaction(mpSpi, producerClusterId);
    }

    /**
     * Routes replies from the leader. Replies carrying a client response hold one fragment's MP
     * result. The rest are drain or reneg acknowledgements, and a message with both flags runs
     * both callbacks, reneg first.
     */
    @Override
    public void deliver (final Dr2MultipartResponseMessage message) {
        m_es.submit(() -> {
            if (message.getResponse() != null) {
                processMultipartResponseMessage(message);
            } else {
                if (message.isReneg()) {
                    processRenegResponse(message);
                }
                if (message.isDrain()) {
                    processDrainResponse(message);
                }
            }
        });
    }

    /**
     * Follower side: removes and runs the registered reneg callback, which cancels its retry. A
     * reply with nothing registered for the partition is ignored.
     */
    private void processRenegResponse(Dr2MultipartResponseMessage message) {
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        Callable<Boolean> cb = clusterInfo.m_followerRenegCallbacks.remove(message.getProducerPID());
        if (cb != null) {
            try {
                cb.call();
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Follower side: removes and runs the registered drain callback, which cancels its retry. A
     * reply with nothing registered is ignored.
     */
    private void processDrainResponse(Dr2MultipartResponseMessage message) {
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        Callable<Boolean> cb = clusterInfo.m_followerDrainCallbacks.remove(message.getProducerPID());
        if (cb != null) {
            try {
                cb.call();
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Follower side: hands one fragment's result to that producer partition's receiver on the
     * receiver's own task queue, where the response's client handle is used as an int. Any
     * exception there makes the dispatcher unrecoverable.
     */
    private void processMultipartResponseMessage(Dr2MultipartResponseMessage message) {
        final byte producerClusterId = message.getProducerClusterId();
        final int producerPartitionId = message.getProducerPID();
        final ClientResponseImpl resp  = message.getResponse();
        DRConsumerDispatcher dispatcher = m_consumerGateway.getDispatcher(producerClusterId);

        // After a local drop the dispatcher may already be gone, and such late replies are
        // dropped. Without a drop, a null dispatcher is caught only by the assert.
        if (dispatcher == null && m_consumerGateway.isDropLocal()) {
            if (log.isDebugEnabled()) {
                log.debug("Received MultipartResponseMessage after reset has already removed dispatcher for cluster: " +
                              producerClusterId);
            }
            return;
        }
        assert dispatcher != null;
        AbstractDRPartitionBufferReceiver partitionReceiver =
                dispatcher.getDRNormalBufferReceiver().getPartitionReceiver(producerPartitionId);

        if (partitionReceiver == null) {
            if (log.isDebugEnabled()) {
                log.debug("Received response message (" + message + ") without a PartitionBufferReceiver: " +
                        producerPartitionId + ". Buffer receiver was probably shutdown.");
            }
            return;
        }
        partitionReceiver.submitTask(partitionReceiver.new ReceiverTask() {
            @Override
            void execute() {
                try {
                    partitionReceiver.processClientResponse((int) resp.getClientHandle(), resp);
                } catch (Exception e) {
                    dispatcher.unrecoverable(e);
                }
            }
        });
    }

    @Override
    public void processClientResponse(byte producerClusterId, ClientResponse response) {
        m_es.submit(() -> {processClientResponseMP(producerClusterId, response);});
    }

    @Override
    public void becomeLeader(int partitionId) {
        // Only promotion of the MP initiator's partition matters here; every other partition
        // returns at once.
        if (partitionId != MpInitiator.MP_INIT_PID) {
            return;
        }
        m_es.submit(() -> {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("DRConsumerMpCoordinator promoted: Verifying that any restarted MP txn has completed");
                }
                // The promoted instance first makes this executeTask call, which the log above
                // describes as checking that any restarted MP transaction completed. A
                // DRConsumerException here is reported with cluster ID -1, and the callbacks below
                // are skipped.
                m_invocationAdapter.executeTask(Long.MAX_VALUE, new byte[0]);

                // Each follower drain wrapper returns true after running. So every pending drain
                // callback of every cluster runs now and is removed without waiting for a leader
                // reply, while reneg callbacks are left as they are.
                for (PerClusterInfo clusterInfo : m_perClusterInfo.values()) {
                    checkIsDrainedForPartitionsOnFollower(clusterInfo.m_followerDrainCallbacks);
                }
            } catch (DRConsumerException e) {
                m_consumerGateway.clusterUnrecoverable((byte)-1, e);
            }
        });
    }

    @Override
    public void shutdown() {
        // Queued tasks still run. The method waits up to 10 seconds for them before removing the
        // mailbox and shutting the adapter. Later submits are rejected, and the task deliver drops
        // them.
        m_es.shutdown();
        try {
            m_es.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }

        m_hostMessenger.removeMailbox(m_mailbox.getHSId());
        m_invocationAdapter.shutdownAdapter();
    }

    /**
     * Leader side: matches an MP result to its started transaction and sends each contributing
     * unit's source its own result table. It then updates each partition's last-executed ID and
     * m_works, and finally re-checks parked drain and reneg requests. Out-of-order or unmatched
     * results throw RuntimeException on m_es.
     */
    private void processClientResponseMP(byte producerClusterId, ClientResponse response) {
        ClientResponseImpl resp = (ClientResponseImpl)response;
        if (resp.getResults().length == 0) {
            String msg = "Unexpected empty response: " + resp.toJSONString();
            log.error(msg);
            throw new RuntimeException(msg);
        }

        // Only the first row of the first table is read, and advanceRow positions on it before any
        // getter runs.
        VoltTable result = resp.getResults()[0];
        result.advanceRow();

        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);
        if (clusterInfo == null) {
            // The cluster info is already gone, so this is expected to be a reset response.
            // A successful reset needs nothing more; other responses are logged or rethrown.
            try {
                // If reading either column throws IllegalArgumentException or
                // IndexOutOfBoundsException, the catch below rethrows it as a RuntimeException
                // naming the cluster.
                long status = result.getLong("STATUS");
                String message = result.getString("ERR_MSG");
                if (log.isDebugEnabled()) {
                    log.debug("Received DR reset response after reset have already removed dispatcher for cluster: " +
                                  producerClusterId);
                    log.debug("clientResponse Status: " + status + " Message: " + message);
                }

                // Only two exact messages are accepted: the success text returns quietly, and the
                // unsafe-removal text is logged. Any other text throws.
                if ("Successfully reset target cluster.".equals(message)) {
                    return;
                } else if (("It is unsafe to remove a single cluster from XDCR unless it has drained all of its DR queues. " +
                        "Either use the --force option or use --all to break connection with all other clusters.").equals(message)) {
                    // Only log the failure; the remote cluster has to be reset manually.
                    log.error("Failed to process reset command from the remote cluster " + producerClusterId +
                            ". The remote cluster needs to be reset by executing reset single manually.");
                    return;
                } else {
                    throw new RuntimeException("Received unexpected DR reset response with message: " + message);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                String errorMsg = "Received Invocation response after reset has already removed dispatcher for cluster: " +
                        producerClusterId + " clientResponse: " + ((ClientResponseImpl)response).toJSONString();
                throw new RuntimeException(errorMsg);
            }
        }

        // A result arriving with nothing in progress cannot be matched to a transaction.
        if (clusterInfo.m_inProgressWorks.isEmpty()) {
            throw new RuntimeException(String.format("Unknown response received for cluster %d: %s",
                    producerClusterId, ((ClientResponseImpl)response).toJSONString()));
        }

        boolean isResetResponse = false;
        long mpUniqueId = -1L;
        // A reset is recognized only when exactly one transaction is in progress and its first
        // unit is @ResetDR. Its ID then comes from that unit's tracker, because a reset result is
        // not read for SOURCE_UNIQUEID.
        if (clusterInfo.m_inProgressWorks.size() == 1) {
            DRMPWorkUnit work = clusterInfo.m_inProgressWorks.values().iterator().next().get(0);
            if (work.getSPI().getProcName().equals("@ResetDR")) {
                isResetResponse = true;
                mpUniqueId = work.getTracker().getLastMpUniqueId();
            }
        }
        if (isResetResponse) {
            long status = result.getLong("STATUS");
            String message = result.getString("ERR_MSG");
            if (log.isDebugEnabled()) {
                log.debug("MPCoordinator received response for @ResetDR, MpUniqueId: " +
                          UniqueIdGenerator.toShortString(mpUniqueId) + ", clientResponse: " +
                          "status: " + status + ", message: " + message);
            }

            // Each unit must be the head of its partition's m_works. A reset advances the
            // last-executed ID and removes the unit whatever the status.
            for (DRMPWorkUnit work : clusterInfo.m_inProgressWorks.get(mpUniqueId)) {
                DRConsumerDrIdTracker tracker = work.getTracker();
                PerPartitionInfo partitionInfo = clusterInfo.m_worksByPartition.get(tracker.getProducerPartitionId());

                // firstKey returns a boxed Long, and comparing it with != against the primitive
                // mpUniqueId unboxes it, so values are compared.
                if (partitionInfo.m_works.firstKey() != mpUniqueId) {
                    throw new RuntimeException(String.format(
                            "@ResetDR out of order execution, expecting %s, but received %s",
                            UniqueIdGenerator.toShortString(partitionInfo.m_works.firstKey()),
                            UniqueIdGenerator.toShortString(mpUniqueId)));
                }
                assert mpUniqueId > partitionInfo.m_lastExecutedMpUniqueId;
                partitionInfo.m_lastExecutedMpUniqueId = mpUniqueId;
                partitionInfo.m_works.pollFirstEntry();
            }
            clusterInfo.m_inProgressWorks.remove(mpUniqueId);

            // A failed reset is reported only after its units are cleared. The dispatcher, if
            // still present, is made unrecoverable; otherwise the failure is logged.
            if (VoltSystemProcedure.STATUS_OK != status) {
                DRConsumerException e = new DRConsumerException(
                        "Failed to process reset command from the remote cluster " + producerClusterId +
                        ". The remote cluster needs to be reset by executing reset single manually.");
                DRConsumerDispatcher dispatcher = m_consumerGateway.getDispatcher(producerClusterId);
                if (dispatcher != null) {
                    dispatcher.unrecoverable(e);
                } else {
                    log.error("Failed to Reset DR for cluster " + producerClusterId, e);
                }
            }
        } else {
            // For binary-log results, SOURCE_UNIQUEID identifies the transaction. Any in-progress
            // transaction may complete, not only the oldest one.
            mpUniqueId = result.getLong("SOURCE_UNIQUEID");
            if (!clusterInfo.m_inProgressWorks.containsKey(mpUniqueId)) {
                throw new RuntimeException(String.format(
                        "@ApplyBinaryLogMP out of order execution, expecting any in %s, but received %s",
                        clusterInfo.m_inProgressWorks.keySet().stream().map(UniqueIdGenerator::toShortString).collect(Collectors.toList()),
                        UniqueIdGenerator.toShortString(mpUniqueId)));
            }
            if (log.isTraceEnabled()) {
                log.trace("MPCoordinator received response for @ApplyBinaryLogMP, MpUniqueId: "
                        + mpUniqueId + " (" + UniqueIdGenerator.toShortString(mpUniqueId)
                        + "), clientResponse: " + resp.toJSONString());
            }

            long localUniqueId = -1L;
            long rowCount = -1L;
            long deltaNanos = -1L;
            // Local ID, row count and latency are read only for a successful status; for any other
            // status each partition gets -1 in those columns.
            if (resp.getStatus() == ClientResponse.SUCCESS) {
                localUniqueId = result.getLong("LOCAL_UNIQUEID");
                rowCount = result.getLong("ROW_COUNT");
                deltaNanos = result.getLong("LATENCY_NANOS");
            }

            for (DRMPWorkUnit work : clusterInfo.m_inProgressWorks.get(mpUniqueId)) {
                DRConsumerDrIdTracker tracker = work.getTracker();
                PerPartitionInfo partitionInfo = clusterInfo.m_worksByPartition.get(tracker.getProducerPartitionId());

                if (partitionInfo.m_works.firstKey() != mpUniqueId) {
                    throw new RuntimeException(String.format(
                            "@ApplyBinaryLogMP out of order execution, expecting %s, but received %s",
                            UniqueIdGenerator.toShortString(partitionInfo.m_works.firstKey()),
                            UniqueIdGenerator.toShortString(mpUniqueId)));
                }
                assert mpUniqueId > partitionInfo.m_lastExecutedMpUniqueId;

                // Status -12 maps to SUCCESS idempotency. Any other status takes its idempotency
                // result from the app status.
                DRIdempotencyResult idempotency = (resp.getStatus() == -12)
                        ? DRIdempotencyResult.SUCCESS : DRIdempotencyResult.fromID(resp.getAppStatus());

                // The last-executed ID advances only on success without GAP. A failed or gapped
                // transaction's units, if resent, are therefore not answered as duplicates by
                // stashWorkUnit.
                if (resp.getStatus() == ClientResponse.SUCCESS && idempotency != DRIdempotencyResult.GAP) {
                    partitionInfo.m_lastExecutedMpUniqueId = mpUniqueId;
                }

                // The unit leaves m_works whatever the outcome, which is what eventually lets
                // drain checks see the partition empty.
                partitionInfo.m_works.pollFirstEntry();

                VoltTable partitionResult;
                // For status -12, each partition's result is built by DRTableNotFoundException
                // from the ID and the CATALOG_VERSION column. The partition's gate is also set, so
                // its later units are answered GAP until this ID is resent.
                if (resp.getStatus() == -12) {
                    int catalogVersion = (int) result.getLong("CATALOG_VERSION");
                    partitionResult =
                        DRTableNotFoundException.getClientResponseTable(mpUniqueId, catalogVersion);
                    // Remember where the table hash was not found so that later work units
                    // from this partition get GAP responses.
                    partitionInfo.m_hashNotFoundMpUniqueId = mpUniqueId;
                } else {
                    partitionResult =
                        DRInvocationAdapter.createBinaryLogResultTable(tracker.getLastDrId(), mpUniqueId, localUniqueId, rowCount, deltaNanos);
                }
                if (log.isTraceEnabled()) {
                    log.trace("MPCoordinator is sending response to partition : PC" + producerClusterId + "P" +
                            tracker.getProducerPartitionId() + ", mpId = " + mpUniqueId + " (" +
                            UniqueIdGenerator.toShortString(mpUniqueId) + ")");
                }
                sendClientResponse(resp.getStatus(), resp.getStatusString(), idempotency, resp.getAppStatusString(), work.getSourceHSId(),
                        producerClusterId, tracker.getProducerPartitionId(), new VoltTable[] {partitionResult});
            }

            // After a -12 result, every partition of the cluster drops its units that are not in a
            // started transaction and answers them GAP. Units of other in-progress transactions
            // stay. The finished transaction is still in m_inProgressWorks here, but its units
            // were already polled from m_works above.
            if (resp.getStatus() == -12) {
                for (int partition : clusterInfo.m_worksByPartition.keySet()) {
                    // Drop the pending work units of every partition and answer them with GAP responses.
                    if (log.isDebugEnabled()) {
                        log.debug("TABLE_HASH_NOT_FOUND. Removing pending reneged for " + partition);
                    }
                    removePendingRenegedCheckEmptyOnPartition(clusterInfo, partition, true);
                }
            }

            clusterInfo.m_inProgressWorks.remove(mpUniqueId);
        }
        // Runs after every response, reset or not, because a removed unit may have emptied a
        // partition that a parked drain or reneg request is waiting on.
        checkIsDrainedForPartitionsOnLeader(clusterInfo.m_leaderDrainCallbacks);
    }

    /**
     * Calls each parked request's callback. Callbacks that replied are removed through the
     * iterator; one that throws is logged and kept for the next check.
     */
    private static void checkIsDrainedForPartitionsOnLeader(HashMap<Integer, LeaderCallbackState> drainCallbacks) {
        Iterator<LeaderCallbackState> iter = drainCallbacks.values().iterator();
        while (iter.hasNext()) {
            Callable<Boolean> cb = iter.next().cb;
            try {
                if (cb.call()) {
                    iter.remove();
                }
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * The same loop for follower callbacks. The wrappers registered by sendDrainMessage return
     * true unless their callback throws, so each one that completes is removed.
     */
    private static void checkIsDrainedForPartitionsOnFollower(HashMap<Integer, Callable<Boolean>> drainCallbacks) {
        Iterator<Callable<Boolean>> iter = drainCallbacks.values().iterator();
        while (iter.hasNext()) {
            Callable<Boolean> cb = iter.next();
            try {
                if (cb.call()) {
                    iter.remove();
                }
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    // Sends a client response back to the mailbox that sent the work unit.
    private void sendClientResponse(byte status, String statusString, DRIdempotencyResult idempotencyResult, String appStatusString,
            long sourceHSId, byte producerClusterId, int producerPid, VoltTable[] partitionResult) {
        // The idempotency result travels as the app status byte through its id(). The message is
        // tagged with the producer cluster and partition, which lets the follower find the
        // matching partition receiver.
        ClientResponseImpl partitionResponse = new ClientResponseImpl(
                status,
                idempotencyResult.id(), appStatusString,
                partitionResult,
                statusString,
                16383L);
        Dr2MultipartResponseMessage message = new Dr2MultipartResponseMessage(producerClusterId, producerPid,
                partitionResponse);
        m_mailbox.send(sourceHSId, message);
    }

    /**
     * An acknowledgement with no client response. The receiving deliver sees the null response and
     * runs the callbacks named by the flags.
     */
    private void sendDrainOrRenegResponse(byte producerClusterId, int pid,
            long sourceHSId, boolean withDrainFlag, boolean withRenegFlag) {

        m_mailbox.send(sourceHSId,
                Dr2MultipartResponseMessage
                .createDrainOrRenegMessage(
                        producerClusterId, pid, withDrainFlag, withRenegFlag));
    }

    /**
     * Blocks the caller until an empty task submitted to m_es has finished. Interruption or a
     * failure ends the wait without an error.
     */
    void flush() {
        try {
            m_es.submit(() -> {}).get();
        } catch (InterruptedException | ExecutionException e) {
        }
    }
    /**
     * The dump is built inside an m_es task, so debug reads the maps from the executor that
     * changes them.
     */
    void stuckLog(Byte clusterId) {
        m_es.execute(() -> log.warn("No new DR multipart transactions have been processed on DRConsumerMpCoordinator on producer cluster "
                + clusterId + " in the last " + DRConnectionService.DETECT_DR_STUCK_INTERVAL
                + " seconds. Please gather diagnostics and contact support.\n" + debug(clusterId)));
    }
    /**
     * An unknown cluster gives an empty string, because debug(PerClusterInfo) skips a null
     * argument.
     */
    String debug(Byte clusterId) {
        PerClusterInfo clusterInfo = m_perClusterInfo.get(clusterId);
        return debug(clusterInfo);
    }

    /**
     * Builds a dump of one cluster's partitions, its pending markers, and its pending and
     * in-progress units by MP unique ID. A null cluster yields an empty string.
     */
    String debug(PerClusterInfo clusterInfo) {
        StringBuilder logMsgBuilder = new StringBuilder();
        String sep = System.lineSeparator();
        if (clusterInfo != null) {
            for (Entry<Integer, PerPartitionInfo> entry : clusterInfo.m_worksByPartition.entrySet()) {
                logMsgBuilder.append("Works by partition id: ").append(entry.getKey()).append(". ").append(entry.getValue());
            }
            logMsgBuilder.append("Partitions with pending work: ").append(StringUtils.join(clusterInfo.m_partitionsWithPendingWork, ",")).append(sep);
            for (Entry<Long, List<DRMPWorkUnit>> entry : clusterInfo.m_pendingIncompleteWorks.entrySet()) {
                logMsgBuilder.append("Pending incomplete work for transaction id: ").append(entry.getKey()).append(". ")
                    .append(StringUtils.join(entry.getValue(), ","));
            }
            for (Entry<Long, List<DRMPWorkUnit>> entry : clusterInfo.m_inProgressWorks.entrySet()) {
                logMsgBuilder.append("In progress work for transaction id: ").append(entry.getKey()).append(". ")
                    .append(StringUtils.join(entry.getValue(), ","));
            }
        }
        return logMsgBuilder.toString();
    }
}
