/*
 * Records metrics for one stored procedure on one site and partition into the observer passed in,
 * using tag sets built once in the constructor. Each call counts an invocation. Only calls whose
 * stats token is sampling also record abort and failure counts, sizes, elapsed time, and one set
 * of statement metrics per statement entry. Statement tag sets extend the procedure tags with a
 * statement name, and deregisterTags expires the procedure tags and every statement tag set built
 * at construction.
 */
package org.galdevo.metrics.recorder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.ProcedureStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.StatementStats;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Metrics recorder for procedure monitoring statistics
 *
 */
public class DefaultPerProcedureMetricsRecorder implements PerProcedureMetricsRecorder {

    private final Observer observer;
    private final Tags procTags;
    /**
     * Maps a statement name to its tag set. It is filled only in the constructor, so names not
     * given there have no entry.
     */
    private final Map<String, Tags> statementsTags = new HashMap<>();

    DefaultPerProcedureMetricsRecorder(Observer siteLocalObserver,
                                       SiteId siteId,
                                       int partitionId,
                                       ProcFamily procFamily,
                                       String procName,
                                       ProcedureStatsCollector.ProcType procType,
                                       List<String> stmtNames) {
        observer = siteLocalObserver;
        // Procedure tags must exist before the loop below runs, because createStatementTags builds
        // on procTags. A null stmtNames leaves the statement map empty.
        procTags = createProcedureTags(observer, siteId, partitionId, procFamily, procName, procType);
        if (stmtNames != null) {
            for(String stmtName : stmtNames) {
                statementsTags.put(stmtName, createStatementTags(stmtName));
            }
        }
    }

    @Override
    public void recordMetrics(boolean aborted,
                              boolean failed,
                              StatementStats.SingleCallStatsToken perCallStats) {
        // Counted for every call, sampled or not, so PROCEDURE_INVOKED can exceed
        // PROCEDURE_SAMPLED.
        observer.increment(VoltMetric.PROCEDURE_INVOKED, procTags);
        if (perCallStats.samplingProcedure()) {
            recordProcedureMetrics(aborted, failed, perCallStats);
            // When stmtStats is null, only procedure-level metrics are recorded for a sampled
            // call.
            if (perCallStats.stmtStats != null) {
                for (StatementStats.SingleCallStatsToken.PerStmtStats pss : perCallStats.stmtStats) {
                    recordStatementMetrics(failed, pss);
                }
            }
        }
    }

    @Override
    public void deregisterTags() {
        observer.expireTags(procTags);
        statementsTags.forEach((statement, statementTags) -> observer.expireTags(statementTags));
    }

    private void recordProcedureMetrics(boolean aborted, boolean failed,
                                        StatementStats.SingleCallStatsToken perCallStats) {
        if (aborted) {
            observer.increment(VoltMetric.PROCEDURE_ABORTED, procTags);
        }
        if (failed) {
            observer.increment(VoltMetric.PROCEDURE_FAILED, procTags);
        }
        observer.increment(VoltMetric.PROCEDURE_SAMPLED, procTags);
        // Sizes are added with increment, so these metrics accumulate totals across sampled calls
        // rather than holding the last value.
        observer.increment(VoltMetric.PROCEDURE_RESULT_SIZE, perCallStats.resultSize, procTags);
        observer.increment(VoltMetric.PROCEDURE_PARAMS_SIZE, perCallStats.parameterSetSize, procTags);
        // Elapsed time ends when metrics are recorded. startTimeNanos must come from
        // System.nanoTime for the difference to mean anything. Example: a start of 1000 and a
        // current nanoTime of 5000 record 4000 ns.
        long endTime = System.nanoTime();
        long duration = endTime - perCallStats.startTimeNanos;
        observer.recordTime(VoltMetric.PROCEDURE_INVOKED_TIME, duration, procTags);
    }

    private void recordStatementMetrics(boolean failed,
                                        StatementStats.SingleCallStatsToken.PerStmtStats pss) {
        // A statement without a name falls back to the procedure tags. A named statement uses the
        // tag set stored for that name.
        Tags statementTags = procTags;
        if (pss.stmtName != null) {
            statementTags = statementsTags.get(pss.stmtName);
        }
        // Missing measurements leave these at zero, so the invocation count and a zero duration
        // are still recorded.
        long stmtDuration = 0;
        int stmtResultSize = 0;
        int stmtParameterSetSize = 0;
        if (pss.measurements != null) {
            stmtDuration = pss.measurements.stmtDuration;
            stmtResultSize = pss.measurements.stmtResultSize;
            stmtParameterSetSize = pss.measurements.stmtParameterSetSize;
        }
        // The failed flag belongs to the whole call, so when a call fails, every statement entry
        // of that call counts as failed.
        if (failed) {
            observer.increment(VoltMetric.PROCEDURE_STATEMENT_FAILED, statementTags);
        }
        observer.increment(VoltMetric.PROCEDURE_STATEMENT_INVOKED, statementTags);
        observer.recordTime(VoltMetric.PROCEDURE_STATEMENT_INVOKED_TIME, stmtDuration, statementTags);
        observer.increment(VoltMetric.PROCEDURE_STATEMENT_RESULT_SIZE, stmtResultSize, statementTags);
        observer.increment(VoltMetric.PROCEDURE_STATEMENT_PARAMS_SIZE, stmtParameterSetSize, statementTags);
    }

    private Tags createProcedureTags(Observer observer, SiteId siteId, int partitionId, ProcFamily procFamily,
                                     String procName, ProcedureStatsCollector.ProcType procType) {
        // Enum values are reported by their name(), and the site id by its int value.
        return observer.tags()
                .with(VoltTag.SITE_ID, siteId.intValue())
                .with(VoltTag.PARTITION_ID, partitionId)
                .with(VoltTag.PROCEDURE_NAME, procName)
                .with(VoltTag.PROCEDURE_TYPE, procType.name())
                .with(VoltTag.PROCEDURE_FAMILY, procFamily.name())
               .create();
    }

    /**
     * Uses procTags as the base, so statement series carry all procedure tags plus STATEMENT_NAME.
     */
    private Tags createStatementTags(String stmtName) {
        return observer.tags(procTags)
               .with(VoltTag.STATEMENT_NAME, stmtName)
               .create();
    }
}
