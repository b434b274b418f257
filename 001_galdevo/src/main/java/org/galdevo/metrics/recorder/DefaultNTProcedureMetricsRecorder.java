/*
 * Records metrics for NT procedures against one fixed tag set, built at construction from the
 * site, procedure name, type and family. recordMetrics always counts an invocation. Only for
 * sampled calls does it add abort, failure, sample, size and duration metrics. Sub-procedure
 * invocations get child tags cached by name, and forgetTagsFor expires every child tag set and
 * then the base tags.
 */
package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.ProcedureStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.StatementStats;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Metrics recorder recording N(o) T(ransaction) Procedure stats.
 *
 */
public class DefaultNTProcedureMetricsRecorder implements NTProcedureMetricsRecorder {

    /**
     * Not needed from observability point of view And we don't know which is actual partition ID on which NTProcedure {@code runnable.call(params)}
     * will be done thus use special, harmless invalid partition ID value.
     *
     */
    private static final int NT_PROCEDURE_PARTITION_ID = -1;
    private final Observer observer;
    private final Tags tags;
    /**
     * Child tags keyed by sub-procedure name, held in a plain HashMap. Each is derived from the
     * base tags plus the sub-procedure name.
     */
    private final Map<String, Tags> subProceduresTags = new HashMap<>();

    DefaultNTProcedureMetricsRecorder(final SiteId siteID, final String procName,
            final ProcedureStatsCollector.ProcType procType, ProcFamily procFamily) {
        this.observer = ObserverCreator.get().threadSafe();
        this.tags = getTags(siteID, procName, procType, procFamily);
    }

    @Override
    public void forgetTagsFor() {
        // Child tags are expired before the base tags they were built from.
        for (Tags aSubTag : subProceduresTags.values()) {
            observer.expireTags(aSubTag);
        }
        observer.expireTags(tags);
    }

    @Override
    public void recordMetrics(final boolean aborted, final boolean failed,
            final StatementStats.SingleCallStatsToken perCallStats) {
        observer.increment(VoltMetric.PROCEDURE_INVOKED, tags);
        // Unsampled calls only increment the invocation count, so their aborted and failed flags
        // are ignored.
        if (perCallStats.samplingProcedure()) {
            if (aborted) {
                observer.increment(VoltMetric.PROCEDURE_ABORTED, tags);
            }

            if (failed) {
                observer.increment(VoltMetric.PROCEDURE_FAILED, tags);
            }

            observer.increment(VoltMetric.PROCEDURE_SAMPLED, tags);
            // Result and parameter sizes are added as amounts taken from the per-call token,
            // rather than counted once per call.
            observer.increment(VoltMetric.PROCEDURE_RESULT_SIZE, perCallStats.resultSize, tags);
            observer.increment(VoltMetric.PROCEDURE_PARAMS_SIZE, perCallStats.parameterSetSize, tags);

            final long endTime = System.nanoTime();
            // The duration runs from the token's start time to now, in nanoseconds. For example, a
            // start of 1,000 and a current time of 4,500 give 3,500.
            final long duration = endTime - perCallStats.startTimeNanos;

            observer.recordTime(VoltMetric.PROCEDURE_INVOKED_TIME, duration, tags);
        }
    }

    @Override
    public void recordSubprocedureInvoked(final String procedureName) {
        // The first call for a name builds and caches its child tags. Every later call only
        // increments the invocation counter.
        Tags subProcedureTags = subProceduresTags.computeIfAbsent(
                procedureName,
                key -> observer.tags(tags)
                        .with(VoltTag.SUBPROCEDURE_NAME, procedureName)
                        .create());
        observer.increment(VoltMetric.PROCEDURE_INVOKED, subProcedureTags);
    }

    @Override
    public void recordFailure() {
        // These single-purpose counters increment on the base tags regardless of sampling, unlike
        // the abort and failure counts in recordMetrics.
        observer.increment(VoltMetric.PROCEDURE_FAILED, tags);
    }

    @Override
    public void recordAborted() {
        observer.increment(VoltMetric.PROCEDURE_ABORTED, tags);
    }

    @Override
    public void recordTimeout() {
        observer.increment(VoltMetric.PROCEDURE_TIMEOUT, tags);
    }

    @Override
    public void recordBadInput() {
        observer.increment(VoltMetric.PROCEDURE_BAD_INPUT, tags);
    }

    @VisibleForTesting
    Tags getTags(final SiteId siteID, final String procName, final ProcedureStatsCollector.ProcType procType,
            final ProcFamily procFamily) {
        return observer
                .tags()
                .with(VoltTag.SITE_ID, siteID.intValue())
                .with(VoltTag.PARTITION_ID, NT_PROCEDURE_PARTITION_ID)
                .with(VoltTag.PROCEDURE_NAME, procName)
                .with(VoltTag.PROCEDURE_TYPE, procType.name())
                .with(VoltTag.PROCEDURE_FAMILY, procFamily.name())
                .create();
    }

    @VisibleForTesting
    Tags getSubprocedureTags(final String name) {
        return subProceduresTags.get(name);
    }
}
