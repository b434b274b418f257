package org.galdevo.metrics.recorder;

import org.galdevo.metrics.v1.api.Observer;

/**
 * Snapshot recorder that registers nothing with the observer, so destroy has nothing to dispose.
 */
public class NoopSnapshotMetricRecorder implements SnapshotMetricRecorder {
  @Override
  public void setObserver(Observer observer) {}

  @Override
  public void destroy() {}
}
