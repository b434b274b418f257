/*
 * Holds three two-level maps from metric to tag id to a counter, histogram or value-supplier
 * counter, and hands them out through getters. The maps are stored by reference and are never
 * copied here. Each getter passes its map through prepare, which in this class returns the
 * argument unchanged, so callers get the live maps. ThreadSafeMetricsDataProvider overrides
 * prepare to return copies instead.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.Counter;
import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.TagId;

public class MetricsDataProvider<COUNTER_TYPE extends Counter, HISTOGRAM_TYPE extends Histogram> {

  private final Map<VoltMetric, Map<TagId, COUNTER_TYPE>> counters;
  private final Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> histograms;
  /**
   * The value-supplier counters are typed as plain Counter rather than COUNTER_TYPE, so they stay
   * the same type whatever the counter type parameter is.
   */
  private final Map<VoltMetric, Map<TagId, Counter>> valueSuppliers;

  /**
   * Package-private; the three maps are kept as given, so later changes made by their owner show
   * through every getter.
   */
  MetricsDataProvider(
      Map<VoltMetric, Map<TagId, COUNTER_TYPE>> counters,
      Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> histograms,
      Map<VoltMetric, Map<TagId, Counter>> valueSuppliers) {

    this.counters = counters;
    this.histograms = histograms;
    this.valueSuppliers = valueSuppliers;
  }

  @SuppressWarnings("unchecked")
  public static <COUNTER_TYPE extends Counter, HISTOGRAM_TYPE extends Histogram>
      MetricsDataProvider<COUNTER_TYPE, HISTOGRAM_TYPE> throwing() {
    return null;
  }

  @SuppressWarnings("unchecked")
  protected <T> Map<VoltMetric, Map<TagId, T>> prepare(Map<VoltMetric, Map<TagId, T>> elements) {
    // Identity here, which lets a subclass change what every getter returns by overriding this one
    // method.
    return elements;
  }

  public Map<VoltMetric, Map<TagId, COUNTER_TYPE>> getCounters() {
    return prepare(counters);
  }

  public Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> getHistograms() {
    return prepare(histograms);
  }

  public Map<VoltMetric, Map<TagId, Counter>> getValueSuppliers() {
    return prepare(valueSuppliers);
  }
}
