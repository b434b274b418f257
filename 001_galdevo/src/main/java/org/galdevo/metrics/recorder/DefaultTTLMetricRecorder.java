/*
 * Records per-table TTL deletion metrics through one thread-safe observer, caching one tag set per
 * table name in a concurrent map that fills lazily on a table's first success or failure report.
 * cancel drops one table's tags and expires them in the observer. destroy expires every cached tag
 * set, empties the map and then disposes the observer, leaving the recorder with no tags.
 */
package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultTTLMetricRecorder implements TTLMetricRecorder {

  private final Map<String, Tags> table2Tags = new ConcurrentHashMap<>();
  private final Observer observer = ObserverCreator.get().threadSafe();

  @Override
  public void cancel(String tableName) {
    // Removing before expiring means a table that never reported gets null here, so nothing is
    // expired for it.
    Tags tags = table2Tags.remove(tableName);
    if (tags != null) {
      observer.expireTags(tags);
    }
  }

  @Override
  public void destroy() {
    for (Tags tags : table2Tags.values()) {
      observer.expireTags(tags);
    }
    table2Tags.clear();
    observer.dispose();
  }

  @Override
  public void deleteSucceed(
      String tableName, long rowsDeleted, long rowsLeft, long deleteTimestamp) {
    // computeIfAbsent builds the tags once per table, so later reports for the same table reuse
    // that Tags instance, even when calls are concurrent.
    Tags tagger = table2Tags.computeIfAbsent(tableName, this::createTags);
    observer.increment(VoltMetric.TTL_ROWS_DELETED, rowsDeleted, tagger);
    observer.record(VoltMetric.TTL_ROWS_REMAINING, rowsLeft, tagger);
    observer.record(VoltMetric.TTL_LAST_EXECUTION_TIMESTAMP, deleteTimestamp, tagger);
  }

  private Tags createTags(String tableName) {
    return observer.tags().with(VoltTag.TABLE_NAME, tableName).create();
  }

  @Override
  public void failed(String tableName) {
    Tags tagger = table2Tags.computeIfAbsent(tableName, this::createTags);
    observer.increment(VoltMetric.TTL_FAILED, tagger);
  }

  @VisibleForTesting
  Map<String, Tags> getTags() {
    return table2Tags;
  }
}
