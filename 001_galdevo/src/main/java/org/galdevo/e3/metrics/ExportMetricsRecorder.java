package org.galdevo.e3.metrics;

import java.io.Closeable;

import org.galdevo.MetricsConfiguration;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportDataSourceReader;
import org.galdevo.metrics.v1.api.DirectObserver;

public interface ExportMetricsRecorder extends Closeable {

    /**
     * One shared instance serves every caller when metrics are disabled.
     */
    ExportMetricsRecorder NOOP = new NoOpExportMetricsRecorder();

    static ExportMetricsRecorder create(String targetName, E3ExportDataSourceReader reader, E3ExportDataSource dataSource) {
        // Checked only at creation, so a recorder made while metrics were off stays a no-op.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultExportMetricsRecorder(targetName, reader, dataSource);
        } else {
            return NOOP;
        }
    }

    /**
     * Records ack latency, given in milliseconds.
     */
    void onAckReceived(long elapsedMilliseconds);

    /**
     * Records the exporting role of this host.
     * @param directObserver observer the metadata is recorded to
     * @param exportingRole text describing the export role
     */
    void recordExportingRoleMetadata(DirectObserver directObserver, String exportingRole);
}
