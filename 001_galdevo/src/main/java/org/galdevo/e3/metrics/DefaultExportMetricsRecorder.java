/*
 * Publishes export metrics for one data source and export target. The constructor builds a tag set
 * from site, partition, source table and target. It registers gauges that query the reader and
 * data source when read, and subscribes a handoff callback that records the stream status. Latency
 * is recorded once per acknowledgement. close expires the tags and cancels the handoff
 * subscription.
 */
package org.galdevo.e3.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.google_voltpatches.common.collect.Range;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportDataSourceReader;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultExportMetricsRecorder implements ExportMetricsRecorder {

    private final Observer observer;
    @VisibleForTesting
    final Tags tags;
    private final Disposable disposable;

    private final E3ExportDataSourceReader reader;
    private final E3ExportDataSource dataSource;

    public DefaultExportMetricsRecorder(String targetName, E3ExportDataSourceReader reader, E3ExportDataSource dataSource) {
        this.reader = reader;
        this.dataSource = dataSource;
        this.observer = ObserverCreator.get().threadSafe();
        // Every gauge, the latency timer and the status metadata share this one tag set, so
        // expiring it in close covers all of them.
        this.tags = observer.tags()
                .with(VoltTag.SITE_ID, dataSource.getSiteId())
                .with(VoltTag.PARTITION_ID, dataSource.getPartitionId())
                .with(VoltTag.EXPORT_SOURCE, dataSource.getTableName())
                .with(VoltTag.EXPORT_TARGET, targetName)
                .create();
        // Each gauge is given a method reference rather than a value, so readings reflect the
        // reader and data source at collection time, not at construction.
        observer.register(VoltMetric.EXPORT_LAST_ACKED_TIMESTAMP, reader::getLastAckedTimestamp, tags);
        observer.register(VoltMetric.EXPORT_LAST_QUEUED_TIMESTAMP, dataSource::getLastQueuedTimestamp ,tags);
        observer.register(VoltMetric.EXPORT_QUEUE_GAP, this::calculateQueueGap, tags);
        observer.register(VoltMetric.EXPORT_TUPLE_PENDING, this::calculateTuplePending, tags);
        observer.register(VoltMetric.EXPORT_TUPLE_COUNT, dataSource::getTupleCount, tags);
        // The returned Disposable is kept so close can cancel this callback.
        this.disposable = observer.addOnMetricsHandoff(this::reportExportStatus);
    }

    public void reportExportStatus(DirectObserver directObserver, long tickTimestamp) {
        E3ExportDataSource.StreamStatus status = dataSource.getStatus();

        // A blocked reader overrides whatever status the data source reports, so BLOCKED is
        // published even when the source reports another state.
        if (reader.isBlocked()) {
            status = E3ExportDataSource.StreamStatus.BLOCKED;
        }

        directObserver.recordMetadata(VoltMetric.EXPORT, tags,
                Pair.of(VoltTag.EXPORT_STATUS, status.toString())
        );
    }

    @Override
    public void onAckReceived(long elapsedMilliseconds) {
        observer.recordTime(VoltMetric.EXPORT_LATENCY, elapsedMilliseconds, TimeUnit.MILLISECONDS, tags);
    }

    @Override
    public void recordExportingRoleMetadata(DirectObserver directObserver, String exportingRole) {
        directObserver.recordMetadata(VoltMetric.EXPORT, tags, Pair.of(VoltTag.EXPORT_IS_ACTIVE, exportingRole));
    }

    @Override
    public void close() {
        observer.expireTags(tags);
        disposable.dispose();
    }

    private long calculateQueueGap() {
        if (reader.isBlocked()) {
            Range<Long> gap = reader.getGap();
            // The gap size counts both ends: a gap from 100 to 104 gives 104 - 100 + 1 = 5. When
            // the reader is not blocked, the gap is reported as 0 without reading it.
            return (ExportSequenceNumberTracker.end(gap) - ExportSequenceNumberTracker.start(gap)) + 1;
        } else {
            return 0;
        }
    }

    private long calculateTuplePending() {
        // Pending tuples are the source's tuple count minus the reader's last released sequence
        // number. For example, 500 counted and 480 released gives 20.
        return dataSource.getTupleCount() - reader.getLastReleasedSeqNo();
    }
}
