/*
 * Builds MetricEncoder instances that all share the one MetricProducer given at construction. Each
 * factory method wraps the caller's three maps in a new data provider and pairs it with that
 * producer. threadLocalEncoder uses the plain provider, whose getters return the maps themselves.
 * threadSafeEncoder uses ThreadSafeMetricsDataProvider, whose getters build a fresh copy of the
 * outer map and each inner map on every call. EncoderCreator declares a generic method so a method
 * reference can bind the counter and histogram type variables.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.Counter;
import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.TagId;

public class MetricsEncoderFactory {

  /**
   * Enables calling future parametrized methods and capture type variables, instead of using plain
   * wildcards.
   */
  @FunctionalInterface
  public interface EncoderCreator {
    <C extends Counter, H extends Histogram> MetricEncoder<C, H> capture(
        Map<VoltMetric, Map<TagId, C>> counters,
        Map<VoltMetric, Map<TagId, H>> histograms,
        Map<VoltMetric, Map<TagId, Counter>> functionalCounters);
  }

  /**
   * Shared by every encoder this factory creates.
   */
  private final MetricProducer producer;

  public MetricsEncoderFactory(MetricProducer producer) {
    this.producer = producer;
  }

  public MetricProducer getProducer() {
    return producer;
  }

  public <C extends Counter, H extends Histogram> MetricEncoder<C, H> threadLocalEncoder(
      Map<VoltMetric, Map<TagId, C>> counters,
      Map<VoltMetric, Map<TagId, H>> histograms,
      Map<VoltMetric, Map<TagId, Counter>> functionalCounters) {
    // The provider keeps the maps by reference, so the encoder reads entries as they are when it
    // reads them.
    MetricsDataProvider<C, H> dataProvider =
        new MetricsDataProvider<>(counters, histograms, functionalCounters);

    return new MetricEncoder<>(producer, dataProvider);
  }

  public <C extends Counter, H extends Histogram> MetricEncoder<C, H> threadSafeEncoder(
      Map<VoltMetric, Map<TagId, C>> counters,
      Map<VoltMetric, Map<TagId, H>> histograms,
      Map<VoltMetric, Map<TagId, Counter>> functionalCounters) {
    // Each getter call on this provider copies the outer map and every inner map; the counter and
    // histogram objects themselves are shared, not copied.
    MetricsDataProvider<C, H> dataProvider =
        new ThreadSafeMetricsDataProvider<>(counters, histograms, functionalCounters);

    return new MetricEncoder<>(producer, dataProvider);
  }
}
