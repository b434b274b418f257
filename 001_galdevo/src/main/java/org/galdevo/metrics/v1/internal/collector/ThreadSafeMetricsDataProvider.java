package org.galdevo.metrics.v1.internal.collector;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.Counter;
import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.TagId;

/**
 * <code>ThreadSafeMetricsDataProvider</code>
 *
 * <p>The purpose of this {@link MetricsDataProvider} is to provide a consistent view over the
 * underlying structures, this is achieved by returning a shallow copy of the <code>Maps</code> it
 * holds.
 */
public class ThreadSafeMetricsDataProvider<
        COUNTER_TYPE extends Counter, HISTOGRAM_TYPE extends Histogram>
    extends MetricsDataProvider<COUNTER_TYPE, HISTOGRAM_TYPE> {

  ThreadSafeMetricsDataProvider(
      Map<VoltMetric, Map<TagId, COUNTER_TYPE>> counters,
      Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> histograms,
      Map<VoltMetric, Map<TagId, Counter>> valueSuppliers) {

    super(counters, histograms, valueSuppliers);
  }

  /**
   * Copies two levels, the outer map and each inner map, into new HashMaps. Later puts and removes
   * on the source do not show in the copy. The counter and histogram objects are shared, though,
   * so their values can still change.
   */
  @Override
  protected <T> Map<VoltMetric, Map<TagId, T>> prepare(
      Map<VoltMetric, Map<TagId, T>> elements) {
    // The outer copy is sized to the source's entry count.
    Map<VoltMetric, Map<TagId, T>> currentSnapshot = new HashMap<>(elements.size());
    elements.forEach((metric, map) -> currentSnapshot.put(metric, new HashMap<>(map)));
    return currentSnapshot;
  }
}
