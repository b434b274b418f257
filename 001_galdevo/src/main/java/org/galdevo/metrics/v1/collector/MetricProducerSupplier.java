/*
 * Forwards every MetricProducer call to a delegate that can be swapped at runtime. Until
 * setCollector installs one, offers are dropped and the epoch reads 0.
 */
package org.galdevo.metrics.v1.collector;

import org.galdevo.metrics.v1.internal.buffer.DataExtractor;

public class MetricProducerSupplier implements MetricProducer {
    private static final NoopMetricProducer noopCounterCollector = new NoopMetricProducer();
    /**
     * Volatile so that a delegate installed on one thread is seen by threads calling the offer
     * methods, without locking.
     */
    private volatile MetricProducer collector = noopCounterCollector;

    /**
     * Calls already running finish on the old delegate. A null argument makes every later call
     * throw NullPointerException.
     */
    public void setCollector(MetricProducer collector) {
        this.collector = collector;
    }

    @Override
    public long getCurrentCollectionEpoch() {
        return collector.getCurrentCollectionEpoch();
    }

    @Override
    public void offerCounter(int size, DataExtractor encoder) {
        collector.offerCounter(size, encoder);
    }

    @Override
    public void offerHistogram(int size, DataExtractor encoder) {
        collector.offerHistogram(size, encoder);
    }

    @Override
    public void offerMetadata(int size, DataExtractor encoder) {
        collector.offerMetadata(size, encoder);
    }

    /**
     * Each offer discards its input, and the epoch is always 0.
     */
    private static class NoopMetricProducer implements MetricProducer {
        @Override
        public long getCurrentCollectionEpoch() {
            return 0;
        }

        @Override
        public void offerCounter(int size, DataExtractor encoder) {

        }

        @Override
        public void offerHistogram(int size, DataExtractor encoder) {

        }

        @Override
        public void offerMetadata(int size, DataExtractor encoder) {

        }
    }
}
