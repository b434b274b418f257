/*
 * Used when metrics are disabled: every method ignores its arguments and does nothing, so callers
 * need no enabled or null checks.
 */
package org.galdevo.e3.metrics;

import org.galdevo.metrics.v1.api.DirectObserver;

/**
 * Default no-op metrics recorder for the export system
 */
public class NoOpExportMetricsRecorder implements ExportMetricsRecorder {

    @Override
    public void close() {

    }

    @Override
    public void onAckReceived(long elapsedMilliseconds) {

    }

    @Override
    public void recordExportingRoleMetadata(DirectObserver directObserver, String exportingRole) {

    }
}
