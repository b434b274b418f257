/*
 * Answers every read with a disabled response whose table holds one MESSAGE row; the table is
 * built once in the static block and the same array is returned each time.
 */
package org.galdevo.metrics.v1.internal;

import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.metrics.v1.api.MetricExporter;

public class NoOpMetricExporter implements MetricExporter {

    private static final VoltTable[] results = new VoltTable[] {
            new VoltTable(new VoltTable.ColumnInfo("MESSAGE", VoltType.STRING))
    };
    static {
        results[0].addRow("Metrics are currently disabled.");
    }
    @Override
    public MetricExporter.ExporterResponse read() {
        return MetricExporter.ExporterResponse.disabled(results);
    }
}
