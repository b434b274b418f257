/*
 * Chooses the initiator recorder: get builds a new default recorder when metrics are enabled,
 * otherwise it returns the shared NOOP instance, which ignores every call.
 */
package org.galdevo.metrics.recorder;

import java.util.function.Function;

import org.galdevo.MetricsConfiguration;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;

public interface InitiatorMetricsRecorder {
  /**
   * Each call made with metrics enabled creates a separate instance, so a caller that needs one
   * shared recorder must keep the result.
   */
  static InitiatorMetricsRecorder get() {
    if (MetricsConfiguration.areMetricsEnabled()) {
      return new DefaultInitiatorMetricsRecorder();
    } else {
      return NOOP;
    }
  }

  InitiatorMetricsRecorder NOOP = new NoOpInitiatorMetricsRecorder();

  void recordInvocation(
      long connectionId,
      String procedureName,
      long invocationTimeNanos,
      byte status,
      Function<Long, Tags> parentTagsFn);

  void onDroppedConnection(long connectionId);

  void setObserver(Observer observer);
}
