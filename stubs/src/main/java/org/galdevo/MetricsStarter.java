/* Stands in for the server core: the host's start of the metrics system, run in the components step after the licence check. */
package org.galdevo;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.util.function.Supplier;

import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.MetricsType;
import org.galdevo.iv2.stats.ProcessMemoryRecorder;
import org.galdevo.metrics.recorder.DRRoleMetricRecorder;
import org.galdevo.metrics.recorder.GcMetricsRecorder;
import org.galdevo.metrics.v1.MetricSystemConfiguration;
import org.galdevo.metrics.v1.MetricsSystem;
import org.galdevo.task.TaskManager;
import org.voltcore.logging.VoltLogger;

public class MetricsStarter {
    private static final VoltLogger hostLog = new VoltLogger("HOST");

    private static volatile MetricsSystem s_metricsSystem;
    /** The task manager this start made, when the host has none; ended with the system. */
    private static volatile TaskManager s_ownTaskManager;

    /**
     * Starts the metrics system in the order its code expects: the process-wide switch first (the
     * observers read it on every call), then the system and its collector, the task manager that
     * ticks it, the HTTP endpoint, and last the collectors registered with it.
     *
     * @param metricsInterface the interface the endpoint binds, blank for all
     * @param metricsPort the endpoint's port
     * @return the running system, or null when the deployment leaves metrics off
     */
    public static MetricsSystem start(GaldeVoInterface host, DeploymentType deployment,
            String metricsInterface, int metricsPort, TaskManager taskManager) {
        MetricsType metrics = deployment.getMetrics();
        boolean enabled = metrics != null && metrics.isEnabled();
        MetricsConfiguration.setMetricsEnabled(enabled);

        MetricSystemConfiguration configuration = MetricSystemConfiguration.fromDeployment(deployment);
        MetricsSystem metricsSystem = new MetricsSystem(Clock.systemUTC());
        Supplier<String> hostName = MetricsStarter::hostName;
        metricsSystem.initialize(host::getMyHostId, hostName, host, configuration);
        metricsSystem.setTaskManager(taskManager);
        if (!enabled) {
            hostLog.info("Metrics are disabled");
            s_metricsSystem = metricsSystem;
            return metricsSystem;
        }
        metricsSystem.start(true, () -> null, metricsInterface, metricsPort);
        metricsSystem.registerMetricsCollector(host.getCatalogContext());

        new ProcessMemoryRecorder().init();
        new GcMetricsRecorder(ManagementFactory.getGarbageCollectorMXBeans()).init();
        DRRoleMetricRecorder.create(host);
        s_metricsSystem = metricsSystem;
        hostLog.info("Metrics started on port " + metricsPort);
        return metricsSystem;
    }

    /**
     * The host's components step: the deployment of the loaded catalog (none loaded means no
     * metrics element, so metrics stay off) with the endpoint's port, the interface from the
     * host's configuration, and the host's task manager.
     */
    public static MetricsSystem start(GaldeVoInterface host, GaldeVo.Configuration config) {
        CatalogContext context = host.getCatalogContext();
        DeploymentType deployment = context != null && context.getDeployment() != null
                ? context.getDeployment() : new DeploymentType();
        TaskManager taskManager = host.getTaskManager();
        if (taskManager == null) {
            taskManager = s_ownTaskManager = new TaskManager(host.getMyHostId());
        }
        int port = deployment.getMetrics() == null ? 0 : deployment.getMetrics().getPort();
        return start(host, deployment, config.m_metricsInterface, port, taskManager);
    }

    /** The running metrics system, or null before the start. */
    public static MetricsSystem getMetricsSystem() {
        return s_metricsSystem;
    }

    public static void shutdown() {
        MetricsSystem metricsSystem = s_metricsSystem;
        s_metricsSystem = null;
        if (metricsSystem != null) {
            metricsSystem.shutdown();
        }
        TaskManager taskManager = s_ownTaskManager;
        s_ownTaskManager = null;
        if (taskManager != null) {
            taskManager.shutdown();
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
