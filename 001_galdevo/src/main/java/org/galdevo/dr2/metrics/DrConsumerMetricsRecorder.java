/*
 * Chooses between the real consumer recorder and the no-op one at creation time. Callers therefore
 * track and untrack partitions the same way whether or not metrics are enabled.
 */
package org.galdevo.dr2.metrics;

import org.galdevo.MetricsConfiguration;
import org.galdevo.dr2.DRConsumerDispatcher;
import org.galdevo.dr2.DRConsumerStats;

public interface DrConsumerMetricsRecorder  {

    void trackPartition(int partitionId);

    void removePartition(int partitionId);

    static DrConsumerMetricsRecorder create(DRConsumerDispatcher dispatcher, DRConsumerStats consumerStats) {
        if (MetricsConfiguration.areMetricsEnabled()) {
            return new DefaultDrConsumerMetricsRecorder(dispatcher, consumerStats);
        } else {
            return new NoOpDrConsumerMetricsRecorder();
        }
    }
}
