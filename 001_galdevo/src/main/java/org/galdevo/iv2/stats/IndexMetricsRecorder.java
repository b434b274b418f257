/*
 * Contract for per-site index metrics. create returns the recording implementation when
 * MetricsConfiguration reports metrics enabled and a no-op otherwise, so callers never check the
 * setting themselves.
 */
package org.galdevo.iv2.stats;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.VoltTable;
import org.galdevo.metrics.v1.api.Observer;

public interface IndexMetricsRecorder {
    void setObserver(Observer observer);

    void recordIndexStats(VoltTable statsTable);

    void onCatalogUpdate();

    static IndexMetricsRecorder create(SiteId siteId, int partitionId) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultIndexMetricsRecorder(siteId, partitionId);
        } else {
            return noOp();
        }
    }

    static IndexMetricsRecorder noOp() {
        return new NoOpIndexMetricsRecorder();
    }
}
