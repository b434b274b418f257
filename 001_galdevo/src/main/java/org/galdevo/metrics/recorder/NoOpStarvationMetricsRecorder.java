package org.galdevo.metrics.recorder;

import org.galdevo.metrics.v1.api.Observer;

/**
 * Starvation recorder that ignores its observer and both the start and end of starvation periods.
 */
public class NoOpStarvationMetricsRecorder implements StarvationMetricsRecorder {

  @Override
  public void setObserver(Observer observer) {}

  @Override
  public void beginStarvation() {}

  @Override
  public void endStarvation() {}
}
