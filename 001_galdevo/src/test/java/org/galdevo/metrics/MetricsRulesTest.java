/*
 * Checks that metric recorders put the right counts, sums and units into the exporter's tables,
 * and that scheduled tasks raise the heap estimate. One metrics system is built once and shared by
 * all tests in the class. Each test records through a recorder, advances the collector with
 * strictly increasing timestamps, then scans every exported table for its row. The collector and
 * epoch are static, so rows from earlier tests stay visible; the lookups filter on a site id,
 * table name or connection id that only one test uses.
 */
package org.galdevo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.Selector;
import java.time.Clock;
import java.util.Locale;

import org.galdevo.CatalogContext;
import org.galdevo.MetricsConfiguration;
import org.galdevo.RealGaldeVo;
import org.galdevo.SiteId;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Catalog;
import org.galdevo.metrics.recorder.CompactionMetricsRecorder;
import org.galdevo.metrics.recorder.DefaultStarvationMetricsRecorder;
import org.galdevo.metrics.recorder.NetworkMetricRecorder;
import org.galdevo.metrics.v1.MetricSystemConfiguration;
import org.galdevo.metrics.v1.MetricsSystem;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.PrometheusUnitRenderer;
import org.galdevo.task.TaskManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.voltcore.network.metrics.NetworkMetricsCollector;

/**
 * Recorders and the heap estimate against the rules of the metrics they feed; the collector is
 * ticked by hand (a fixed-size buffer has no ticker).
 */
class MetricsRulesTest {
    private static MetricsSystem s_metrics;
    /**
     * Pre-incremented before every tick, so each tick gets a timestamp exactly one above the last,
     * whatever the wall clock does.
     */
    private static long s_epoch = System.currentTimeMillis();

    @BeforeAll
    static void startMetrics() {
        // The flag is switched on before the system is built, and restored in stopMetrics because
        // it is static and would otherwise carry into other classes run in the same JVM.
        MetricsConfiguration.setMetricsEnabled(true);
        s_metrics = new MetricsSystem(Clock.systemUTC());
        // With a fixed-size buffer nothing ticks on its own, so snapshots move only when this
        // class calls tick.
        s_metrics.initialize(() -> 0, () -> "testhost", new RealGaldeVo(0),
                MetricSystemConfiguration.fixedSizeBuffer(1));
        s_metrics.setTaskManager(new TaskManager(0));
        s_metrics.registerMetricsCollector(null);
    }

    @AfterAll
    static void stopMetrics() {
        MetricsConfiguration.setMetricsEnabled(false);
    }

    /** A value recorded now is in the snapshot of the second tick from now. */
    private static void tickTwice() {
        s_metrics.getMetricCollector().tick(++s_epoch);
        s_metrics.getMetricCollector().tick(++s_epoch);
    }

    /** The histogram table row of the metric whose tag column has the value. */
    private static VoltTable histogramRow(VoltMetric metric, String tag, String value) {
        for (VoltTable table : s_metrics.getMetricExporter().read().getResults()) {
            table.resetRowPosition();
            while (table.advanceRow()) {
                // Histogram tables are told apart from value tables by having more than 8 columns
                // with TOTAL_COUNT at index 5. The column count is checked first so
                // getColumnName(5) is never asked of a narrower table. The table is returned still
                // positioned on the matching row, so the caller's getLong calls read that row.
                if (table.getColumnCount() > 8 && "TOTAL_COUNT".equals(table.getColumnName(5))
                        && metric.name().equals(table.getString("NAME"))
                        && value.equals(table.getString(tag))) {
                    return table;
                }
            }
        }
        // Reached when no row matches yet, for example if the value was recorded after the first
        // of the two ticks.
        throw new AssertionError("No " + metric + " row for " + tag + "=" + value);
    }

    @Test
    void starvationSliceAtTickIsMeasuredOnTheRecordersClock() {
        // A one-element array lets the lambda clock read a value the test moves later; the
        // recorder times with it, not with s_epoch.
        long[] nanos = {1_000_000_000L};
        DefaultStarvationMetricsRecorder recorder = new DefaultStarvationMetricsRecorder(new SiteId(5), () -> nanos[0]);
        recorder.setObserver(ObserverCreator.get().threadSafe());
        recorder.beginStarvation();
        // Starvation is never ended, so the slice counted at the tick is the open interval on the
        // recorder's clock: from 1_000_000_000 to 3_500_000_000 ns, giving one sample with a sum
        // of 2_500_000_000.
        nanos[0] += 2_500_000_000L;
        tickTwice();
        VoltTable row = histogramRow(VoltMetric.IDLE_TIME_PAUSES, "SITE_ID", "5");
        assertEquals(1, row.getLong("TOTAL_COUNT"));
        assertEquals(2_500_000_000L, row.getLong("SUM"));
    }

    @Test
    void compactionTimeInMillisecondsShowsInSeconds() {
        // The last argument, 5, is stored as 5_000_000 in SUM, and the renderer below turns that
        // into 0.005 seconds.
        CompactionMetricsRecorder.create(new SiteId(6), 6).recordMetrics("T", false, 0, 0.0, 5);
        tickTwice();
        VoltTable row = histogramRow(VoltMetric.COMPACTION_EXECUTION, "TABLE_NAME", "T");
        assertEquals(5_000_000L, row.getLong("SUM"));
        assertEquals(VoltMetric.COMPACTION_EXECUTION.getUnit().name(), row.getString("UNIT"));
        assertEquals("0.005", new PrometheusUnitRenderer().render(VoltMetric.COMPACTION_EXECUTION, row.getLong("SUM")).toString());
    }

    @Test
    void messagesWrittenOnAConnectionAddUp() throws Exception {
        NetworkMetricsCollector network = NetworkMetricRecorder.externalNetworkCollector();
        network.initialize(Selector.open());
        network.identifyMetric(9, "client9", false);
        // The two writes carry 3 and 4 messages, which must add up to 7 in a single VALUE row for
        // connection 9.
        network.recordMessageWritten(9, 300, 3, 0);
        network.recordMessageWritten(9, 400, 4, 0);
        s_metrics.getMetricCollector().tick(++s_epoch);
        network.handOffMetrics(); // the selector thread's hand-off, due once per tick
        s_metrics.getMetricCollector().tick(++s_epoch);
        long written = -1;
        for (VoltTable table : s_metrics.getMetricExporter().read().getResults()) {
            table.resetRowPosition();
            while (table.advanceRow()) {
                // Value tables have VALUE at index 5. Unlike histogramRow, this loop keeps the
                // last match, and written stays -1 if nothing matches, so the assert fails with 7
                // against -1.
                if (table.getColumnCount() > 5 && "VALUE".equals(table.getColumnName(5))
                        && VoltMetric.IO_MESSAGE_WRITTEN.name().equals(table.getString("NAME"))
                        && "9".equals(table.getString("CONNECTION_ID"))) {
                    written = table.getLong("VALUE");
                }
            }
        }
        assertEquals(7, written);
    }

    @Test
    void secondsKeepADecimalPointInAnyLocale() {
        Locale locale = Locale.getDefault();
        try {
            // The German locale uses a comma as its decimal separator, so this shows whether
            // rendering depends on the default locale. 1_500_000 ns must render as 0.0015.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("0.0015", new PrometheusUnitRenderer().render(VoltMetric.PROCEDURE_INVOKED_TIME, 1_500_000).toString());
        } finally {
            // Restored in finally so that a failed assert does not leave the JVM default changed
            // for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    void scheduledTasksRaiseTheHeapEstimate() {
        Catalog catalog = MetricsEndpointTest.catalog();
        long withoutTasks = MetricsSystem.computeMinimumHeapRequirement(new CatalogContext(catalog, null, null, 0, 0L));
        StringBuilder tasks = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            // The script has 2000 lines, each adding one task (task0 to task1999) under the
            // database. The same catalog object is then changed in place, so the second estimate
            // differs from the first only by these tasks.
            tasks.append("add /clusters[cluster]/databases[database] tasks task").append(i).append('\n');
        }
        catalog.execute(tasks.toString());
        long withTasks = MetricsSystem.computeMinimumHeapRequirement(new CatalogContext(catalog, null, null, 0, 0L));
        assertTrue(withTasks > withoutTasks, withTasks + " <= " + withoutTasks);
    }
}
