/*
 * Contract and factory for per-procedure metrics. When metrics are enabled, create marks the
 * procedure as SYSTEM or USER, rewrites its name through that family and builds a default recorder
 * on the given site-local observer. Otherwise it returns a new no-op recorder.
 */
package org.galdevo.metrics.recorder;

import java.util.List;

import org.galdevo.MetricsConfiguration;
import org.galdevo.ProcedureStatsCollector;
import org.galdevo.SiteId;
import org.galdevo.StatementStats;
import org.galdevo.metrics.v1.api.Observer;

public interface PerProcedureMetricsRecorder {
  void recordMetrics(
      boolean aborted, boolean failed, StatementStats.SingleCallStatsToken perCallStats);

  void deregisterTags();

  static PerProcedureMetricsRecorder create(
      Observer siteLocalObserver,
      SiteId siteId,
      int partitionId,
      boolean isSystemProc,
      String procName,
      ProcedureStatsCollector.ProcType procType,
      List<String> stmtNames) {
    if (MetricsConfiguration.areMetricsEnabled()) {
      ProcFamily procFamily = isSystemProc ? ProcFamily.SYSTEM : ProcFamily.USER;
      // Example: a system procedure named Pause becomes @Pause, while user procedure names and a
      // null name pass through unchanged.
      procName = procFamily.getProcName(procName);
      return new DefaultPerProcedureMetricsRecorder(
          siteLocalObserver, siteId, partitionId, procFamily, procName, procType, stmtNames);
    } else {
      return new NoOpPerProcedureMetricsRecorder();
    }
  }
}
