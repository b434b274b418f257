/*
 * Turns a conflict found while applying a replicated XDCR change into conflict objects, passes
 * them to a resolver, records the outcome with a tracker, and returns a bit set of resolution
 * flags. resolveConflict builds a delete-side conflict and an insert-side conflict from serialized
 * tables held in ByteBuffers. It then picks one by action: INSERT uses the insert side, DELETE
 * uses the delete side, and UPDATE wraps both. Rows are exposed through wrappers that read cluster
 * id, timestamp and a primary-key flag from a metadata table paired with a tuple table. Each
 * conflict tracks resolved, accepted and divergent state, which the manager reads only after the
 * resolver has run.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.DRConflictManager;
import org.galdevo.PartitionDRGateway;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltTableRow;
import org.galdevo.compiler.DDLCompiler;
import org.galdevo.dr2.DRConflictResolver.Conflict;
import org.galdevo.dr2.DRConflictResolver.ConflictRow;
import org.galdevo.dr2.DRConflictResolver.ConstraintViolation;
import org.galdevo.dr2.DRConflictResolver.ExpectedRowConflict;
import org.galdevo.dr2.DRConflictResolver.NewRowConflict;
import org.galdevo.dr2.DRConflictResolver.UpdateConflict;
import org.galdevo.dr2.conflicts.DRConflictsTracker;

/**
 * Implementation of the {@link DRConflictManager}.
 *
 */
public final class DRConflictManagerImpl implements DRConflictManager {

    private static final VoltLogger DR_LOG = new VoltLogger("DRAGENT");
    /**
     * Two separate limiters, so a burst of divergence warnings does not hold back unresolved
     * warnings or the reverse; each is throttled to one message per five-minute interval.
     */
    private static final RateLimitedLogger m_divergenceLogger =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(5), DR_LOG, Level.WARN);
    private static final RateLimitedLogger m_unresolvedLogger =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(5), DR_LOG, Level.WARN);

    /**
     * The resolution policy is built here, while the tracker comes from the constructor; every
     * conflict this manager processes goes through this one resolver instance.
     */
    private final DRConflictResolver m_drConflictResolver = new DefaultDRConflictResolver();
    /**
     * Receives one markConflict call per processed conflict, carrying the conflict type and
     * whether the resolution diverged.
     */
    private final DRConflictsTracker m_drConflictsTracker;

    /**
     * Positions of the DR metadata columns, looked up by name once per metadata table so each row
     * accessor can read by index.
     */
    private static class ConflictColumnIndices {
        final int m_clusterIdColumn;
        final int m_timestampColumn;
        final int m_conflictsOnPKColumn;

        ConflictColumnIndices(VoltTable t) {
            m_clusterIdColumn = t.getColumnIndex(DDLCompiler.DR_CLUSTER_ID_COLUMN_NAME);
            m_timestampColumn = t.getColumnIndex(DDLCompiler.DR_TIMESTAMP_COLUMN_NAME);
            m_conflictsOnPKColumn = t.getColumnIndex(DDLCompiler.DR_CONFLICTS_ON_PK_COLUMN_NAME);
        }
    }

    /**
     * Presents one conflict row as a metadata row plus its tuple row; a wrapper with no metadata
     * counts as a null row.
     */
    private static class RowWrapper implements ConflictRow {

        private final VoltTableRow m_metaRow;
        private final VoltTableRow m_tupleRow;
        private final ConflictColumnIndices m_columnIndices;

        /**
         * A null or empty metadata buffer gives a null row with every field null, and the tuple
         * buffer is then not read at all; MissingRowImpl relies on this by passing null buffers
         * for its existing row.
         */
        private RowWrapper(ByteBuffer rowMetaBuffer, ByteBuffer rowTupleBuffer) {
            if (rowMetaBuffer != null && rowMetaBuffer.hasRemaining()) {
                // duplicate() gives the table its own position over the same bytes, so building
                // the table does not move the caller's buffers.
                VoltTable mt = PrivateVoltTableFactory.createVoltTableFromBuffer(rowMetaBuffer.duplicate(), true);
                VoltTable tt = PrivateVoltTableFactory.createVoltTableFromBuffer(rowTupleBuffer.duplicate(), true);

                m_columnIndices = new ConflictColumnIndices(mt);

                // Each buffer must hold exactly one row; this is checked only when assertions are
                // enabled.
                assert (mt.getRowCount() == 1 && tt.getRowCount() == 1);
                m_metaRow = mt;
                // The cursor has to be moved onto the single row before any getLong call can read
                // from it.
                m_metaRow.advanceRow();
                m_tupleRow = tt;
                m_tupleRow.advanceRow();
            }
            else {
                m_metaRow = null;
                m_tupleRow = null;
                m_columnIndices = null;
            }
        }

        /**
         * Used by RowIterator with rows that are already positioned, and with column indices
         * shared by every row of the same table.
         */
        private RowWrapper(VoltTableRow metaRow, VoltTableRow tupleRow, ConflictColumnIndices columnIndices) {
            m_metaRow = metaRow;
            m_columnIndices = columnIndices;
            m_tupleRow = tupleRow;
        }

        @Override
        public boolean isNull() {
            // Null-ness depends only on the metadata row; the tuple row is null in the same cases
            // because both are set together.
            return m_metaRow == null;
        }

        @Override
        public int getClusterId() {
            // A null row has no metadata, so this throws IllegalStateException instead of reading
            // it.
            Preconditions.checkState(!isNull(), "Can't get last modifying cluster ID from a null row");
            // The cluster id is stored as a long and narrowed to int here.
            return (int)m_metaRow.getLong(m_columnIndices.m_clusterIdColumn);
        }

        @Override
        public long getTimestamp() {
            Preconditions.checkState(!isNull(), "Can't get last modified timestamp from a null row");
            return m_metaRow.getLong(m_columnIndices.m_timestampColumn);
        }

        @Override
        public boolean conflictsOnPrimaryKey() {
            // Unlike the two accessors above, a null row answers false here instead of throwing.
            if (isNull()) {
                return false;
            }
            // Any nonzero value means true, so 1 gives true and 0 gives false.
            return m_metaRow.getLong(m_columnIndices.m_conflictsOnPKColumn) != 0;
        }

        @Override
        public VoltTableRow getRow() {
            // Returns null for a null row, since no tuple was read.
            return m_tupleRow;
        }
    }

    /**
     * Walks the existing-row tables of a constraint violation, moving the metadata and tuple
     * cursors in lockstep. It is single-pass: ConstraintViolationImpl hands out this same instance
     * on every call, so rows already consumed are not seen again.
     */
    private static class RowIterator implements Iterator<ConflictRow> {

        private final VoltTable m_metaTable;
        private final VoltTable m_tupleTable;
        private final ConflictColumnIndices m_columnIndices;

        /**
         * Starts at -1 so hasNext can test m_idx + 1; with 3 rows, -1 gives 0 < 3, which is true,
         * and 2 gives 3 < 3, which is false.
         */
        private int m_idx = -1;

        private RowIterator(ByteBuffer rowsMetaBuffer, ByteBuffer rowsTupleBuffer) {
            // Unlike RowWrapper, an empty or null metadata buffer is an error here and throws
            // IllegalArgumentException.
            Preconditions.checkArgument(rowsMetaBuffer != null && rowsMetaBuffer.hasRemaining(),
                                        "Can't create row iterator from empty buffer");

            // These buffers are used without duplicate(), unlike in RowWrapper.
            m_metaTable = PrivateVoltTableFactory.createVoltTableFromBuffer(rowsMetaBuffer, true);
            m_tupleTable = PrivateVoltTableFactory.createVoltTableFromBuffer(rowsTupleBuffer, true);
            m_columnIndices = new ConflictColumnIndices(m_metaTable);

            // Metadata row i must describe tuple row i, so both tables need the same row count;
            // this is checked only with assertions enabled.
            assert m_metaTable.getRowCount() == m_tupleTable.getRowCount();
        }

        @Override
        public boolean hasNext() {
            return m_idx + 1 < m_metaTable.getRowCount();
        }

        @Override
        public ConflictRow next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more conflict rows.");
            }
            ++m_idx;

            // Both cursors move together so the metadata and tuple rows stay paired by index.
            m_metaTable.advanceRow();
            m_tupleTable.advanceRow();

            // Clone because the tables' row cursors move on with every call
            return new RowWrapper(m_metaTable.cloneRow(), m_tupleTable.cloneRow(), m_columnIndices);
        }

        @Override
        public void remove() {
            // The rows come from read-only serialized tables, so removal is refused.
            throw new UnsupportedOperationException("This iterator does not support removals");
        }
    }

    /**
     * Holds the state common to every conflict and enforces the resolve-once rule that subclasses
     * hook into through doResolution.
     */
    private abstract static class ConflictImpl implements Conflict {

        protected final PartitionDRGateway.DRConflictType m_type;
        protected final boolean m_canResolve;
        protected final int m_partitionId;
        protected final int m_remoteClusterId;
        protected final long m_remoteTimestamp;
        protected final String m_tableName;
        protected final DRRecordType m_action;

        /**
         * Written only by resolve and the constructor; read through isResolved,
         * isRemoteChangeAccepted and isResolutionDivergent.
         */
        private boolean m_resolved = false;
        /**
         * Set by flagDivergence and independent of m_resolved, so a conflict can be resolved and
         * still reported as divergent.
         */
        private boolean m_divergence = false;
        private boolean m_acceptedRemoteChange = false;

        private ConflictImpl(PartitionDRGateway.DRConflictType type, boolean canResolve,
                             int partitionId, int remoteClusterId, long remoteTimestamp,
                             String tableName, DRRecordType action) {
            m_type = type;
            m_canResolve = canResolve;
            // A conflict that cannot be resolved starts out resolved with the change not accepted,
            // so isRemoteChangeAccepted does not throw and returns false for it.
            if (!canResolve) {
                m_resolved = true;
            }

            m_partitionId = partitionId;
            m_remoteClusterId = remoteClusterId;
            m_remoteTimestamp = remoteTimestamp;
            m_tableName = tableName;
            m_action = action;
        }

        /**
         * Builds the insert side: CONSTRAINT_VIOLATION wraps the existing rows in an iterator,
         * NO_CONFLICT gives null, and any other type throws. For a violation the existing metadata
         * buffer must be non-empty because of RowIterator's precondition.
         */
        private static ConstraintViolationImpl createInsertConflict(PartitionDRGateway.DRConflictType type,
                                                                    DRRecordType action,
                                                                    int partitionId,
                                                                    int remoteClusterId,
                                                                    long remoteTimestamp,
                                                                    String tableName,
                                                                    ByteBuffer existingMetaRowsBuffer,
                                                                    ByteBuffer existingTupleRowsBuffer,
                                                                    ByteBuffer newMetaRowBuffer,
                                                                    ByteBuffer newTupleRowBuffer) {
            switch (type) {

            case CONSTRAINT_VIOLATION:
                RowIterator conflictRows = new RowIterator(existingMetaRowsBuffer, existingTupleRowsBuffer);
                return new ConstraintViolationImpl(partitionId, remoteClusterId, remoteTimestamp,
                                                   tableName, action, newMetaRowBuffer, newTupleRowBuffer,
                                                   conflictRows);

            case NO_CONFLICT:
                return null;

            default:
                throw new IllegalArgumentException("Unexpected insert conflict type: " + type);
            }
        }

        /**
         * Builds the delete side: NO_CONFLICT gives null, a missing row keeps only the expected
         * row, a timestamp mismatch also keeps the existing local row, and any other type throws.
         */
        private static ExpectedRowConflictImpl createDeleteConflict(PartitionDRGateway.DRConflictType type,
                                                                    DRRecordType action,
                                                                    int partitionId,
                                                                    int remoteClusterId,
                                                                    long remoteTimestamp,
                                                                    String tableName,
                                                                    ByteBuffer existingMetaRowsBuffer,
                                                                    ByteBuffer existingTupleRowsBuffer,
                                                                    ByteBuffer expectedMetaRowBuffer,
                                                                    ByteBuffer expectedTupleRowBuffer) {
            switch (type) {

            case NO_CONFLICT:
                return null;

            case EXPECTED_ROW_MISSING:
                // The existing-row buffers are not passed here, so the resulting conflict has a
                // null existing row.
                return new MissingRowImpl(partitionId, remoteClusterId, remoteTimestamp, tableName,
                                          action, expectedMetaRowBuffer, expectedTupleRowBuffer);

            case EXPECTED_ROW_TIMESTAMP_MISMATCH:
                return new TimestampMismatchImpl(partitionId, remoteClusterId, remoteTimestamp, tableName,
                                                 action, expectedMetaRowBuffer, expectedTupleRowBuffer,
                                                 existingMetaRowsBuffer, existingTupleRowsBuffer);

            default:
                throw new IllegalArgumentException("Unexpected delete conflict type: " + type);
            }
        }

        @Override
        public PartitionDRGateway.DRConflictType getType() {
            return m_type;
        }

        @Override
        public boolean canResolve() {
            return m_canResolve;
        }

        @Override
        public int getPartitionId() {
            return m_partitionId;
        }

        @Override
        public int getRemoteClusterId() {
            return m_remoteClusterId;
        }

        @Override
        public long getRemoteTimestamp() {
            return m_remoteTimestamp;
        }

        @Override
        public String getTableName() {
            return m_tableName;
        }

        @Override
        public DRRecordType getAction() {
            return m_action;
        }

        @Override
        public void flagDivergence() {
            // Can be called before or after resolve; the flag is only read back by
            // isResolutionDivergent.
            m_divergence = true;
        }

        @Override
        public boolean isResolutionDivergent() {
            // The unresolved case is checked first, so a conflict that is both unresolved and
            // flagged logs only the unresolved warning. resolveConflict calls this twice per
            // conflict, and the rate limiter absorbs the repeated message.
            if (!m_resolved) {
                m_unresolvedLogger.log(EstTime.currentTimeMillis(), Level.WARN, null,
                                       "Resolution for %s was incomplete. The remote transaction was ignored, " +
                                           "and the clusters have likely diverged. This message is rate limited " +
                                           "to once every five minutes.", this);
                return true;
            }

            if (m_divergence) {
                m_divergenceLogger.log(EstTime.currentTimeMillis(), Level.WARN, null,
                                       "Resolution for %s was flagged as a likely source of divergence with " +
                                           "the remote cluster. This message is rate limited to once every five minutes.",
                                       this);
                return true;
            }

            return false;
        }

        @Override
        public boolean isRemoteChangeAccepted() {
            // Throws IllegalStateException if a resolvable conflict was never resolved, so the
            // resolver has to call resolve before this is read.
            Preconditions.checkState(m_resolved);
            return m_acceptedRemoteChange;
        }

        @Override
        public final void resolve(boolean acceptRemoteChange) {
            // Covers MissingRowImpl, constraint violations with no existing rows, and updates that
            // contain such a part.
            if (!m_canResolve) {
                throw new UnsupportedOperationException("No resolution is possile for " + this);
            }

            // Only the first decision counts and later calls are ignored. doResolution runs before
            // the state is set, so if it throws, the conflict stays unresolved.
            if (!m_resolved) {
                doResolution(acceptRemoteChange);
                m_acceptedRemoteChange = acceptRemoteChange;
                m_resolved = true;
            }
        }

        @Override
        public boolean isResolved() {
            return m_resolved;
        }

        /**
         * Overridden by UpdateConflictImpl to forward the decision to its parts; the other
         * conflict kinds have nothing more to do.
         */
        protected void doResolution(boolean acceptRemoteChange) {
            // No-op by default
        }

        @Override
        public String toString() {
            // Used as the %s argument in the rate-limited warnings above.
            return m_type.toString() + " conflict applying " + m_action + " to table " + m_tableName;
        }
    }

    /**
     * A conflict about a row the incoming change expected to find; it holds that expected row and,
     * when one exists, the current local row.
     */
    private abstract static class ExpectedRowConflictImpl extends ConflictImpl implements ExpectedRowConflict {

        protected final RowWrapper m_expectedRow;
        protected final RowWrapper m_existingRow;

        private ExpectedRowConflictImpl(PartitionDRGateway.DRConflictType type, boolean needsResolution,
                                        int partitionId, int remoteClusterId, long remoteTimestamp, String tableName,
                                        DRRecordType action, ByteBuffer expectedMetaRowBuffer,
                                        ByteBuffer expectedTupleRowBuffer, ByteBuffer existingMetaRowBuffer,
                                        ByteBuffer existingTupleRowBuffer) {
            super(type, needsResolution, partitionId, remoteClusterId, remoteTimestamp, tableName, action);
            // For a missing-row conflict the existing buffers are null, which gives a null wrapper
            // instead of a null reference, so hasExistingRow can test it.
            m_expectedRow = new RowWrapper(expectedMetaRowBuffer, expectedTupleRowBuffer);
            m_existingRow = new RowWrapper(existingMetaRowBuffer, existingTupleRowBuffer);
        }

        @Override
        public ConflictRow getExpectedRow() {
            return m_expectedRow;
        }

        @Override
        public boolean hasExistingRow() {
            return !m_existingRow.isNull();
        }

        @Override
        public ConflictRow getExistingRow() {
            return m_existingRow;
        }
    }

    /**
     * Not resolvable, so it is resolved from construction with the remote change not accepted, and
     * it has no existing row.
     */
    private static class MissingRowImpl extends ExpectedRowConflictImpl {

        private MissingRowImpl(int partitionId, int remoteClusterId, long remoteTimestamp, String tableName,
                               DRRecordType action, ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer) {
            super(PartitionDRGateway.DRConflictType.EXPECTED_ROW_MISSING, false,
                  partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                  expectedMetaRowBuffer, expectedTupleRowBuffer, null, null);
        }
    }

    private static class TimestampMismatchImpl extends ExpectedRowConflictImpl {

        private TimestampMismatchImpl(int partitionId, int remoteClusterId, long remoteTimestamp,
                                      String tableName, DRRecordType action,
                                      ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer,
                                      ByteBuffer existingMetaRowBuffer, ByteBuffer existingTupleRowBuffer) {
            // Resolvable, because a local row exists whose timestamp differs from the expected
            // one, so the resolver can choose between them.
            super(PartitionDRGateway.DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, true,
                  partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                  expectedMetaRowBuffer, expectedTupleRowBuffer, existingMetaRowBuffer, existingTupleRowBuffer);
        }
    }

    /**
     * A conflict that carries the incoming new row, built from the insert-side buffers.
     */
    private static class NewRowConflictImpl extends ConflictImpl implements NewRowConflict {

        protected final RowWrapper m_newRow;

        private NewRowConflictImpl(PartitionDRGateway.DRConflictType type, boolean needsResolution,
                                   int partitionId, int remoteClusterId, long remoteTimestamp,
                                   String tableName, DRRecordType action, ByteBuffer newMetaRowBuffer,
                                   ByteBuffer newTupleRowBuffer) {
            super(type, needsResolution, partitionId, remoteClusterId, remoteTimestamp, tableName, action);
            m_newRow = new RowWrapper(newMetaRowBuffer, newTupleRowBuffer);
        }

        @Override
        public ConflictRow getNewRow() {
            return m_newRow;
        }
    }

    private static class ConstraintViolationImpl extends NewRowConflictImpl implements ConstraintViolation {

        private final RowIterator m_conflictRows;

        private ConstraintViolationImpl(int partitionId, int remoteClusterId,
                                long remoteTimestamp, String tableName, DRRecordType action,
                                ByteBuffer newMetaRowBuffer, ByteBuffer newTupleRowBuffer,
                                RowIterator conflictRows) {
            // Resolvable only when at least one existing row conflicts; with zero rows it is
            // resolved from construction with the change not accepted.
            super(PartitionDRGateway.DRConflictType.CONSTRAINT_VIOLATION, conflictRows.m_metaTable.getRowCount() > 0,
                  partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                  newMetaRowBuffer, newTupleRowBuffer);
            m_conflictRows = conflictRows;
        }

        @Override
        public Iterator<ConflictRow> getExistingRows() {
            // Returns the same single-pass iterator on every call.
            return m_conflictRows;
        }
    }

    /**
     * Combines an optional expected-row conflict and an optional constraint violation for one
     * UPDATE record; either part or both may be null.
     */
    private static class UpdateConflictImpl extends NewRowConflictImpl implements UpdateConflict {

        private final ExpectedRowConflictImpl m_expectedRowConflict;
        private final ConstraintViolationImpl m_constraintViolation;

        private UpdateConflictImpl(int partitionId, int remoteClusterId,
                                   long remoteTimestamp, String tableName,
                                   ExpectedRowConflictImpl expectedRowConflict,
                                   ConstraintViolationImpl constraintViolation,
                                   ByteBuffer newMetaRowBuffer, ByteBuffer newTupleRowBuffer) {
            // The wrapper's own type is NO_CONFLICT, and the tracked type comes from
            // getUpdateConflictType. It is resolvable only if every part present is resolvable, so
            // a timestamp mismatch plus a zero-row constraint violation gives false, while both
            // parts null gives true.
            super(PartitionDRGateway.DRConflictType.NO_CONFLICT,
                  (expectedRowConflict == null || expectedRowConflict.m_canResolve) &&
                      (constraintViolation == null || constraintViolation.m_canResolve),
                  partitionId, remoteClusterId, remoteTimestamp, tableName, DRRecordType.UPDATE,
                  newMetaRowBuffer, newTupleRowBuffer);
            m_expectedRowConflict = expectedRowConflict;
            m_constraintViolation = constraintViolation;
        }

        @Override
        public boolean hasExpectedRowConflict() {
            return m_expectedRowConflict != null;
        }

        @Override
        public ConflictRow getExpectedRow() {
            // Throws IllegalStateException when there is no expected-row part, so callers should
            // check hasExpectedRowConflict first.
            Preconditions.checkState(m_expectedRowConflict != null,
                                     "This update conflict does not contain an expected row conflict");
            return m_expectedRowConflict.getExpectedRow();
        }

        @Override
        public boolean hasMissingRow() {
            // Missing row and timestamp mismatch are exclusive, since there is only one
            // expected-row part and it has one type.
            return m_expectedRowConflict != null &&
                       PartitionDRGateway.DRConflictType.EXPECTED_ROW_MISSING == m_expectedRowConflict.m_type;
        }

        @Override
        public boolean hasTimestampMismatch() {
            return m_expectedRowConflict != null &&
                       PartitionDRGateway.DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH == m_expectedRowConflict.m_type;
        }

        @Override
        public ConflictRow getExistingRowForTimestampMismatch() {
            // Only a timestamp mismatch carries a non-null existing row, so other cases are
            // refused.
            Preconditions.checkState(hasTimestampMismatch(),
                                     "This update conflict does not contain a timestamp mismatch");
            return m_expectedRowConflict.getExistingRow();
        }

        @Override
        public boolean hasConstraintViolation() {
            return m_constraintViolation != null;
        }

        @Override
        public Iterator<ConflictRow> getExistingRowsForConstraintViolation() {
            // Returns the part's single-pass iterator, so rows read here are gone from later
            // calls.
            Preconditions.checkState(m_constraintViolation != null,
                                     "This update conflict does not contain a constraint violation");
            return m_constraintViolation.getExistingRows();
        }

        /**
         * Reached only when this update is resolvable, which means every part present is
         * resolvable, so the forwarded resolve calls do not throw.
         */
        @Override
        protected void doResolution(boolean acceptRemoteChange) {
            if (m_expectedRowConflict != null) {
                m_expectedRowConflict.resolve(acceptRemoteChange);
            }
            if (m_constraintViolation != null) {
                m_constraintViolation.resolve(acceptRemoteChange);
            }
        }

        @Override
        public String toString() {
            // A missing part prints as "null" inside the brackets.
            return "UPDATE conflict on table " + m_tableName + "[" + m_expectedRowConflict + ", " +
                   m_constraintViolation + "]";
        }
    }

    /**
     * ORs a bit at the flag's ordinal position; a false value leaves the bit unchanged instead of
     * clearing it. If a flag's ordinal were 1, value true would turn 0 into 2, so reordering the
     * enum constants changes the encoding.
     */
    private static int setConflictResolutionFlag(int resolution,
                                                 PartitionDRGateway.DRConflictResolutionFlag flag,
                                                 boolean value) {
        int flagVal = value ? 1 : 0;
        int flagPos = flag.ordinal();
        return resolution | (flagVal << flagPos);
    }

    public DRConflictManagerImpl(DRConflictsTracker drConflictsTracker) {
        m_drConflictsTracker = drConflictsTracker;
    }

    @Override
    public int resolveConflict(int partitionId,
                               int remoteClusterId,
                               long remoteTimestamp,
                               String tableName,
                               boolean isReplicatedTable,
                               PartitionDRGateway.DRRecordType action,
                               PartitionDRGateway.DRConflictType deleteConflictType,
                               ByteBuffer existingMetaTableForDelete,
                               ByteBuffer existingTupleTableForDelete,
                               ByteBuffer expectedMetaTableForDelete,
                               ByteBuffer expectedTupleTableForDelete,
                               PartitionDRGateway.DRConflictType insertConflictType,
                               ByteBuffer existingMetaTableForInsert,
                               ByteBuffer existingTupleTableForInsert,
                               ByteBuffer newMetaTableForInsert,
                               ByteBuffer newTupleTableForInsert) {

        // Both sides are built for every action, even though INSERT and DELETE each use only one
        // of them.
        ExpectedRowConflictImpl deleteConflict = ConflictImpl.createDeleteConflict(deleteConflictType,
                                                                                   action,
                                                                                   partitionId,
                                                                                   remoteClusterId,
                                                                                   remoteTimestamp,
                                                                                   tableName,
                                                                                   existingMetaTableForDelete,
                                                                                   existingTupleTableForDelete,
                                                                                   expectedMetaTableForDelete,
                                                                                   expectedTupleTableForDelete);
        ConstraintViolationImpl insertConflict = ConflictImpl.createInsertConflict(insertConflictType,
                                                                                   action,
                                                                                   partitionId,
                                                                                   remoteClusterId,
                                                                                   remoteTimestamp,
                                                                                   tableName,
                                                                                   existingMetaTableForInsert,
                                                                                   existingTupleTableForInsert,
                                                                                   newMetaTableForInsert,
                                                                                   newTupleTableForInsert);
        Conflict conflict = null;
        // Each branch runs the resolver before the tracker, because the divergence status passed
        // to markConflict depends on what the resolver did.
        switch (action) {
        case INSERT:
            conflict = insertConflict;
            m_drConflictResolver.resolveInsertConflict(insertConflict);
            // The tracker receives the type reported by the caller, together with the divergence
            // status after resolution.
            m_drConflictsTracker.markConflict(insertConflictType, remoteClusterId, partitionId, tableName,
                                              conflict.isResolutionDivergent(), isReplicatedTable);
            break;
        case DELETE:
            conflict = deleteConflict;
            m_drConflictResolver.resolveDeleteConflict(deleteConflict);
            m_drConflictsTracker.markConflict(deleteConflictType, remoteClusterId, partitionId, tableName,
                                              conflict.isResolutionDivergent(), isReplicatedTable);
            break;
        case UPDATE:
            // The update's new row comes from the insert-side buffers, and its parts are the
            // delete-side and insert-side conflicts built above.
            conflict = new UpdateConflictImpl(partitionId,
                                              remoteClusterId,
                                              remoteTimestamp,
                                              tableName,
                                              deleteConflict,
                                              insertConflict,
                                              newMetaTableForInsert,
                                              newTupleTableForInsert);
            m_drConflictResolver.resolveUpdateConflict((UpdateConflict)conflict);
            // An update is recorded under a single type, chosen in priority order by
            // getUpdateConflictType.
            m_drConflictsTracker.markConflict(getUpdateConflictType((UpdateConflict)conflict),
                                              remoteClusterId, partitionId, tableName,
                                              conflict.isResolutionDivergent(), isReplicatedTable);
            break;
        default:
            // An unknown action goes to the crash handler and conflict stays null.
            GaldeVo.crashGlobalGaldeVo("Received unknown DR action type: " + action, false, null);
        }

        // With no conflict object, both flags stay clear and 0 is returned.
        int resolution = 0;
        if (conflict != null) {
            resolution = setConflictResolutionFlag(resolution,
                                                   PartitionDRGateway.DRConflictResolutionFlag.ACCEPT_CHANGE,
                                                   conflict.isRemoteChangeAccepted());
            // CONVERGENT is the inverse of divergence: a conflict that is resolved, accepted and
            // not flagged sets both the ACCEPT_CHANGE and CONVERGENT bits.
            resolution = setConflictResolutionFlag(resolution,
                                                   PartitionDRGateway.DRConflictResolutionFlag.CONVERGENT,
                                                   !conflict.isResolutionDivergent());
        }

        // The guard skips the String.format work when debug logging is off.
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug(String.format("Processed XDCR %s conflict from cluster %d in table \"%s\" on partition %d",
                                       action.name(), remoteClusterId, tableName, partitionId));
        }

        return resolution;
    }

    /**
     * Missing row comes before timestamp mismatch, which comes before constraint violation, so an
     * update with both a mismatch and a violation is recorded as EXPECTED_ROW_TIMESTAMP_MISMATCH,
     * and one with neither part is recorded as NO_CONFLICT.
     */
    private PartitionDRGateway.DRConflictType getUpdateConflictType(UpdateConflict conflict) {
        if (conflict.hasMissingRow()) {
            return PartitionDRGateway.DRConflictType.EXPECTED_ROW_MISSING;
        }
        else if (conflict.hasTimestampMismatch()) {
            return PartitionDRGateway.DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH;
        }
        else if (conflict.hasConstraintViolation()) {
            return PartitionDRGateway.DRConflictType.CONSTRAINT_VIOLATION;
        }
        else {
            return PartitionDRGateway.DRConflictType.NO_CONFLICT;
        }
    }
}
