/* Stands in for the server core: what the engine calls when applying a remote change conflicts
 * with local rows (active-active replication). */
package org.galdevo;

import java.nio.ByteBuffer;

public interface DRConflictManager {
    /**
     * The buffers are serialized tables (meta and tuple) of the rows involved. The result has
     * the bit DRConflictResolutionFlag.ACCEPT_CHANGE.ordinal() set when the remote change is
     * applied, and CONVERGENT.ordinal() when the clusters stay the same.
     */
    int resolveConflict(int partitionId, int remoteClusterId, long remoteTimestamp, String tableName,
            boolean isReplicatedTable, PartitionDRGateway.DRRecordType action,
            PartitionDRGateway.DRConflictType deleteConflictType, ByteBuffer existingMetaTableForDelete,
            ByteBuffer existingTupleTableForDelete, ByteBuffer expectedMetaTableForDelete,
            ByteBuffer expectedTupleTableForDelete, PartitionDRGateway.DRConflictType insertConflictType,
            ByteBuffer existingMetaTableForInsert, ByteBuffer existingTupleTableForInsert,
            ByteBuffer newMetaTableForInsert, ByteBuffer newTupleTableForInsert);
}
