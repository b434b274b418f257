package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.Observer;

/**
 * Collects metrics for the starvation of a partition.
 * <p>
 * Metrics:
 * <ul>
 *     <li>Time (ns) between the begin and the end of a starvation</li>
 * </ul>
 *
 */
public interface StarvationMetricsRecorder {
    /**
     * A NoOp implementation
     */
    StarvationMetricsRecorder NOOP = new NoOpStarvationMetricsRecorder();

    /**
     * Creates a recorder for the Starvation subsystem.
     *
     * @return recorder
     */
    static StarvationMetricsRecorder forSite(SiteId siteId) {
        // Starvation is timed with System::nanoTime. Durations are therefore in nanoseconds and
        // only meaningful as differences within one JVM.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultStarvationMetricsRecorder(siteId, System::nanoTime);
        } else {
            // While metrics are disabled, every site shares this one instance.
            return NOOP;
        }
    }

    /**
     * Notify the observer to use while recording the metrics of the starvation of the partition
     *
     * @param observer the observer that is being reported to
     */
    void setObserver(Observer observer);

    /**
     * Notify the start of starvation
     */
    void beginStarvation();

    /**
     * Notify the end of starvation
     */
    void endStarvation();

}
