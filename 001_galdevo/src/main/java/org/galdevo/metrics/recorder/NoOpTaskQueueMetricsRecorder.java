package org.galdevo.metrics.recorder;

import org.galdevo.metrics.v1.api.Observer;

/**
 * Task queue recorder that ignores offers, polls and the poll observer, so no priority index is
 * checked and no counter is kept.
 */
public class NoOpTaskQueueMetricsRecorder implements TaskQueueMetricsRecorder {

  @Override
  public void setPollObserver(Observer pollObserver) {}

  @Override
  public void offerUpdate(int priority) {}

  @Override
  public void pollUpdate(long currentTime, long queueOfferTime, int priority) {}
}
