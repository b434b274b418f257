/*
 * Picks a snapshot metrics recorder at creation time: when metrics are enabled, forSite builds a
 * per-site recorder fed by a supplier of snapshot performance entries, and forSnapshot builds a
 * default recorder with a thread-safe observer and the snapshot history lookup. When metrics are
 * disabled, both factories return the shared no-op instance. The interface itself exposes only
 * setObserver and destroy.
 */
package org.galdevo.metrics.recorder;

import java.util.Set;
import java.util.function.Supplier;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.SnapshotTypeChecker;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.sysprocs.SnapshotPerfRegistry;
import org.galdevo.sysprocs.SnapshotRegistry;

public interface SnapshotMetricRecorder {

    SnapshotMetricRecorder NOOP = new NoopSnapshotMetricRecorder();

    static SnapshotMetricRecorder forSite(SiteId siteId,
                                           Supplier<Set<SnapshotPerfRegistry.Snapshot>> snapshotSupplier) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new PerSiteSnapshotMetricRecorder(siteId, snapshotSupplier);
        } else {
            return noOp();
        }
    }

    static SnapshotMetricRecorder forSnapshot(SnapshotTypeChecker snapshotTypeChecker) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            Observer observer = ObserverCreator.get().threadSafe();
            return new DefaultSnapshotMetricRecorder(observer, snapshotTypeChecker, SnapshotRegistry::getSnapshotHistory);
        } else {
            return noOp();
        }
    }

    /**
     * Both factories fall back to this method, so disabled metrics always yield the single NOOP
     * instance rather than a new object per call.
     */
    static SnapshotMetricRecorder noOp() {
        return NOOP;
    }

    void setObserver(Observer observer);

    void destroy();
}
