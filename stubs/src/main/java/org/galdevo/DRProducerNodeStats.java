/* Stands in for the server core: one DRPRODUCERNODE row. */
package org.galdevo;

/**
 * Holds one node's producer statistics row in final fields; DISABLED_NODE_STATS is the shared row
 * with -1 cluster ids and DISABLED state.
 */
public class DRProducerNodeStats {
    /** The row of a node whose producer is not running. */
    public static final DRProducerNodeStats DISABLED_NODE_STATS = new DRProducerNodeStats((short) -1, (short) -1,
            DRRoleStats.State.DISABLED, "", Long.MIN_VALUE, 0, 0, 0);

    public final short clusterId;
    public final short consumerClusterId;
    public final DRRoleStats.State state;
    public final String syncSnapshotState;
    public final long rowsInSyncSnapshot;
    public final long rowsAckedForSyncSnapshot;
    public final long queueDepth;
    public final long remoteCreationTs;

    public DRProducerNodeStats(short clusterId, short consumerClusterId, DRRoleStats.State state,
            String syncSnapshotState, long rowsInSyncSnapshot, long rowsAckedForSyncSnapshot, long queueDepth,
            long remoteCreationTs) {
        this.clusterId = clusterId;
        this.consumerClusterId = consumerClusterId;
        this.state = state;
        this.syncSnapshotState = syncSnapshotState;
        this.rowsInSyncSnapshot = rowsInSyncSnapshot;
        this.rowsAckedForSyncSnapshot = rowsAckedForSyncSnapshot;
        this.queueDepth = queueDepth;
        this.remoteCreationTs = remoteCreationTs;
    }
}
