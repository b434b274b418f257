/*
 * Publishes snapshot history as metadata on each hand-off of the observer given to the
 * constructor. The registered callback asks the supplier for the current snapshots. It records one
 * SNAPSHOT_SUMMARY per snapshot and one SNAPSHOT_TABLE_SUMMARY per table, all under an empty tag
 * set, with nonce and transaction id on both kinds so a table row can be matched to its snapshot.
 * The Disposable returned by registration is kept so destroy can remove the callback. setObserver
 * is rejected, since the observer is fixed at construction.
 */
package org.galdevo.metrics.recorder;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.SnapshotStatus;
import org.galdevo.SnapshotTypeChecker;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.sysprocs.SnapshotRegistry;

public class DefaultSnapshotMetricRecorder implements SnapshotMetricRecorder {
    private final Disposable disposable;

    /**
     * The snapshot mapping uses valueOf, so every snapshot result name it meets must exist here.
     * An unknown name makes valueOf throw IllegalArgumentException.
     */
    enum SnapshotResult {
        FAILURE,
        IN_PROGRESS,
        SUCCESS,
        UNKNOWN
    }

    public DefaultSnapshotMetricRecorder(
            Observer observer,
            SnapshotTypeChecker typeChecker,
            Supplier<Set<SnapshotRegistry.Snapshot>> snapshotHistorySupplier) {
        // One empty tag set is reused for every record. All identifying values travel as metadata
        // pairs instead.
        Tags empty = observer.tags().emptyTag();

        disposable = observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            Set<SnapshotRegistry.Snapshot> history = snapshotHistorySupplier.get();
            for (SnapshotRegistry.Snapshot snapshot : history) {
                SnapshotTypeChecker.SnapshotType type =
                        typeChecker.getSnapshotType(snapshot.path, snapshot.nonce);
                // Formatted once and shared by the summary record and every table record of this
                // snapshot.
                String txnId = Long.toString(snapshot.txnId);

                directObserver.recordMetadata(
                        VoltMetric.SNAPSHOT_SUMMARY, empty,
                        Pair.of(VoltTag.SNAPSHOT_NONCE, snapshot.nonce),
                        Pair.of(VoltTag.SNAPSHOT_TXN_ID, txnId),
                        Pair.of(VoltTag.SNAPSHOT_TYPE, type.name()),
                        Pair.of(VoltTag.SNAPSHOT_PATH, snapshot.path),
                        Pair.of(VoltTag.SNAPSHOT_START_TIME, Long.toString(snapshot.timeStarted)),
                        Pair.of(VoltTag.SNAPSHOT_END_TIME, Long.toString(snapshot.timeFinished)),
                        Pair.of(VoltTag.SNAPSHOT_BYTES_WRITTEN, Long.toString(snapshot.bytesWritten)),
                        Pair.of(VoltTag.SNAPSHOT_PROGRESS, Double.toString(snapshot.progress())),
                        Pair.of(VoltTag.SNAPSHOT_RESULT, mapSnapshotToResultType(snapshot, type).name())
                );

                for (SnapshotRegistry.Snapshot.Table table : snapshot.iterateTables()) {
                    directObserver.recordMetadata(
                            VoltMetric.SNAPSHOT_TABLE_SUMMARY, empty,
                            Pair.of(VoltTag.SNAPSHOT_NONCE, snapshot.nonce),
                            Pair.of(VoltTag.SNAPSHOT_TXN_ID, txnId),
                            Pair.of(VoltTag.TABLE_NAME, table.name),
                            Pair.of(VoltTag.TABLE_FILENAME, table.filename),
                            Pair.of(VoltTag.SNAPSHOT_BYTES_WRITTEN, Long.toString(table.size)),
                            Pair.of(VoltTag.SNAPSHOT_RESULT, mapTableToResultType(snapshot, table).name())
                    );
                }
            }
        });
    }

    @Override
    public void setObserver(Observer observer) {
        // Always throws. The observer cannot be swapped after the callback is registered.
        throw new UnsupportedOperationException("This implementation uses thread safe observer");
    }

    @Override
    public void destroy() {
        disposable.dispose();
    }

    private SnapshotResult mapSnapshotToResultType(SnapshotRegistry.Snapshot snapshot, SnapshotTypeChecker.SnapshotType type) {
        // Elastic snapshots report UNKNOWN whatever their recorded result.
        if (type == SnapshotTypeChecker.SnapshotType.ELASTIC) {
            return SnapshotResult.UNKNOWN;
        }
        // Maps by name. For example, SUCCESS becomes SUCCESS here, and a name this enum lacks
        // throws IllegalArgumentException.
        return SnapshotResult.valueOf(snapshot.result.name());
    }

    private SnapshotResult mapTableToResultType(SnapshotRegistry.Snapshot snapshot, SnapshotRegistry.Snapshot.Table table) {
        // Any write or serialization exception marks the table as FAILURE, even when the snapshot
        // as a whole succeeded.
        if (table.writeExp != null || table.serializationExp != null) {
            return SnapshotResult.FAILURE;
        }

        // Without an exception, a table is SUCCESS only if the snapshot succeeded. Every other
        // snapshot result gives IN_PROGRESS, so a FAILURE snapshot with a clean table reports
        // IN_PROGRESS.
        if (snapshot.result == SnapshotStatus.SnapshotResult.SUCCESS) {
            return SnapshotResult.SUCCESS;
        }
        return SnapshotResult.IN_PROGRESS;
    }
}
