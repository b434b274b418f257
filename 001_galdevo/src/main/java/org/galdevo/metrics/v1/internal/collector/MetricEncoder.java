/*
 * Drives all metric encoding through one MetricProducer. encode() takes the current counters, then
 * the value suppliers, then the histograms from the data provider, and offers each as a separate
 * snapshot. Value suppliers go through a second CounterBufferEncoder typed on Counter, so they use
 * the counter record format. Single counter values and metadata bypass the data provider and go
 * straight to their encoders. Each encoder keeps its own writer.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.Map;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.Counter;
import org.galdevo.metrics.v1.internal.Histogram;
import org.galdevo.metrics.v1.internal.TagId;

public class MetricEncoder<COUNTER_TYPE extends Counter, HISTOGRAM_TYPE extends Histogram> {

    private final MetricsDataProvider<COUNTER_TYPE, HISTOGRAM_TYPE> dataProvider;
    private final CounterBufferEncoder<COUNTER_TYPE> counterEncoder;
    private final HistogramBufferEncoder<HISTOGRAM_TYPE> histogramEncoder;
    /**
     * Value suppliers are encoded as plain counters, in the same 20-byte records as counters.
     */
    private final CounterBufferEncoder<Counter> suppliedValuesEncoder;
    private final MetadataBufferEncoder metadataBufferEncoder;

    public MetricEncoder(MetricProducer producer,
            MetricsDataProvider<COUNTER_TYPE, HISTOGRAM_TYPE> dataProvider) {
        this.dataProvider = dataProvider;

        this.counterEncoder = new CounterBufferEncoder<>(producer);
        this.histogramEncoder = new HistogramBufferEncoder<>(producer);
        this.suppliedValuesEncoder = new CounterBufferEncoder<>(producer);
        this.metadataBufferEncoder = new MetadataBufferEncoder(producer);
    }

    /**
     * Histogram encoding resets each histogram it writes, so calling encode() again does not
     * resend the same histogram data.
     */
    public void encode() {
        this.counterEncoder.encodeCurrentSnapshot(dataProvider.getCounters());
        this.suppliedValuesEncoder.encodeCurrentSnapshot(dataProvider.getValueSuppliers());
        this.histogramEncoder.encodeCurrentSnapshot(dataProvider.getHistograms());
    }

    public void encodeCounter(VoltMetric metric, TagId id, long value) {
        this.counterEncoder.encode(metric, id, value);
    }

    public void encodeMetadata(VoltMetric metric, Tags tags, Map.Entry<VoltTag, String>[] metadata) {
        this.metadataBufferEncoder.encodeMetricMetadata(metric, tags, metadata);
    }
}
