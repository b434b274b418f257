/*
 * Publishes metrics for one topic partition. register creates a thread-local observer whose polls
 * run on the data source's executor, builds one tag set from site, topic and partition ids, and
 * hooks a handoff callback. On each handoff the callback records metadata, last and first offsets,
 * bytes on disk and fetch statistics. The callback reads the tags and observer set in register,
 * and deregister releases them.
 */
package org.galdevo.e3;

import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultTopicMetricsRecorder implements TopicMetricsRecorder {
    private Observer threadLocal;
    private Tags tags;
    private Disposable disposableMetricsHandOff;

    @Override
    public void register(E3ExportDataSource e3ExportDataSource, E3ExportDataSource.FetchStats fetchStats) {

        // Each poll is submitted to the data source's executor instead of running on the thread
        // that triggers it.
        threadLocal = ObserverCreator.get()
                .threadLocal(observer -> e3ExportDataSource.getExecutorService().execute(observer::poll));

        // The tag set is built once and shared by every record call below; deregister expires
        // exactly this set.
        tags = threadLocal.tags()
                .with(VoltTag.SITE_ID, e3ExportDataSource.getSiteId())
                .with(VoltTag.TOPIC_NAME, e3ExportDataSource.getTopicName())
                .with(VoltTag.PARTITION_ID, e3ExportDataSource.getPartitionId())
                .create();

        // The returned handle is kept so deregister can detach the callback; the tick timestamp is
        // ignored.
        disposableMetricsHandOff = threadLocal.addOnMetricsHandoff((directObserver, tickTimestamp) -> onMetricsHandoff(e3ExportDataSource, fetchStats, directObserver));
    }

    private void onMetricsHandoff(E3ExportDataSource e3ExportDataSource, E3ExportDataSource.FetchStats fetchStats, DirectObserver directObserver) {
        registerMetadataMetrics(e3ExportDataSource, directObserver);
        registerLastOffsetMetrics(e3ExportDataSource, directObserver);
        registerBytesOnDiskMetrics(e3ExportDataSource, directObserver);
        registerFirstOffsetMetrics(e3ExportDataSource, directObserver);
        registerFetchStats(fetchStats, directObserver);
    }

    private void registerLastOffsetMetrics(E3ExportDataSource e3ExportDataSource, DirectObserver directObserver) {
        // TOPIC_LAST is fed the tuple count, and its timestamp comes from the last queued entry.
        directObserver.record(VoltMetric.TOPIC_LAST, tags, e3ExportDataSource.getTupleCount());
        directObserver.record(VoltMetric.TOPIC_LAST_OFFSET_TIMESTAMP, tags, e3ExportDataSource.getLastQueuedTimestamp());
    }

    private void registerFetchStats(E3ExportDataSource.FetchStats fetchStats, DirectObserver directObserver) {
        directObserver.record(VoltMetric.TOPIC_BYTES_FETCHED, tags, fetchStats.getBytesFetched());
        directObserver.record(VoltMetric.TOPIC_SKIPPED_ROWS, tags, fetchStats.getSkippedRows());
        directObserver.record(VoltMetric.TOPIC_ERROR, tags, fetchStats.getErrorOffset());
    }

    private void registerMetadataMetrics(E3ExportDataSource e3ExportDataSource, DirectObserver directObserver) {
        // The master flag is stored as the string "true" or "false", since metadata values are
        // strings.
        directObserver.recordMetadata(VoltMetric.TOPIC, tags,
                Pair.of(VoltTag.TOPIC_STATUS, e3ExportDataSource.getTopicStatus().name()),
                Pair.of(VoltTag.TOPIC_RETENTION_POLICY, e3ExportDataSource.getRetentionPolicyString()),
                Pair.of(VoltTag.TOPIC_IS_MASTER, Boolean.toString(e3ExportDataSource.getCoordinator().isMaster()))
        );
    }

    /**
     * An IOException while sizing the data skips this metric for the current handoff instead of
     * aborting the remaining recordings.
     */
    private void registerBytesOnDiskMetrics(E3ExportDataSource e3ExportDataSource, DirectObserver directObserver) {
        try {
            long bytesOnDisk = e3ExportDataSource.getBytesOnDisk();
            directObserver.record(VoltMetric.TOPIC_BYTES_ON_DISK, tags, bytesOnDisk);
        } catch (IOException ignored) {}
    }

    private void registerFirstOffsetMetrics(E3ExportDataSource e3ExportDataSource, DirectObserver directObserver) {
        try {
            final org.voltcore.utils.Pair<Long, Long> firstSeqNoAndTimestamp = e3ExportDataSource.getFirstSeqNoAndTimestamp();
            final long m_firstSeqNo = firstSeqNoAndTimestamp.getFirst();
            final long m_firstSeqNoTimestamp = firstSeqNoAndTimestamp.getSecond();

            // Negative values are clamped to zero, so a first sequence number of -1 is recorded as
            // 0.
            directObserver.record(VoltMetric.TOPIC_FIRST, tags, Math.max(0, m_firstSeqNo));
            directObserver.record(VoltMetric.TOPIC_FIRST_OFFSET_TIMESTAMP, tags, Math.max(0, m_firstSeqNoTimestamp));
        } catch (IOException ignored) {}
    }

    @Override
    public void deregister() {
        // The null check makes a repeated deregister, or one before register, do nothing; nulling
        // threadLocal afterwards keeps later calls no-ops.
        if (threadLocal != null) {
            threadLocal.expireTags(tags);
            threadLocal.dispose();
            disposableMetricsHandOff.dispose();
            threadLocal = null;
        }
    }
}
