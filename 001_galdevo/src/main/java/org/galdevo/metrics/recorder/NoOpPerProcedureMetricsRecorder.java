package org.galdevo.metrics.recorder;

import org.galdevo.StatementStats;

/**
 * Per-procedure recorder that ignores every call. PerProcedureMetricsRecorder.create builds a new
 * one each time metrics are disabled.
 */
public class NoOpPerProcedureMetricsRecorder implements PerProcedureMetricsRecorder {

  @Override
  public void recordMetrics(
      boolean aborted, boolean failed, StatementStats.SingleCallStatsToken perCallStats) {}

  @Override
  public void deregisterTags() {}
}
