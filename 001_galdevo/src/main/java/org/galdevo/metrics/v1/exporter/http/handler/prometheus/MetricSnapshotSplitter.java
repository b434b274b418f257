/*
 * Flattens a metric snapshot into consecutive groups of descriptors so a response can be written
 * in bounded pieces, then adds the custom text renderers as one last group.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.MetricTextRenderer;
import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.Descriptor;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;

public class MetricSnapshotSplitter {

    /**
     * Caps descriptors per group, and so per chunk; the renderer group is not capped.
     */
    private static final int MAX_ELEMENT_COUNT = 1000;

    public static Iterable<List<Descriptor>> splitToListAndAttachRenderers(
            MetricSnapshot metricSnapshot,
            MetricTextRenderer... renderers
    ) {
        Collection<CounterDescriptor> counterSnapshot = metricSnapshot.getCounterSnapshot();
        Collection<HistogramDescriptor> histogramSnapshot = metricSnapshot.getHistogramSnapshot();
        Collection<MetadataDescriptor> metadataDescriptorSnapshot = metricSnapshot
                .getMetadataDescriptorSnapshot();

        // Counters come first, then histograms, then metadata; the view is lazy, so the
        // collections are read as groups are iterated.
        Iterable<Descriptor> data = Iterables
                .concat(counterSnapshot, histogramSnapshot, metadataDescriptorSnapshot);

        // Groups cross type boundaries: 1500 counters and 200 histograms give 1000 counters, then
        // 500 counters plus 200 histograms.
        Iterable<List<Descriptor>> partition = Iterables.partition(data, MAX_ELEMENT_COUNT);
        Iterable<List<Descriptor>> renderersAsList = Collections.singletonList(Arrays.asList(renderers));
        return Iterables.concat(partition, renderersAsList);
    }
}
