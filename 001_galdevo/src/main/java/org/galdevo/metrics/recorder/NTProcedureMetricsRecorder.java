/*
 * Contract and factory for NT procedure metrics. When metrics are enabled, create builds a default
 * recorder and sets its family to SYSTEM or USER from isSystemProc. Otherwise it returns the
 * shared NOOP instance.
 */
package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;
import org.galdevo.ProcedureStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.StatementStats;

public interface NTProcedureMetricsRecorder {

  static NTProcedureMetricsRecorder create(
      SiteId siteId,
      String typeName,
      ProcedureStatsCollector.ProcType procType,
      boolean isSystemProc) {
    if (MetricsConfiguration.areMetricsEnabled()) {
      // Unlike the per-procedure factory, no name is rewritten through the family here, and
      // typeName is passed on unchanged.
      ProcFamily procFamily = isSystemProc ? ProcFamily.SYSTEM : ProcFamily.USER;
      return new DefaultNTProcedureMetricsRecorder(siteId, typeName, procType, procFamily);
    } else {
      return NOOP;
    }
  }

  NTProcedureMetricsRecorder NOOP = new NoopNTProcedureMetricsRecorder();

  void recordMetrics(
      boolean aborted,
      boolean failed,
      StatementStats.SingleCallStatsToken perCallStats);

  void recordSubprocedureInvoked(String procedureName);

  void recordFailure();

  void recordAborted();

  void recordTimeout();

  void recordBadInput();

  void forgetTagsFor();
}
