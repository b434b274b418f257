package org.galdevo.dr2;

import java.util.Iterator;

import org.galdevo.PartitionDRGateway;
import org.galdevo.VoltTableRow;

/**
 * Decides the conflicts found while applying a remote cluster's binary log in active-active
 * replication: for each, whether the remote change is accepted, and whether the outcome may leave
 * the clusters different (divergent).
 */
public interface DRConflictResolver {

    void resolveInsertConflict(ConstraintViolation conflict);

    void resolveDeleteConflict(ExpectedRowConflict conflict);

    void resolveUpdateConflict(UpdateConflict conflict);

    /** A row involved in a conflict, with the cluster and time of its last change. */
    interface ConflictRow {
        boolean isNull();

        int getClusterId();

        long getTimestamp();

        boolean conflictsOnPrimaryKey();

        VoltTableRow getRow();
    }

    interface Conflict {
        PartitionDRGateway.DRConflictType getType();

        boolean canResolve();

        int getPartitionId();

        int getRemoteClusterId();

        long getRemoteTimestamp();

        String getTableName();

        PartitionDRGateway.DRRecordType getAction();

        void flagDivergence();

        boolean isResolutionDivergent();

        boolean isRemoteChangeAccepted();

        void resolve(boolean acceptRemoteChange);

        boolean isResolved();
    }

    /** The row a delete or update expected is missing or was changed since. */
    interface ExpectedRowConflict extends Conflict {
        ConflictRow getExpectedRow();

        boolean hasExistingRow();

        ConflictRow getExistingRow();
    }

    interface NewRowConflict extends Conflict {
        ConflictRow getNewRow();
    }

    /** The new row violates a unique constraint with existing rows. */
    interface ConstraintViolation extends NewRowConflict {
        Iterator<ConflictRow> getExistingRows();
    }

    interface UpdateConflict extends NewRowConflict {
        boolean hasExpectedRowConflict();

        ConflictRow getExpectedRow();

        boolean hasMissingRow();

        boolean hasTimestampMismatch();

        ConflictRow getExistingRowForTimestampMismatch();

        boolean hasConstraintViolation();

        Iterator<ConflictRow> getExistingRowsForConstraintViolation();
    }
}
