/*
 * Tallies conflicts in a concurrent map, one entry per remote cluster, table and conflict type,
 * each entry holding atomic counters. markConflict creates the entry on first use and bumps its
 * counters, and the getters read them without locking, returning 0 for keys never marked.
 */
package org.galdevo.dr2.conflicts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.PartitionDRGateway;

/**
 * Counts the conflicts met while applying remote changes, per remote cluster, table and conflict
 * type, and how many of them were divergent.
 */
public class DRConflictsTracker {

    /** The counters of one (remote cluster, table, conflict type). */
    public static class ConflictCount {
        public final AtomicLong m_total = new AtomicLong();
        public final AtomicLong m_divergent = new AtomicLong();
        /**
         * Overwritten on every mark, so it holds the flag passed with the most recent conflict for
         * this key.
         */
        public volatile boolean m_replicated;
    }

    private final Map<String, ConflictCount> m_counts = new ConcurrentHashMap<>();

    private static String key(PartitionDRGateway.DRConflictType type, int remoteClusterId, String tableName) {
        // Example: cluster 2, table T and a type give "2/T/" followed by the type's toString().
        return remoteClusterId + "/" + tableName + "/" + type;
    }

    public void markConflict(PartitionDRGateway.DRConflictType type, int remoteClusterId, int partitionId,
            String tableName, boolean divergent, boolean isReplicatedTable) {
        // Null and NO_CONFLICT return before the map is touched, so they never create an entry.
        if (type == null || type == PartitionDRGateway.DRConflictType.NO_CONFLICT) {
            return;
        }
        // computeIfAbsent creates the entry atomically, so concurrent first marks of one key share
        // one ConflictCount and no increment is lost.
        ConflictCount count = m_counts.computeIfAbsent(key(type, remoteClusterId, tableName), k -> new ConflictCount());
        count.m_replicated = isReplicatedTable;
        count.m_total.incrementAndGet();
        if (divergent) {
            count.m_divergent.incrementAndGet();
        }
    }

    public long getConflictCount(PartitionDRGateway.DRConflictType type, int remoteClusterId, String tableName) {
        ConflictCount count = m_counts.get(key(type, remoteClusterId, tableName));
        // A key never marked has no entry and reads as 0.
        return count == null ? 0 : count.m_total.get();
    }

    public long getDivergentCount(PartitionDRGateway.DRConflictType type, int remoteClusterId, String tableName) {
        ConflictCount count = m_counts.get(key(type, remoteClusterId, tableName));
        return count == null ? 0 : count.m_divergent.get();
    }
}
