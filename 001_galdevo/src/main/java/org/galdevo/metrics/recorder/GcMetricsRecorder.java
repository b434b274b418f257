/*
 * Publishes garbage-collector time and collection count as gauges, with one tag set per collector
 * bean keyed by the bean's name. Nothing is registered until init is called, and init registers
 * nothing when metrics are disabled.
 */
package org.galdevo.metrics.recorder;

import java.lang.management.GarbageCollectorMXBean;
import java.util.List;

import org.galdevo.MetricsConfiguration;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class GcMetricsRecorder {
  private final Observer observer = ObserverCreator.get().threadSafe();
  private final List<GarbageCollectorMXBean> beans;

  public GcMetricsRecorder(List<GarbageCollectorMXBean> beans) {
    this.beans = beans;
  }

  public void init() {
    if (MetricsConfiguration.areMetricsEnabled()) {
      beans.forEach(
          bean -> {
            Tags tags = observer.tags().with(VoltTag.GC_TYPE, bean.getName()).create();

            // The gauges call the bean at sample time through method references, so the values
            // stay current without further calls.
            observer.register(VoltMetric.GC_TIME, bean::getCollectionTime, tags);
            observer.register(VoltMetric.GC_COUNT, bean::getCollectionCount, tags);
          });
    }
  }
}
