/*
 * Ignores registration and deregistration; TopicMetricsRecorder.create returns the shared instance
 * when metrics are disabled.
 */
package org.galdevo.e3;

public class NoOpTopicMetricsRecorder implements TopicMetricsRecorder {
    @Override
    public void register(E3ExportDataSource e3ExportDataSource, E3ExportDataSource.FetchStats fetchStats) {
    }

    @Override
    public void deregister() {
    }
}
