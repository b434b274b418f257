package org.galdevo.metrics.recorder;

import org.galdevo.StatementStats;

/**
 * NT procedure recorder whose methods all do nothing. NTProcedureMetricsRecorder.create returns
 * its shared NOOP instance when metrics are disabled, so subprocedure, failure, abort, timeout and
 * bad-input reports are all dropped.
 */
public class NoopNTProcedureMetricsRecorder implements NTProcedureMetricsRecorder {

  @Override
  public void recordMetrics(
      boolean aborted, boolean failed, StatementStats.SingleCallStatsToken perCallStats) {}

  @Override
  public void recordSubprocedureInvoked(String procedureName) {}

  @Override
  public void recordFailure() {}

  @Override
  public void recordAborted() {}

  @Override
  public void recordTimeout() {}

  @Override
  public void recordBadInput() {}

  @Override
  public void forgetTagsFor() {}
}
