package org.galdevo.metrics.recorder;

import java.util.concurrent.BlockingQueue;

import org.galdevo.MetricsConfiguration;
import org.galdevo.SiteId;
import org.galdevo.iv2.SiteTasker;
import org.galdevo.metrics.v1.api.Observer;

/**
 * Collects metrics for a site's task queue.
 * <p>
 * Metrics:
 * <ul>
 *     <li>Queue pressure - Number of items in the queue at any given time point</li>
 *     <li>Task waiting time - How long a task waits in the queue, before being polled</li>
 * </ul>
 *
 */
public interface TaskQueueMetricsRecorder {
    /**
     * A NoOp implementation
     */
    TaskQueueMetricsRecorder NOOP = new NoOpTaskQueueMetricsRecorder();

    /**
     * Creates a recorder for the TaskQueue subsystem.
     *
     * @return recorder
     */
    static TaskQueueMetricsRecorder forSite(SiteId siteId, boolean arePrioritiesEnabled, BlockingQueue<SiteTasker> queue) {
        // The live queue and the priority flag go to the recorder. The disabled branch ignores
        // both.
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultTaskQueueMetricsRecorder(siteId, arePrioritiesEnabled, queue);
        } else {
            // Every site shares this instance while metrics are disabled. Offer and poll updates
            // then cost only an empty call.
            return NOOP;
        }
    }

    /**
     * Notify the observer to use while recording the metrics of the Task Queue
     *
     * @param pollObserver the observer that is being reported to
     */
    void setPollObserver(Observer pollObserver);

    /**
     * Notify an update on the offer operation to the queue
     *
     * @param queueSize the size of the queue after the offer update
     */
    void offerUpdate(int queueSize);

    /**
     * Notify an update on the poll operation of the queue
     *
     * @param startTime the time the poll operation was invoked
     * @param endTime the time the poll operation was completed
     * @param queueSize the size of the queue after the poll update
     */
    void pollUpdate(long startTime, long endTime, int queueSize);

}
