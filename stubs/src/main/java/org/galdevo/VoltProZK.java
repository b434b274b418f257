/* Stands in for the server core: ZooKeeper paths of the enterprise components. */
package org.galdevo;

public class VoltProZK {
    public static final String dr_replica_snapshot_barrier = "/db/dr_replica_snapshot_barrier";
    /** Under the snapshot barrier: the DR ids each partition's snapshot ended at. */
    public static final String dr_replica_snapshot_ids = dr_replica_snapshot_barrier + "/snapshot_ids";
}
