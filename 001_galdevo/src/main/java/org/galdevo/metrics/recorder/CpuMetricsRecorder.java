package org.galdevo.metrics.recorder;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;

/**
 * Recorder class which captures the CPU metrics, ex: CPU usage.
 *
 */
public class CpuMetricsRecorder {

    /**
     * Read on every gauge sample, so it is looked up once in the constructor.
     */
    OperatingSystemMXBean osBean;

    /**
     * The thread-safe observer lets the gauge be sampled from a thread other than the one that
     * registered it.
     */
    Observer observer = ObserverCreator.get().threadSafe();

    Tags tags;

    public CpuMetricsRecorder() {
        this.osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // CPU load is process-wide, so it carries no site, partition or table tags.
        this.tags = observer.tags().emptyTag();
    }

    /**
     * Register different CPU usage gauges.
     */
    public void init() {
        // register CPU gauges which returns CPU usage in percentage.
        observer.register(
                VoltMetric.CPU_LOAD,
                () -> Math.round(osBean.getProcessCpuLoad() * 100.0),
                tags);
    }
}
