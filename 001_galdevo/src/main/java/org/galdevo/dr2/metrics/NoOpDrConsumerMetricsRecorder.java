/*
 * Accepts partition tracking calls and ignores them; the factory returns it when metrics are
 * disabled.
 */
package org.galdevo.dr2.metrics;

public class NoOpDrConsumerMetricsRecorder implements DrConsumerMetricsRecorder{

    @Override
    public void trackPartition(int partitionId) {

    }

    @Override
    public void removePartition(int partitionId) {

    }
}
