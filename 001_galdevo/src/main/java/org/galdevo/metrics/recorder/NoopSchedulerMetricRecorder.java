package org.galdevo.metrics.recorder;

/**
 * Scheduler recorder that ignores every task lifecycle event: initialization, the start of
 * running, completion with its execution and wait times, termination and destruction. It keeps no
 * state, so events may arrive in any order.
 */
public class NoopSchedulerMetricRecorder implements SchedulerMetricRecorder {

  @Override
  public void initialized(String name, Status status) {}

  @Override
  public void initializedRunning(String name, boolean isSystemTask, Enum<?> scope, int scopeId) {}

  @Override
  public void terminated(String name, Status status, String message) {}

  @Override
  public void completed(String name, long executionTime, long waitTime, ExecutionTarget target, ExecutionResult result) {}

  @Override
  public void destroyed(String taskName, Status status) {}
}
