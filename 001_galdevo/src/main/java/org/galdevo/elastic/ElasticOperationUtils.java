package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.TreeMultimap;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.ElasticHashinator;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Database;
import org.galdevo.client.ClientResponse;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.BalancePartitionsRequest;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;

/** Steps shared by the elastic operators: hashinator diffs, index snapshots and data migration */
public class ElasticOperationUtils {
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    /** The coordinator the host joined to its components, found by DR through here */
    private static volatile ElasticCoordinator s_coordinator = null;

    /** A migration step named a destination partition the cluster does not have */
    public static class NoDestPartitionException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoDestPartitionException(String message) {
            super(message);
        }
    }

    public static ElasticCoordinator getElasticCoordinator() {
        return s_coordinator;
    }

    public static void setElasticCoordinator(ElasticCoordinator coordinator) {
        s_coordinator = coordinator;
    }

    /** A new catalog was applied: nothing the elastic operations keep depends on it */
    public static void updateSettings(CatalogContext context) {
        if (log.isDebugEnabled()) {
            log.debug("Elastic coordinator saw catalog update " + context);
        }
    }

    /**
     * Ranges of the token ring whose owner differs between current and goal.
     *
     * @return source partition (the current owner) to the ranges it gives up, each with its new
     *         owner
     */
    public static Multimap<Integer, ElasticRangeOwnership> diffHashinators(ElasticHashinator current,
            ElasticHashinator goal) {
        Multimap<Integer, ElasticRangeOwnership> ranges = TreeMultimap.create(
                (a, b) -> Integer.compare(a, b),
                (a, b) -> Integer.compare(a.rangeStart, b.rangeStart));
        NavigableMap<Integer, Integer> currentTokens = current.getTokens();
        NavigableMap<Integer, Integer> goalTokens = goal.getTokens();

        // Every token of either ring starts a segment that has one owner in each ring
        TreeSet<Integer> bounds = new TreeSet<>(currentTokens.keySet());
        bounds.addAll(goalTokens.keySet());
        bounds.add(Integer.MIN_VALUE);
        List<Integer> starts = new ArrayList<>(bounds);
        for (int i = 0; i < starts.size(); i++) {
            int start = starts.get(i);
            int end = i + 1 < starts.size() ? starts.get(i + 1) : Integer.MAX_VALUE;
            int from = ElasticHashinator.partitionForToken(currentTokens, start);
            int to = ElasticHashinator.partitionForToken(goalTokens, start);
            if (from != to) {
                ranges.put(from, new ElasticRangeOwnership(to, start, end));
            }
        }
        return ranges;
    }

    /**
     * For each partition the joining hosts do not hold, the host that sends its data to them:
     * the lowest host holding a copy.
     */
    public static Map<Integer, Integer> calculateRemoteHosts(Cartographer cartographer,
            Collection<Integer> joiningHosts) {
        Map<Integer, Integer> partitionToHost = new TreeMap<>();
        for (int partition : cartographer.getPartitions()) {
            if (partition == MpInitiator.MP_INIT_PID) {
                continue;
            }
            for (long hsId : cartographer.getReplicasForPartition(partition)) {
                int hostId = CoreUtils.getHostIdFromHSId(hsId);
                if (joiningHosts.contains(hostId)) {
                    continue;
                }
                Integer chosen = partitionToHost.get(partition);
                if (chosen == null || hostId < chosen) {
                    partitionToHost.put(partition, hostId);
                }
            }
        }
        return partitionToHost;
    }

    /**
     * Ask for the index snapshot that plans the migration: one index of each partitioned table,
     * over the ranges that move.
     */
    public static void requestIndexSnapshot(String nonce, boolean blocking, Database catalog,
            Multimap<Integer, ElasticRangeOwnership> ranges, SnapshotUtil.SnapshotResponseHandler handler)
            throws JSONException {
        JSONStringer stringer = new JSONStringer();
        stringer.object().key("ranges").array();
        for (Map.Entry<Integer, ElasticRangeOwnership> e : ranges.entries()) {
            stringer.object()
                .key("partition").value(e.getKey())
                .key("rangeStart").value(e.getValue().rangeStart)
                .key("rangeEnd").value(e.getValue().rangeEnd)
                .endObject();
        }
        stringer.endArray().endObject();
        SnapshotUtil.requestSnapshot(0L, "", nonce, blocking, org.galdevo.SnapshotFormat.INDEX,
                SnapshotPathType.SNAP_AUTO, stringer.toString(), handler, true);
    }

    /**
     * The hashinator of the multi-partition initiator, the one all migration steps change. The
     * call runs as the host's internal user; connectionId names the coordinator's connection.
     *
     * @return it, or null if it could not be fetched (the caller retries)
     */
    public static ElasticHashinator retrieveMPIHashinator(ClientInterface ci, long connectionId,
            Supplier<SimpleClientResponseAdapter.SyncCallback> callbackSupplier) {
        try {
            ClientResponse response = call(ci, callbackSupplier, "@GetHashinatorConfig");
            if (response.getStatus() != ClientResponse.SUCCESS) {
                log.warn("Failed to retrieve the hashinator of the MPI: " + response.getStatusString());
                return null;
            }
            VoltTable table = response.getResults()[0];
            if (!table.advanceRow()) {
                return null;
            }
            return new ElasticHashinator(table.getVarbinary(1), true);
        } catch (InterruptedException e) {
            log.warn("Interrupted retrieving the hashinator of the MPI", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Move every range from its source partition to its new owner with the host's @BalancePartitions,
     * one range per call, each call also moving the range in the hashinator. The calls run as the
     * host's internal user, like the coordinator's other procedure calls.
     *
     * @return true if all ranges moved, false if a call failed (the caller retries with fresh ranges)
     * @throws NoDestPartitionException if a destination partition does not exist
     */
    public static boolean migrateData(ClientInterface ci, long connectionId,
            Supplier<SimpleClientResponseAdapter.SyncCallback> callbackSupplier, ElasticHashinator mpiHashinator,
            ElasticHashinator goalHashinator, Multimap<Integer, ElasticRangeOwnership> ranges,
            BalancePartitionsStatistics stats) throws NoDestPartitionException, InterruptedException, JSONException {
        for (Map.Entry<Integer, ElasticRangeOwnership> e : ranges.entries()) {
            ElasticRangeOwnership range = e.getValue();
            BalancePartitionsRequest request = new BalancePartitionsRequest(new BalancePartitionsRequest.PartitionPair(
                    e.getKey(), range.partition, range.rangeStart,
                    range.rangeEnd == Integer.MAX_VALUE ? Integer.MAX_VALUE : range.rangeEnd - 1));

            stats.logBalanceStarts();
            ClientResponse response = call(ci, callbackSupplier, "@BalancePartitions", request.toJson());
            if (response.getStatus() != ClientResponse.SUCCESS) {
                if (response.getAppStatus() == BalancePartitionsRequest.NO_DEST_PARTITION) {
                    throw new NoDestPartitionException(response.getStatusString());
                }
                log.warn("Failed to move range " + range + " from partition " + e.getKey() + ": "
                        + response.getStatusString());
                return false;
            }

            long rows = 0, bytes = 0, callNanos = 0, transferNanos = 0;
            VoltTable table = response.getResults()[0];
            if (table.advanceRow()) {
                rows = table.getLong(0);
                bytes = table.getLong(1);
                callNanos = table.getLong(2);
                transferNanos = table.getLong(3);
            }
            stats.logBalanceEnds((long) range.rangeEnd - range.rangeStart, bytes, callNanos, transferNanos, rows);
        }
        return true;
    }

    /**
     * Runs the procedure as the host's internal user and waits for its response, which the
     * supplier's callback receives.
     */
    private static ClientResponse call(ClientInterface ci,
            Supplier<SimpleClientResponseAdapter.SyncCallback> callbackSupplier, String procName, Object... params)
            throws InterruptedException {
        SimpleClientResponseAdapter.SyncCallback callback = callbackSupplier.get();
        if (!ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), true, -1,
                callback::handleResponse, procName, params)) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0],
                    "Could not call " + procName);
        }
        return callback.getResponse();
    }
}
