/*
 * externalNetworkCollector returns a default network recorder when metrics are enabled and the
 * shared no-op collector otherwise.
 */
package org.galdevo.metrics.recorder;

import org.voltcore.network.metrics.NetworkMetricsCollector;
import org.voltcore.network.metrics.NetworkMetricsCollectorNoop;
import org.galdevo.MetricsConfiguration;

public interface NetworkMetricRecorder extends NetworkMetricsCollector {
  NetworkMetricsCollector NOOP = new NetworkMetricsCollectorNoop();

  static NetworkMetricsCollector externalNetworkCollector() {
    if (MetricsConfiguration.areMetricsEnabled()) {
      // Metrics are enabled on this path, so InitiatorMetricsRecorder.get() returns a new default
      // recorder, not NOOP.
      return new DefaultNetworkMetricsRecorder(InitiatorMetricsRecorder.get());
    }
    return NOOP;
  }
}
