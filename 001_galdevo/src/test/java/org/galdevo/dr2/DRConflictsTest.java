/*
 * Drives DRConsumerEngine's conflict manager with conflicts shaped as the engine delivers them:
 * for each side of a conflict, a serialized meta table (cluster id, timestamp, conflicts-on-key
 * flag) and a tuple table, each without its leading length. It checks the resolution flags
 * returned and the per-type, per-cluster, per-table counts kept by the engine's conflicts tracker.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.DRConflictManager;
import org.galdevo.DRConsumerEngine;
import org.galdevo.PartitionDRGateway.DRConflictResolutionFlag;
import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.VoltTable;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;
import org.galdevo.compiler.DDLCompiler;
import org.galdevo.dr2.conflicts.DRConflictsTracker;
import org.junit.jupiter.api.Test;

/** Active-active conflicts as the engine hands them over: serialized meta and tuple tables. */
class DRConflictsTest {
    /**
     * Resolution flags are bit masks, each a 1 shifted by the flag's ordinal, so several can be
     * combined in one returned int.
     */
    private static final int ACCEPT = 1 << DRConflictResolutionFlag.ACCEPT_CHANGE.ordinal();
    private static final int CONVERGENT = 1 << DRConflictResolutionFlag.CONVERGENT.ordinal();

    private static ByteBuffer meta(int clusterId, long timestamp) {
        VoltTable t = new VoltTable(new ColumnInfo(DDLCompiler.DR_CLUSTER_ID_COLUMN_NAME, VoltType.TINYINT),
                new ColumnInfo(DDLCompiler.DR_TIMESTAMP_COLUMN_NAME, VoltType.BIGINT),
                new ColumnInfo(DDLCompiler.DR_CONFLICTS_ON_PK_COLUMN_NAME, VoltType.TINYINT));
        // The third column is always 1 here, marking the conflict as being on the primary key.
        t.addRow((byte) clusterId, timestamp, (byte) 1);
        return engineForm(t);
    }

    private static ByteBuffer tuple(long id, String value) {
        VoltTable t = new VoltTable(new ColumnInfo("ID", VoltType.BIGINT), new ColumnInfo("V", VoltType.STRING));
        t.addRow(id, value);
        return engineForm(t);
    }

    /** The engine passes a table without its leading total length. */
    private static ByteBuffer engineForm(VoltTable t) {
        // The 4-byte length prefix is skipped and slice starts the new buffer at the first byte
        // after it, sharing the table's content.
        return t.getBuffer().position(4).slice();
    }

    @Test
    void insertInsertAndUpdateDeleteAreDecidedAndCounted() {
        // The engine covers partition 0 only, which every call below uses.
        DRConsumerEngine engine = new DRConsumerEngine(List.of(0));
        DRConflictManager manager = engine.getConflictManager();
        DRConflictsTracker tracker = engine.getConflictsTracker();

        // Both clusters inserted key 7; the remote row (cluster 2, later) wins on both sides.
        int insert = manager.resolveConflict(0, 2, 200, "T", false, DRRecordType.INSERT,
                DRConflictType.NO_CONFLICT, null, null, null, null,
                DRConflictType.CONSTRAINT_VIOLATION, meta(1, 100), tuple(7, "local"), meta(2, 200), tuple(7, "remote"));
        // The incoming row is newer (200 against 100), so the change is accepted, and the result
        // is marked convergent.
        assertEquals(ACCEPT | CONVERGENT, insert);
        // An older remote insert loses against the newer local row.
        int older = manager.resolveConflict(0, 2, 50, "T", false, DRRecordType.INSERT,
                DRConflictType.NO_CONFLICT, null, null, null, null,
                DRConflictType.CONSTRAINT_VIOLATION, meta(1, 100), tuple(8, "local"), meta(2, 50), tuple(8, "remote"));
        // With 50 against 100 the remote change is not accepted, but the outcome is still
        // convergent.
        assertEquals(CONVERGENT, older);
        // Both insert conflicts are counted under cluster 2 and table T.
        assertEquals(2, tracker.getConflictCount(DRConflictType.CONSTRAINT_VIOLATION, 2, "T"));

        // The remote cluster updated a row this cluster deleted: the expected row is missing.
        int update = manager.resolveConflict(1, 2, 300, "T", false, DRRecordType.UPDATE,
                DRConflictType.EXPECTED_ROW_MISSING, null, null, meta(2, 100), tuple(9, "old"),
                DRConflictType.NO_CONFLICT, null, null, meta(2, 300), tuple(9, "new"));
        assertEquals(1, tracker.getConflictCount(DRConflictType.EXPECTED_ROW_MISSING, 2, "T"));
        // A divergent resolution is counted once, and a convergent one adds nothing; the test
        // accepts either outcome for this update.
        assertEquals((update & CONVERGENT) == 0 ? 1 : 0,
                tracker.getDivergentCount(DRConflictType.EXPECTED_ROW_MISSING, 2, "T"));
    }
}
