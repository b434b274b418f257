/*
 * Lets the DR consumer run internal system procedures (@ExecuteTask variants,
 * @SetReplicableTables) by acting as a pseudo client connection bound to the ClientInterface.
 * Requests go through createTransaction, which stores a DispatchedCallback under a fresh client
 * handle; responses come back through enqueue, and processClientResponse removes that callback by
 * handle and invokes it, sending any callback exception to the owning dispatcher's
 * unrecoverable(). Tracker results are decoded by deserializeTrackersFromDest into maps keyed
 * first by producer cluster ID and then by producer partition ID, and mergeSrcTrackers combines
 * such maps. Per-cluster dispatchers live in an immutable map that is replaced as a whole on each
 * register or unregister, so readers never lock.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Maps;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashMap;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.client.SyncCallback;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.PriorityPolicy;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.VoltTableUtil;

/**
 * Implements both Connection and WriteStream, and writeStream() returns itself, so any response
 * the ClientInterface writes to this connection arrives in one of the enqueue overloads below.
 */
public class DRDispatcherAdapter implements Connection, WriteStream {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Pairs a response callback with the dispatcher that must be told when the callback throws.
     * The reset paths pass a null dispatcher, and exceptions from their callbacks are then
     * dropped.
     */
    static class DispatchedCallback {
        final DRConsumerDispatcher m_dispatcher;
        final ProcedureCallback m_callback;

        DispatchedCallback(DRConsumerDispatcher dispatcher, ProcedureCallback callback) {
            m_dispatcher = dispatcher;
            m_callback = callback;
        }
    }


    /**
     * Timeout given to callExecuteTask in resetAllTrackersSync; a null response from that call is
     * treated as the timeout expiring.
     */
    private static final int MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS = 30_000;
    /**
     * Read once at class load from the system property DR_TABLE_STATS_TIMEOUT_MS, falling back to
     * 60000 when the property is unset or not an integer.
     */
    private static final int TABLE_STATS_TIMEOUT_MILLIS = Integer.getInteger("DR_TABLE_STATS_TIMEOUT_MS", 60000);

    /**
     * Source of client handles; incrementAndGet makes the first handle 1, and every request gets a
     * distinct one.
     */
    private final AtomicLong m_clientHandle = new AtomicLong(0);
    /**
     * Handle to pending callback. Entries are added in createTransaction and removed in
     * processClientResponse, which runs on whatever thread delivers the response, so a concurrent
     * map is used.
     */
    private final Map<Long, DispatchedCallback> m_registeredCallbacks = new NonBlockingHashMap<>();

    private final ClientInterface m_clientInterface;

    /**
     * Copy-on-write snapshot of dispatchers by producer cluster ID; writers build a new immutable
     * map and swap it in.
     */
    private AtomicReference<Map<Byte, DRConsumerDispatcher>> m_dispatchers = new AtomicReference<>(ImmutableMap.of());
    /**
     * Binary partition key per local partition ID, used to route single-partition reset tasks;
     * replaced whenever a mispartitioned response installs a new hashinator.
     */
    private Map<Integer, byte[]> m_partitionKeys;
    /**
     * Checked only by pauseAndCheckForEmptyDatabase.
     */
    private final boolean m_isDatabaseEmpty;

    /**
     * Binding registers this adapter with the ClientInterface so responses for connectionId() are
     * routed here; shutdownAdapter reverses the binding.
     */
    DRDispatcherAdapter(ConsumerDRGatewayImpl consumerDRGateway, ClientInterface clientInterface,
            boolean isDatabaseEmpty)
    {
        m_isDatabaseEmpty = isDatabaseEmpty;
        m_clientInterface = clientInterface;
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
        m_clientInterface.bindAdapter(this, consumerDRGateway);
    }

    public void shutdownAdapter() {
        m_clientInterface.unbindAdapter(this);
    }

    /**
     * Rebuilds the map with the new entry added. An immutable map builder rejects duplicate keys
     * at build(), so a cluster ID that is already registered must be unregistered first.
     */
    public void registerDispatcher(byte producerClusterId, DRConsumerDispatcher dispatcher) {
        log.info("Registering consumer dispatcher for cluster " + producerClusterId);
        ImmutableMap.Builder<Byte, DRConsumerDispatcher> builder = ImmutableMap.builder();
        builder.putAll(m_dispatchers.get());
        builder.put(producerClusterId, dispatcher);
        m_dispatchers.set(builder.build());
    }

    /**
     * The assert only runs with assertions enabled; without them, removing an absent cluster just
     * rebuilds an equal map.
     */
    public void unregisterDispatcher(byte producerClusterId) {
        log.info("UnRegistering consumer dispatcher for cluster " + producerClusterId);
        Map<Byte, DRConsumerDispatcher> dispatchers = m_dispatchers.get();
        assert (dispatchers.containsKey(producerClusterId));

        m_dispatchers.set(ImmutableMap.<Byte, DRConsumerDispatcher>builder()
                                      .putAll(Maps.filterKeys(dispatchers,
                                                              Predicates.not(Predicates.equalTo(producerClusterId))))
                                      .build());
    }

    /**
     * The callback is stored before the transaction is submitted, so a response cannot arrive for
     * a handle that has no mapping yet.
     */
    private long registerCallback(DispatchedCallback dcb) {
        long handle = m_clientHandle.incrementAndGet();
        m_registeredCallbacks.put(handle, dcb);
        return handle;
    }

    /**
     * Submits one internal invocation on behalf of this connection. Returns true on success and
     * false when the target partition was removed or there is no client handler. Any other result
     * throws. Callers treat false as "partition gone". The method is synchronized, so submissions
     * from different threads never interleave.
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi, boolean isSinglePartition, int partitionId, DispatchedCallback dcb)
            throws DRConsumerException {
        // Invocations built with setParams carry only objects; the round trip produces the
        // serialized form that command logging and getSerializedSize rely on.
        if (spi.getSerializedParams() == null) {
            try {
                spi = MiscUtils.roundTripForCL(spi);
            } catch (IOException e) {
                throw new DRConsumerException("DR failed to serialize parameters for command logging", e);
            }
        }
        // The handle written into the invocation is echoed in the response, which is how
        // processClientResponse finds this callback again.
        long handle = registerCallback(dcb);
        spi.setClientHandle(handle);
        spi.setRequestPriority(PriorityPolicy.getDRPriority());
        // Passing connectionId() marks this adapter as the originating connection, so the response
        // is written back to its enqueue methods.
        CreateTransactionResult result = m_clientInterface.createTransaction(connectionId(),
                                                                             spi,
                                                                             false,
                                                                             isSinglePartition,
                                                                             false,
                                                                             partitionId,
                                                                             spi.getSerializedSize(),
                                                                             System.nanoTime());
        switch (result) {
        case SUCCESS:
            return true;
        case PARTITION_REMOVED:
        case NO_CLIENT_HANDLER:
            return false;
        default:
            throw new DRConsumerException("DR subsystem failed to create transaction");
        }
    }

    /**
     * Fails immediately for a non-empty database. Otherwise it asks the node DR gateway to pause
     * all readers and returns without waiting for the pause to finish.
     */
    void pauseAndCheckForEmptyDatabase() throws DRConsumerException {
        if (!m_isDatabaseEmpty) {
            throw new DRConsumerException("Newly joining databases must be empty to start"
                    + " active-active DR with remote databases.");
        }
        GaldeVo.instance().getNodeDRGateway().pauseAllReadersAsync();
    }

    /**
     * Tracker data for one producer cluster, keyed by producer partition ID and filled by
     * mergeInTrackers once per consumer partition that reported on this cluster.
     */
    public static class ClusterTrackerData extends HashMap<Integer, PerProducerTrackerData> {
        private final int m_clusterId;
        private int m_producerPartitionCount;
        ClusterTrackerData(int clusterId) {
            m_clusterId = clusterId;
        }
        public int getClusterId() {
            return m_clusterId;
        }
        /**
         * Uses the larger of the largest reported count and the number of distinct producer
         * partitions seen. For example, a reported count of 4 with trackers for 6 partitions gives
         * 6.
         */
        public int getProducerPartitionCount() {
            return Math.max(m_producerPartitionCount, size());
        }
        /**
         * Reads one cluster section from a consumer partition's buffer: a char producer partition
         * count, a char tracker count, then for each tracker an int producer partition ID and the
         * serialized tracker. It advances the caller's buffer, so it must consume exactly this
         * section for the next cluster ID byte to line up.
         */
        void mergeInTrackers(Integer destPid, long lastConsumerSpUniqueId, long lastConsumerMpUniqueId,
                             ByteBuf trackersBuf) {
            // Keep the largest producer partition count reported by any consumer partition
            m_producerPartitionCount = Math.max(m_producerPartitionCount, trackersBuf.readChar());
            // readChar is unsigned, so both counts range from 0 to 65535.
            int partitionCount = trackersBuf.readChar();
            for (int i = 0; i < partitionCount; i++) {
                Integer producerPid = trackersBuf.readInt();
                DRConsumerDrIdTracker.DRSiteDrIdTracker tracker =
                        new DRConsumerDrIdTracker.DRSiteDrIdTracker(trackersBuf, false);
                // The first consumer partition to report a producer partition supplies the stored
                // tracker instance; trackers from later consumer partitions are merged into it.
                PerProducerTrackerData data = get(producerPid);
                if (data == null) {
                    data = new PerProducerTrackerData(tracker);
                    put(producerPid, data);
                }
                else {
                    data.m_tracker.mergeTracker(tracker);
                }
                // The three per-consumer maps are keyed by destPid, so each consumer partition
                // contributes one entry per producer partition, overwriting any earlier entry for
                // the same destPid.
                data.m_lastSentLogIds.put(destPid, tracker.getLastReceivedLogId());
                data.m_lastLocalSpUniqueIds.put(destPid, lastConsumerSpUniqueId);
                data.m_lastLocalMpUniqueIds.put(destPid, lastConsumerMpUniqueId);
            }
        }
    }

    // A bundle of tracker+unique ID data for a particular producer partition
    public static class PerProducerTrackerData {
        // The most recent tracker provided by the consumer
        public final DRConsumerDrIdTracker m_tracker;
        // last unique IDs the local consumer partition has applied for this producer partition,
        // keyed by local consumer partition ID
        public final Map<Integer, Long> m_lastLocalSpUniqueIds;
        /**
         * Keyed the same way as m_lastLocalSpUniqueIds, but holds multi-partition unique IDs.
         */
        public final Map<Integer, Long> m_lastLocalMpUniqueIds;
        // last received log ID of the producer partition, keyed by local consumer partition ID
        public final Map<Integer, Long> m_lastSentLogIds;

        /**
         * Keeps the given tracker instance itself, so later merges into m_tracker also change that
         * object; the three maps start empty.
         */
        PerProducerTrackerData(DRConsumerDrIdTracker tracker) {
            m_tracker = tracker;
            m_lastLocalMpUniqueIds = new HashMap<>();
            m_lastLocalSpUniqueIds = new HashMap<>();
            m_lastSentLogIds = new HashMap<>();
        }

        /**
         * Deep copy: the tracker and all three maps are new objects, so merging into the copy in
         * mergeSrcTrackers leaves the source data unchanged.
         */
        PerProducerTrackerData(PerProducerTrackerData other) {
            m_tracker = new DRConsumerDrIdTracker(other.m_tracker);
            m_lastLocalSpUniqueIds = new HashMap<>(other.m_lastLocalSpUniqueIds);
            m_lastLocalMpUniqueIds = new HashMap<>(other.m_lastLocalMpUniqueIds);
            m_lastSentLogIds = new HashMap<>(other.m_lastSentLogIds);
        }

        /**
         * Builds an array indexed by consumer partition ID. Every key in m_lastSentLogIds must be
         * below partitionCount, or the store throws ArrayIndexOutOfBoundsException. Example:
         * partitionCount 3 with entries {0:10, 2:7} gives [10, 0, 7].
         */
        Long[] convertSentLogIdsToArray(int partitionCount) {
            Long[] arr = new Long[partitionCount];
            Arrays.fill(arr, 0L); // set any initial gaps (for new partitions) to 0 (new data)
            for (Map.Entry<Integer, Long> e : m_lastSentLogIds.entrySet()) {
                arr[e.getKey()] = e.getValue();
            }
            return arr;
        }

        /**
         * Does nothing unless trace logging is on. The outer key is treated as the producer
         * cluster and the inner key as the producer partition.
         */
        public static void debugTraceTracker(VoltLogger log,
                                             Map<Integer, Map<Integer, PerProducerTrackerData>> trackers) {
            if (log.isTraceEnabled()) {
                for (Map.Entry<Integer, Map<Integer, PerProducerTrackerData>> e1 : trackers.entrySet()) {
                    for (Map.Entry<Integer, PerProducerTrackerData> e2 : e1.getValue().entrySet()) {
                        log.trace("Tracker for Producer " + e1.getKey() +
                                "'s PID " + e2.getKey() + " contains "
                                + e2.getValue().m_tracker.toShortString());
                    }
                }
            }
        }
    }

    /**
     * The parameter blob is an int task type ordinal followed by the tracker filter. A null
     * dispatcher serializes cluster ID -1 into the filter. The task runs as a multi-partition
     * transaction. The buffer is sized from serializeTrackerFilterSize, so that size and
     * serializeTrackerFilter must agree, or the puts overflow.
     */
    boolean createExecuteTaskForGetTracker(DRConsumerDispatcher dispatcher, Set<Integer> producerPartitionIds,
            DispatchedCallback dcb) throws DRConsumerException {
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask");
        int clusterId = dispatcher == null ? -1 : dispatcher.m_drProducerClusterId;
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES +
                DRIDTrackerHelper.serializeTrackerFilterSize(clusterId, producerPartitionIds));
        buffer.putInt(ExecutionEngine.TaskType.JAVA_GET_DRID_TRACKER.ordinal());
        DRIDTrackerHelper.serializeTrackerFilter(buffer, clusterId, producerPartitionIds);
        // array() returns the whole backing array; it carries no trailing bytes only because the
        // allocation was sized exactly.
        executeTask.setParams(new Object[] {buffer.array()});
        // 16383 is the multi-partition initiator's partition ID
        return createTransaction(executeTask, false, MpInitiator.MP_INIT_PID, dcb);
    }

    /**
     * Builds a single-partition reset routed by the partition's binary key. The task parameter is
     * two bytes: the reset task ordinal narrowed to a byte, then the producer cluster ID. Throws
     * IllegalArgumentException when no key is known, which resetPerPartitionTrackersSync avoids by
     * checking m_partitionKeys first.
     */
    boolean createExecuteTaskForResetTracker(int consumerPid, DispatchedCallback dcb,
                                             byte clusterId)
            throws DRConsumerException {
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask_SP");
        if (!m_partitionKeys.containsKey(consumerPid)) {
            throw new IllegalArgumentException("No partition key for partition " + consumerPid);
        }
        executeTask.setParams(m_partitionKeys.get(consumerPid),
                new byte[]{(byte)ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER_SINGLE.ordinal(), clusterId});
        return createTransaction(executeTask, true, consumerPid, dcb);
    }

    void setReplicableTables(byte clusterId, String catalogCommands, int protocolVersion)
            throws DRConsumerException {
        CompletableFuture<ClientResponse> future = new CompletableFuture<>();
        if (!m_clientInterface.getInternalConnectionHandler().callProcedure(
                m_clientInterface.getInternalUser(), true, -1, future::complete, "@SetReplicableTables",
                new Object[] {clusterId, catalogCommands, protocolVersion})) {
            throw new DRConsumerException("Failed to create transaction for catalog compare");
        }
        ClientResponse response;
        try {
            response = future.get();
        }
        catch (InterruptedException e) {
            throw new DRConsumerException("Interrupted while waiting for ");
        }
        catch (ExecutionException e) {
            throw new DRConsumerException("Failed to compare producer catalog", e.getCause());
        }
        if (response.getStatus() != ClientResponse.SUCCESS) {
            throw new DRConsumerException("Failed to compare producer catalog: " + response.getStatusString());
        }
    }

    // Collects the aggregated tracker data across all local partitions with an @ExecuteTask.
    // The result structure can be indexed in two ways: first by source (aka producer) cluster ID and then
    // how the data is indexed diverges for local consumer-side state and producer-side tracker state. Consumer
    // state (last local unique IDs and received logs Ids) is indexed by local consumer partition ID, while
    // tracker data is indexed by producer partition ID
    Map<Integer, ClusterTrackerData> collectPerPartitionTrackersSync(DRConsumerDispatcher dispatcher,
                                                                     Set<Integer> producerPids)
            throws DRConsumerException {
        // Loops for as long as the answer is RESPONSE_UNKNOWN, with no retry limit. Each attempt
        // uses a new SyncCallback and therefore a new client handle.
        while (true) {
            SyncCallback sync = new SyncCallback();
            // A false return (partition removed or no client handler) is not retried; it fails the
            // whole collection.
            if (!createExecuteTaskForGetTracker(dispatcher, producerPids,
                    new DispatchedCallback(dispatcher, sync))) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partitions");
            }
            ClientResponseImpl resp;
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl)sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partitions", ex);
            }
            switch (resp.getStatus()) {
            case ClientResponse.SUCCESS:
                // The task returns a single table holding every consumer partition's tracker
                // buffer.
                return deserializeTrackersFromDest(resp.getResults()[0]);
            case ClientResponse.RESPONSE_UNKNOWN:
                // Retry the @ExecuteTask
                continue;
            default:
                throw new DRConsumerException(
                        "Failed to collect producer partition information from consumer partitions  (" +
                        resp.getStatus() + "): " + resp.getStatusString());
            }
        }
    }

    // Asynchronously collects the aggregated tracker data across all local partitions with an @ExecuteTask
    // for one producer partition ID
    void collectPerPartitionTrackersASync(DRConsumerDispatcher dispatcher, int consumerPartitionCount, int producerPid)
            throws DRConsumerException, InterruptedException {
        Set<Integer> producerPids = Collections.singleton(producerPid);
        // The response callback runs on the delivering thread, so it only queues a DispatcherTask;
        // handleAsyncTrackersResponse then runs on the dispatcher's own task queue, and any
        // exception there is turned into dispatcher.unrecoverable.
        if (!createExecuteTaskForGetTracker(dispatcher, producerPids,
                                            new DispatchedCallback(dispatcher, new ProcedureCallback() {
            @Override
            public void clientCallback(ClientResponse resp) {
                // Captures this anonymous callback so a RESPONSE_UNKNOWN retry can register the
                // same callback object again under a new handle.
                final ProcedureCallback finalCb = this;
                dispatcher.submitTask(dispatcher.new DispatcherTask("Collect trackers for producer partition" + producerPid) {
                    @Override
                    public void execute() {
                        try {
                            handleAsyncTrackersResponse(resp, dispatcher, producerPid, finalCb);
                        } catch (Exception e) {
                            dispatcher.unrecoverable(e);
                        }
                    }
                });
            }
        }))) {
            // If we couldn't create the @ExecuteTask transaction, the partition was removed
            dispatcher.submitTask(dispatcher.new DispatcherTask("Partition removed while collecting trackers for " +
                                                                "producer partition") {
                @Override
                protected void execute() {
                    dispatcher.unrecoverable(new DRConsumerException("Failed to collect producer partition information from consumer partitions"));
                }
            });
        }
    }

    /**
     * Runs on the dispatcher task queue. If the producer partition was marked as migrated, the
     * response is discarded. On RESPONSE_UNKNOWN the request is resubmitted with the same
     * callback. On SUCCESS the normal receiver's producer partition count is set and buffer
     * receivers are recovered for this one producer partition. Any other status throws.
     */
    private void handleAsyncTrackersResponse(ClientResponse resp, DRConsumerDispatcher dispatcher,
            int producerPid, ProcedureCallback callback) throws DRConsumerException, InterruptedException, ExecutionException {
        // remove both tests the marking and clears it, so the skip applies to only one response
        // for that partition.
        if (dispatcher.m_migratedProducerPartitions.remove(producerPid)) {
            log.info("Not starting DR consumer receiver for PC" + dispatcher.m_drProducerClusterId
                     + ":P" + producerPid + " because it is marked as migrated away");
            return;
        }
        switch (resp.getStatus()) {
        case ClientResponse.RESPONSE_UNKNOWN:
            // Resubmit the @ExecuteTask with the same callback
            log.info("Collect trackers for producerPids " + producerPid + " returned RESPONSE_UNKNOWN. Requeing the task");
            if (!createExecuteTaskForGetTracker(dispatcher, Collections.singleton(producerPid),
                                                new DispatchedCallback(dispatcher, callback))) {
                throw new DRConsumerException(
                        "Failed to collect producer partition information from consumer partitions  (" +
                        resp.getStatus() + "): " + resp.getStatusString());
            }
            break;
        case ClientResponse.SUCCESS:
            Map<Integer, ClusterTrackerData> srcInfo = deserializeTrackersFromDest(resp.getResults()[0]);
            // The cluster ID byte is widened to int because the result map is keyed by Integer; a
            // boxed Byte key would never match.
            ClusterTrackerData data = srcInfo.get((int) dispatcher.m_drProducerClusterId);
            // Without tracker data for this cluster the producer partition count is left at 0
            dispatcher.m_normalReceiver.setProducerPartitionCount(data == null ? 0 : data.getProducerPartitionCount());
            dispatcher.recoverPartitionBufferReceivers(data, Collections.singleton(producerPid), false);
            break;
        default:
            throw new DRConsumerException("Failed to collect producer partition information from consumer partitions  (" +
                    resp.getStatus() + "): " + resp.getStatusString());
        }
    }

    void resetAllTrackersSync(int clusterId) throws DRConsumerException {
        ByteBuffer params = ByteBuffer.allocate(2 * Integer.BYTES);
        params.putInt(ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER.ordinal());
        params.putInt(clusterId);
        try {
            ClientResponse cr = GaldeVo.instance().getClientInterface()
                           .callExecuteTask(MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS, params.array());
            if (cr == null) {
                throw new DRConsumerException("Failed to reset DR applied tracker due to timeout");
            }
            if (cr.getStatus() != ClientResponse.SUCCESS) {
                throw new DRConsumerException("Failed to reset DR applied tracker: " + cr.getStatusString());
            }
        } catch (IOException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an IOException", e);
        } catch (InterruptedException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an InterruptedException", e);
        }
    }

    /**
     * Submits every reset first so partitions work in parallel, then waits on the pending
     * callbacks one at a time, retrying RESPONSE_UNKNOWN and mispartitioned answers. A false
     * return from createExecuteTaskForResetTracker means the partition is gone, and that partition
     * is dropped without error.
     */
    void resetPerPartitionTrackersSync(Set<Integer> localPids, byte clusterId) throws DRConsumerException {
        // Use a map to correlate partitionId to response for easier processing
        Map<Integer, SyncCallback> callbacks = new HashMap<>();
        for (Integer localPid : localPids) {
            int pid = localPid.intValue();
            // Filter out the MP initiator (16383) since it has no partition key
            if (pid != MpInitiator.MP_INIT_PID  &&  m_partitionKeys.containsKey(pid)) {
                SyncCallback sync = new SyncCallback();
                if (createExecuteTaskForResetTracker(pid, new DispatchedCallback(null, sync), clusterId)) {
                    callbacks.put(pid, sync);
                }
            }
        }
        // Allow up to 3 attempts per local partition in total
        for (int trial = 3 * localPids.size(); !callbacks.isEmpty() && trial > 0; trial--) {
            // Always waits on the map's first entry. Re-putting the same key replaces the value in
            // place, so a failing partition keeps being retried until it succeeds, is dropped or
            // the budget runs out.
            Map.Entry<Integer, SyncCallback> e = callbacks.entrySet().iterator().next();
            int consumerPid = e.getKey();
            SyncCallback sync = e.getValue();
            ClientResponseImpl resp;
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl)sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partition" +
                        consumerPid, ex);
            }
            if (resp.getStatus() == ClientResponse.SUCCESS) {
                // done with this one
                callbacks.remove(consumerPid);
            } else if (resp.getStatus() == ClientResponse.RESPONSE_UNKNOWN ||
                    resp.getStatus() == -10) {
                // -10: mispartitioned, refresh the hashinator and partition keys before retrying
                if (resp.getStatus() == -10) {
                    // The keys are refreshed before the retry below so the new reset is routed
                    // with the current hashinator's key.
                    handleMispartitionedResponse(resp.getMispartitionedResult());
                }
                if (log.isDebugEnabled()) {
                    log.debug("Reset attempt failed for partition " + consumerPid + " (" + resp.getStatus() + "): "
                              + resp.getStatusString() + (trial > 1 ? ". Retrying" : ". No more retries"));
                }
                SyncCallback retrySync = new SyncCallback();
                if (createExecuteTaskForResetTracker(consumerPid, new DispatchedCallback(null, retrySync), clusterId))
                {
                    callbacks.put(consumerPid, retrySync);
                } else {
                    callbacks.remove(consumerPid);
                }
            } else {
                throw new DRConsumerException(
                        "Failed to reset partition " + consumerPid + " (" +
                        resp.getStatus() + "): " + resp.getStatusString());
            }
        }

        // Entries left here exhausted the retry budget without a SUCCESS.
        if (!callbacks.isEmpty()) {
            throw new DRConsumerException("Tracker on partitions " + callbacks.keySet() + " cannot be clear.");
        }
    }

    /**
     * Installs the hashinator carried in the mispartitioned response, then recomputes
     * m_partitionKeys from it so later single-partition resets route correctly.
     */
    private void handleMispartitionedResponse(Pair<Long, byte[]> hashinator) {
        TheHashinator.updateHashinator(
                TheHashinator.getConfiguredHashinatorClass(),
                hashinator.getFirst(),
                hashinator.getSecond(), false);
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
    }


    /**
     * Each consumer partition's buffer holds its last SP unique ID (long), its last MP unique ID
     * (long), a byte cluster count, and then, for each cluster, a cluster ID byte followed by the
     * section read by mergeInTrackers. Example: two consumer partitions that both report cluster 2
     * yield one ClusterTrackerData for 2, whose per-consumer maps hold two entries each.
     */
    public static Map<Integer, ClusterTrackerData>
            deserializeTrackersFromDest(VoltTable table) {
        Map<Integer, ClusterTrackerData> producerTrackerData = new HashMap<>();
        // The trackers may be spread across multiple rows, so piece them back together per partition
        Map<Integer, ? extends ByteBuf> trackerBufs = VoltTableUtil.joinLargeBuffers(table);
        for (Map.Entry<Integer, ? extends ByteBuf> e : trackerBufs.entrySet()) {
            Integer destPid = e.getKey();
            ByteBuf data = e.getValue();
            long lastConsumerSpUniqueId = data.readLong();
            long lastConsumerMpUniqueId = data.readLong();
            int clusterCount = data.readByte();
            for (int i = 0; i < clusterCount; i++) {
                // The cluster ID byte is read before mergeInTrackers consumes the rest of that
                // cluster's section; the read order must match the layout.
                producerTrackerData.computeIfAbsent(Integer.valueOf(data.readByte()),
                                            clusterId -> new ClusterTrackerData(clusterId))
                                   .mergeInTrackers(destPid, lastConsumerSpUniqueId, lastConsumerMpUniqueId, data);
            }
        }
        return producerTrackerData;
    }

    /**
     * Merges from into result in place. Partitions new to result are deep-copied, so result never
     * shares objects with from. For existing partitions the trackers are merged, and putAll lets
     * from's values win for any consumer partition present in both.
     */
    public static void mergeSrcTrackers(Map<Integer, Map<Integer, PerProducerTrackerData>> result,
            Map<Integer, Map<Integer, PerProducerTrackerData>> from) {
        for (Map.Entry<Integer, Map<Integer, PerProducerTrackerData>> cluster : from.entrySet()) {
            Map<Integer, PerProducerTrackerData> clusterData = result.computeIfAbsent(cluster.getKey(),
                    k -> new HashMap<>());
            for (Map.Entry<Integer, PerProducerTrackerData> partition : cluster.getValue().entrySet()) {
                PerProducerTrackerData partitionData = clusterData.get(partition.getKey());
                if (partitionData == null) {
                    partitionData = new PerProducerTrackerData(partition.getValue());
                    clusterData.put(partition.getKey(), partitionData);
                } else {
                    partitionData.m_tracker.mergeTracker(partition.getValue().m_tracker);
                    partitionData.m_lastSentLogIds.putAll(partition.getValue().m_lastSentLogIds);
                    partitionData.m_lastLocalMpUniqueIds.putAll(partition.getValue().m_lastLocalMpUniqueIds);
                    partitionData.m_lastLocalSpUniqueIds.putAll(partition.getValue().m_lastLocalSpUniqueIds);
                }
            }
        }
    }

    /**
     * Removing the callback makes each callback fire at most once per handle. An unknown handle
     * throws IllegalStateException, which the enqueue methods catch and log. A callback exception
     * goes to the dispatcher if there is one and is otherwise dropped.
     */
    private void processClientResponse(ClientResponseImpl resp) {
        long handle = resp.getClientHandle();
        DispatchedCallback dcb = m_registeredCallbacks.remove(handle);
        if (dcb == null) {
            throw new IllegalStateException(
                    "DR subsystem received a client response for an unregistered handle: " + handle);
        }
        try {
            dcb.m_callback.clientCallback(resp);
        } catch (Exception e) {
            if (dcb.m_dispatcher != null) {
                dcb.m_dispatcher.unrecoverable(e);
            }
        }
    }


    Future<ClientResponse> setSiteTrackers(DRConsumerDispatcher dispatcher, int producerClusterId,
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) throws IOException {
        for (Map.Entry<Integer, Pair<DRLogSegmentId, Long[]>> e : dispatcher.m_knownSegmentIds.entrySet()) {
            int producerPartitionId = e.getKey().intValue();
            DRLogSegmentId logSegment = e.getValue().getFirst();
            DRConsumerDrIdTracker.DRSiteDrIdTracker tracker = DRConsumerDrIdTracker.createSiteTracker(0L,
                    logSegment.drId, logSegment.spUniqueId, logSegment.mpUniqueId, producerPartitionId);
            Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> clusterSources =
                    snapshotTrackers.computeIfAbsent(producerClusterId, k -> new HashMap<>());
            clusterSources.put(producerPartitionId, tracker);
        }
        byte[] snapshotTrackerBytes = DRIDTrackerHelper.clusterTrackersToBytes(snapshotTrackers);
        ByteBuffer params = ByteBuffer.allocate(snapshotTrackerBytes.length + Integer.BYTES + Integer.BYTES);
        params.putInt(ExecutionEngine.TaskType.SET_MERGED_DRID_TRACKER.ordinal());
        params.putInt(producerClusterId);
        params.put(snapshotTrackerBytes);
        SettableFuture<ClientResponse> responseFuture = SettableFuture.create();
        SimpleClientResponseAdapter.Callback cb = resp -> {
            responseFuture.set(resp);
        };
        m_clientInterface.callExecuteTaskAsync(cb, params.array());
        return responseFuture;
    }

    /**
     * Returns the current immutable snapshot; later register or unregister calls do not change a
     * map already returned.
     */
    public Map<Byte, DRConsumerDispatcher> getConsumerDispatchers() {
        return m_dispatchers.get();
    }

    //**** Fake Connection impl ****//
    @Override
    public boolean hadBackPressure() {
        // Never reports back pressure, so responses are always handed straight to enqueue.
        return false;
    }

    // Pick apart the message, callback cares only about handle and status.
    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        // Delivery here is synchronous anyway, so the fast path is just the normal enqueue.
        enqueue(ds);
    }

    /**
     * Expects ClientInterface response work. A ClassCastException, an unknown handle or any other
     * failure is logged and discarded, and the waiting callback is then never invoked. Restarting
     * of mispartitioned transactions is turned off for the response before it is delivered.
     */
    @Override
    public void enqueue(DeferredSerialization ds) {
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork) ds;
        try {
            work.setRestartMispartitionedTxn(false);
            work.getSerializedSize();
            processClientResponse(work.getClientResponse());
        } catch (Exception e) {
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
            // Bury unroutable exceptions... nothing else to do with them
        }
    }

    /**
     * Only a single-buffer chain is accepted; longer chains throw instead of being logged.
     */
    @Override
    public void enqueue(ByteBuffer[] b) {
        if (b.length == 1) {
            enqueue(b[0]);
        } else {
            throw new UnsupportedOperationException("Buffer chains not supported in DR invocation adapter");
        }
    }

    /**
     * The buffer starts with an int length prefix followed by a serialized client response; the
     * position is moved past the prefix before decoding.
     */
    @Override
    public void enqueue(ByteBuffer b) {
        try {
            ClientResponseImpl resp = new ClientResponseImpl();
            b.position(Integer.BYTES); // skip length
            resp.initFromBuffer(b);
            processClientResponse(resp);
        }
        catch (Exception e) {
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
            // Bury unroutable exceptions... nothing else to do with them
        }
    }

    /**
     * This and the other methods that throw UnsupportedOperationException are network-stream
     * operations with no meaning for this in-process connection; calling them always fails.
     */
    @Override
    public int calculatePendingWriteDelta(long now) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOutstandingMessageCount() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returning this routes every response write to the enqueue methods above.
     */
    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    /**
     * There is no remote endpoint, so host lookups return null and the port is -1.
     */
    @Override
    public String getHostnameAndIPAndPort() {
        return null;
    }

    @Override
    public String getHostnameOrIP() {
        return null;
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    /**
     * Fixed ID passed to createTransaction as the originating connection; the ClientInterface uses
     * it to send responses back to this adapter.
     */
    @Override
    public long connectionId() {
        return -9223372036854775801L;
    }

    /**
     * The handle is ignored; every request shares the single connection ID.
     */
    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    /**
     * Runs the task immediately on the calling thread instead of queuing it.
     */
    @Override
    public void queueTask(Runnable r) {
        r.run();
    }

    /**
     * There is no registration to cancel, so there is no future to return.
     */
    @Override
    public Future<?> unregister() {
        return null;
    }
}
