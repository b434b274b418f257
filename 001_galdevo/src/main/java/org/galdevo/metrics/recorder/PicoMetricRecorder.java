package org.galdevo.metrics.recorder;

import java.nio.channels.Selector;

import org.voltcore.network.metrics.TLSNetworkMetricsCollector;
import org.galdevo.MetricsConfiguration;

/**
 * Contract for per-connection network metrics on a selector, extending the TLS collector.
 * forSelector builds a default recorder for the selector and host name when metrics are enabled,
 * and otherwise returns the shared NOOP instance.
 */
public interface PicoMetricRecorder extends TLSNetworkMetricsCollector {
  static PicoMetricRecorder forSelector(Selector selector, String hostName) {
    if (MetricsConfiguration.areMetricsEnabled()) {
      return new DefaultPicoMetricRecorder(selector, hostName);
    } else {
      return NOOP;
    }
  }

  PicoMetricRecorder NOOP = new NoOpPicoMetricRecorder();

  void init(long connectionId);

  void handOffMetrics();

  void recordBytesRead(int bytesRead);

  void recordMessageHandled(int dataAvailable);

  void recordMessageHandled(int bytesRead, int messagesRead, int dataAvailable);

  void recordBadMessageError();

  void recordWriteMessage(int bytesWritten, long messagesWritten);

  void destroy();
}
