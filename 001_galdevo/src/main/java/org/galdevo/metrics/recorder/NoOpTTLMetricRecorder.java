package org.galdevo.metrics.recorder;

/**
 * TTL recorder that drops every success, failure, cancel and destroy call, and keeps no per-table
 * tags.
 */
public class NoOpTTLMetricRecorder implements TTLMetricRecorder {

  @Override
  public void destroy() {}

  @Override
  public void failed(String tableName) {}

  @Override
  public void deleteSucceed(
      String tableName, long rowsDeleted, long rowsLeft, long deleteTimestamp) {}

  @Override
  public void cancel(String tableName) {}
}
