package org.galdevo.metrics.recorder;

import java.util.Collection;
import java.util.function.Supplier;

import org.galdevo.MetricsConfiguration;
import org.galdevo.elastic.BalancePartitionsStatistics;

/**
 * createIfMetricEnabled builds a default rebalance recorder from the stats-point supplier, but
 * only when metrics are enabled.
 */
public interface RebalanceMetricRecorder {
  static void createIfMetricEnabled(
      Supplier<Collection<BalancePartitionsStatistics.StatsPoint>> statsPointSupplier) {
    if (MetricsConfiguration.areMetricsEnabled()) {
      // The new instance is not kept, so nothing here can reach or dispose of it later.
      new DefaultRebalanceMetricRecorder(statsPointSupplier);
    }
  }
}
