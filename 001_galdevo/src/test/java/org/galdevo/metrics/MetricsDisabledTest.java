/*
 * Starts the metrics system from a deployment whose metrics element is disabled. Reading the
 * metric tables must then answer status -2 with a single message row instead of metric values. The
 * finally block stops the metrics starter and the task manager even when an assertion fails.
 */
package org.galdevo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.galdevo.MetricsStarter;
import org.galdevo.RealGaldeVo;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.MetricsType;
import org.galdevo.metrics.v1.MetricsSystem;
import org.galdevo.metrics.v1.api.MetricExporter;
import org.galdevo.task.TaskManager;
import org.junit.jupiter.api.Test;

class MetricsDisabledTest {

    @Test
    void tablesAnswerDisabledWhenDeploymentTurnsMetricsOff() {
        MetricsType metrics = new MetricsType();
        metrics.setEnabled(false);
        DeploymentType deployment = new DeploymentType();
        deployment.setMetrics(metrics);
        TaskManager taskManager = new TaskManager(0);
        try {
            // Even with metrics disabled, start returns a system whose exporter answers reads.
            MetricsSystem system = MetricsStarter.start(new RealGaldeVo(0), deployment, "127.0.0.1", 0, taskManager);
            MetricExporter.ExporterResponse response = system.getMetricExporter().read();
            assertEquals(-2, response.getStatus());
            response.getResults()[0].advanceRow();
            assertEquals("Metrics are currently disabled.", response.getResults()[0].getString("MESSAGE"));
            // The row position is rewound so the table can be read again from its first row.
            response.getResults()[0].resetRowPosition();
        } finally {
            MetricsStarter.shutdown();
            taskManager.shutdown();
        }
    }
}
