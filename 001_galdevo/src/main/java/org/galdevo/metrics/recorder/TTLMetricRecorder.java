package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;

/**
 * Records metrics for the TTL (time to live) maintenance activities.
 *
 */
public interface TTLMetricRecorder {

    /**
     * A NoOp implementation
     */
    TTLMetricRecorder NOOP = new NoOpTTLMetricRecorder();

    /**
     * Creates a recorder for the TTL subsystem.
     *
     * @return recorder
     */
    static TTLMetricRecorder create() {
        // The test is the reverse of the one in the sibling factories, but the outcome matches:
        // NOOP while metrics are disabled.
        if (!MetricsConfiguration.areMetricsEnabled()) {
            return NOOP;
        } else {
            // No site or observer is passed in, so this recorder is not bound to a site.
            return new DefaultTTLMetricRecorder();
        }
    }

    /**
     * Notify the destroyal of the recorder
     */
    void destroy();

    /**
     * Notify a failure of the TTL work on the table
     *
     * @param tableName table name
     */
    void failed(String tableName);

    /**
     * Notify a successful end of a TTL per table work item
     *
     * @param tableName table name
     * @param rowsDeleted number of deleted rows
     * @param startTime start timestamp
     * @param endTime end timestamp
     */
    void deleteSucceed(String tableName, long rowsDeleted, long startTime, long endTime);

    /**
     * Notify the cancellation of a work item
     *
     * @param tableName table name
     */
    void cancel(String tableName);

}
