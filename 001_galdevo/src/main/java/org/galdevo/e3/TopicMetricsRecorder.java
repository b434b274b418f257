/*
 * Lets a data source register its fetch stats for metrics. create returns a new
 * DefaultTopicMetricsRecorder when metrics are enabled, and otherwise the shared no-op NOOP
 * instance.
 */
package org.galdevo.e3;

import org.galdevo.MetricsConfiguration;

public interface TopicMetricsRecorder {
    TopicMetricsRecorder NOOP = new NoOpTopicMetricsRecorder();

    void register(E3ExportDataSource exportDataSource, E3ExportDataSource.FetchStats fetchStats);

    void deregister();

    static TopicMetricsRecorder create() {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultTopicMetricsRecorder();
        }
        return NOOP;
    }
}
