package org.galdevo.metrics.recorder;

import java.util.function.Function;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;

/**
 * Initiator recorder whose methods all do nothing. InitiatorMetricsRecorder.get returns its shared
 * NOOP instance when metrics are disabled, and setObserver ignores the observer passed in.
 */
public class NoOpInitiatorMetricsRecorder implements InitiatorMetricsRecorder {
  @Override
  public void recordInvocation(
      long connectionId,
      String procedureName,
      long invocationTimeNanos,
      byte status,
      Function<Long, Tags> parentTagsFn) {}

  @Override
  public void onDroppedConnection(long connectionId) {}

  @Override
  public void setObserver(Observer observer) {}
}
