/*
 * Chooses how DR roles are recorded: a real recorder when metrics are enabled, otherwise the
 * shared no-op instance.
 */
package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;
import org.galdevo.GaldeVoInterface;
import org.galdevo.metrics.v1.api.ObserverCreator;

/**
 * An interface for creating/updating role metrics
 */
public interface DRRoleMetricRecorder {
    DRRoleMetricRecorder NOOP = new NoOpDRRoleMetricRecorder();

    static DRRoleMetricRecorder create(GaldeVoInterface vdb) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDRRoleMetricRecorder(ObserverCreator.get().threadSafe(), vdb);
        }

        // Every disabled call returns this same NOOP object instead of building a new one.
        return NOOP;
    }
}
