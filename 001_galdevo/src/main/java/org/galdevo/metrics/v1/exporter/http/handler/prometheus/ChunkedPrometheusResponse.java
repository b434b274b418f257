/*
 * Streams one metric snapshot as Prometheus text, one chunk per group from the snapshot splitter.
 * Each readChunk call takes the next group, points the shared format writer at a fresh buffer, and
 * sends every descriptor to the counter, histogram or metadata renderer, while custom text
 * renderers in the final group write directly. The chunk writer stops once the group iterator runs
 * out, and previousMetricId carries over between chunks.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.stream.ChunkedInput;

import java.util.Iterator;
import java.util.List;

import org.voltcore.logging.VoltLogger;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.MetricTextRenderer;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.CounterDescriptorRenderer;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.HistogramDescriptorRenderer;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.MetadataDescriptorRenderer;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers.PrometheusFormatWriter;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;
import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.Descriptor;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;

/**
 * An implementation of {@link ChunkedInput} that lets the caller back with chunks of provided capacity,
 * serializing metrics into prometheus format.
 */
public class ChunkedPrometheusResponse implements ChunkedInput<ByteBuf> {

    private static final VoltLogger log = new VoltLogger("HOST");

    private final MetricSnapshot metricSnapshot;
    private final PrometheusFormatWriter writer;
    /**
     * Rendered once, so every chunk carries the snapshot's creation time rather than the time of
     * writing.
     */
    private final String creationTimestamp;
    /**
     * A single-pass iterator, so one instance serves only one response.
     */
    private final Iterator<List<Descriptor>> split;
    private final CounterDescriptorRenderer counterDescriptorRenderer;
    private final HistogramDescriptorRenderer histogramDescriptorRenderer;
    private final MetadataDescriptorRenderer metadataDescriptorRenderer;
    /**
     * -1 matches no ordinal, so the first descriptor counts as a change. Kept across chunks, so a
     * metric whose descriptors span two chunks gets one header. Example: ordinals 3, 3, 5 give
     * changes true, false, true.
     */
    private int previousMetricId = -1;

    public ChunkedPrometheusResponse(MetricSnapshot metricSnapshot,
            MetricTextRenderer[] renderers,
            PrometheusFormatWriter writer) {
        this.metricSnapshot = metricSnapshot;
        this.writer = writer;
        this.creationTimestamp = Long.toString(metricSnapshot.getCreationTimestamp());
        this.split = MetricSnapshotSplitter
                .splitToListAndAttachRenderers(metricSnapshot, renderers).iterator();
        // All three renderers share the one format writer, which wrap points at each chunk's
        // buffer before they run.
        this.counterDescriptorRenderer = new CounterDescriptorRenderer(writer);
        this.histogramDescriptorRenderer = new HistogramDescriptorRenderer(writer);
        this.metadataDescriptorRenderer = new MetadataDescriptorRenderer(writer);
    }

    @Override
    public boolean isEndOfInput() {
        // False before the first read even for an empty snapshot with no renderers, since the
        // split always ends with the renderer group.
        return !split.hasNext();
    }

    @Override
    public void close() throws Exception {
        // NO OP
    }

    @Override
    public ByteBuf readChunk(ChannelHandlerContext ctx) {
        // Only the allocator variant is supported; this one fails if called.
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuf readChunk(ByteBufAllocator allocator) {
        if (!split.hasNext()) {
            return null;
        }
        // On success the caller owns the buffer; on failure it is released here before rethrowing,
        // so a pooled buffer is not leaked.
        ByteBuf byteBuf = allocator.buffer();
        try {
            generateChunkContent(byteBuf);
        } catch (Exception e) {
            log.error("Error writing chunked response on prometheus endpoint: " + e);
            byteBuf.release();
            throw e;
        }
        return byteBuf;
    }

    private void generateChunkContent(ByteBuf byteBuf) {
        TextBuilder textBuilder = new TextBuilder(byteBuf);
        writer.wrap(textBuilder, metricSnapshot.getHostName(), metricSnapshot.getHostId());
        // Groups hold at most 1000 descriptors; 2500 descriptors give groups of 1000, 1000 and
        // 500, then the renderer group, four chunks in all.
        for (Descriptor descriptor : split.next()) {
            VoltMetric metric = descriptor.getMetric();
            // Every element, renderers included, must supply a metric, because its ordinal is read
            // before dispatch.
            boolean metricChanged = metric.ordinal() != previousMetricId;
            previousMetricId = metric.ordinal();
            render(descriptor, metricChanged, textBuilder);
        }
    }

    private void render(Descriptor descriptor, boolean metricChanged, TextBuilder textBuilder) {
        // Custom renderers get the raw text builder and the whole snapshot instead of a
        // descriptor; elements of no listed type write nothing but still update previousMetricId.
        if (descriptor instanceof CounterDescriptor) {
            counterDescriptorRenderer.render((CounterDescriptor) descriptor, creationTimestamp, metricChanged);
        } else if (descriptor instanceof HistogramDescriptor) {
            histogramDescriptorRenderer.render((HistogramDescriptor) descriptor, creationTimestamp, metricChanged);
        } else if (descriptor instanceof MetadataDescriptor) {
            metadataDescriptorRenderer.render((MetadataDescriptor) descriptor, creationTimestamp, metricChanged);
        } else if (descriptor instanceof MetricTextRenderer) {
            ((MetricTextRenderer) descriptor).render(textBuilder, metricSnapshot);
        }
    }

    @Override
    public long length() {
        // -1 tells the chunk writer the total size is unknown, since it depends on rendering.
        return -1; //unknown
    }

    @Override
    public long progress() {
        return 0; //unknown
    }
}
