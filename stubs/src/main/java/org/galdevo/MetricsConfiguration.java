/* Stands in for the server core: the process-wide switch of the metrics system, set by the host from the deployment before the metrics system is created. */
package org.galdevo;

public class MetricsConfiguration {
    private static volatile boolean s_metricsEnabled = false;

    public static boolean areMetricsEnabled() {
        return s_metricsEnabled;
    }

    public static void setMetricsEnabled(boolean enabled) {
        s_metricsEnabled = enabled;
    }
}
