/*
 * On each metrics handoff, publishes one snapshot summary metadata record per table of every
 * snapshot the supplier returns, tagged with this site's id. setObserver builds the site tags,
 * registers the handoff callback and keeps the returned Disposable. destroy disposes that
 * Disposable, so it needs setObserver to have run first.
 */
package org.galdevo.metrics.recorder;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.sysprocs.SnapshotPerfRegistry;

public class PerSiteSnapshotMetricRecorder implements SnapshotMetricRecorder {

  private final SiteId siteId;
  private final Supplier<Set<SnapshotPerfRegistry.Snapshot>> supplier;
  /**
   * Null until setObserver runs, and holds the registration of the handoff callback.
   */
  private Disposable disposable;

  public PerSiteSnapshotMetricRecorder(SiteId siteId,
      Supplier<Set<SnapshotPerfRegistry.Snapshot>> supplier) {
    this.siteId = siteId;
    this.supplier = supplier;
  }

  @Override
  public void setObserver(Observer observer) {

    Tags tagger = observer.tags()
        .with(VoltTag.SITE_ID, siteId.intValue()).create();

    disposable = observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
      // The supplier is read again on every handoff, so each tick reflects the current snapshot
      // set, and an empty set emits nothing.
      Set<SnapshotPerfRegistry.Snapshot> history = supplier.get();

      for (SnapshotPerfRegistry.Snapshot snapshot : history) {

        Collection<SnapshotPerfRegistry.Snapshot.Table> tables = snapshot.getTables();

          for (SnapshotPerfRegistry.Snapshot.Table table : tables) {
            // Each record repeats the snapshot's nonce and its iteration count, collection time
            // and write time beside the table name, with the numeric fields turned into strings by
            // Long.toString. Example: a snapshot with 3 tables yields 3 records per handoff.
            directObserver
                .recordMetadata(VoltMetric.SNAPSHOT_SITE_SUMMARY, tagger,
                    Pair.of(VoltTag.SNAPSHOT_NONCE, snapshot.getNonce()),
                    Pair.of(VoltTag.TABLE_NAME, table.getName()),
                    Pair.of(VoltTag.SNAPSHOT_COLLECTION_ITERATIONS, Long.toString(snapshot.streamMoreCount)),
                    Pair.of(VoltTag.SNAPSHOT_COLLECTION_TIME, Long.toString(snapshot.duration)),
                    Pair.of(VoltTag.SNAPSHOT_WRITE_TIME, Long.toString(snapshot.durationWrite))
                );
          }
        }
    });
  }

  @Override
  public void destroy() {
    disposable.dispose();
  }
}
