/*
 * Compaction recorder that accepts compaction reports and catalog updates and does nothing with
 * either.
 */
package org.galdevo.metrics.recorder;

import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;

public class NoOpCompactionMetricsRecorder implements CompactionMetricsRecorder {

  @Override
  public void recordMetrics(
      String tableName,
      boolean isReplicated,
      long relocatedCount,
      double percentFragmented,
      long executionTime) {}

  @Override
  public void onCatalogUpdate(CatalogMap<Table> tables) {}
}
