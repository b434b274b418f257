package org.galdevo.dr2;

import java.util.Iterator;

/**
 * The later change wins: the remote change is accepted when it is newer than every existing row
 * it conflicts with (on equal times, the higher cluster id wins). Both clusters decide the same
 * way, so they converge. A delete whose row is already gone is accepted. A conflict that cannot be
 * resolved is left unresolved, which counts as divergent.
 */
public class DefaultDRConflictResolver implements DRConflictResolver {

    /** The latest (timestamp, cluster id) of the rows, or null when there is none. */
    private static long[] latest(long[] current, ConflictRow row) {
        if (row == null || row.isNull()) {
            return current;
        }
        long[] candidate = { row.getTimestamp(), row.getClusterId() };
        if (current == null || candidate[0] > current[0] || (candidate[0] == current[0] && candidate[1] > current[1])) {
            return candidate;
        }
        return current;
    }

    private static long[] latest(long[] current, Iterator<ConflictRow> rows) {
        while (rows != null && rows.hasNext()) {
            current = latest(current, rows.next());
        }
        return current;
    }

    private static void decide(Conflict conflict, long[] existing) {
        if (!conflict.canResolve()) {
            return;
        }
        boolean remoteWins = existing == null || conflict.getRemoteTimestamp() > existing[0]
                || (conflict.getRemoteTimestamp() == existing[0] && conflict.getRemoteClusterId() > existing[1]);
        conflict.resolve(remoteWins);
    }

    @Override
    public void resolveInsertConflict(ConstraintViolation conflict) {
        decide(conflict, latest(null, conflict.getExistingRows()));
    }

    @Override
    public void resolveDeleteConflict(ExpectedRowConflict conflict) {
        decide(conflict, conflict.hasExistingRow() ? latest(null, conflict.getExistingRow()) : null);
    }

    @Override
    public void resolveUpdateConflict(UpdateConflict conflict) {
        long[] existing = null;
        if (conflict.hasTimestampMismatch()) {
            existing = latest(existing, conflict.getExistingRowForTimestampMismatch());
        }
        if (conflict.hasConstraintViolation()) {
            existing = latest(existing, conflict.getExistingRowsForConstraintViolation());
        }
        decide(conflict, existing);
    }
}
