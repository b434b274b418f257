/*
 * Gathers metrics that producers write into a shared ring buffer, aggregates them once per tick
 * and publishes an immutable snapshot. The offer methods write each message under a channel id. On
 * finalize, poll drains the buffer into onMessage, which picks a decoder by channel id, resolves
 * tag ids through the tags pool and merges values into per-metric, per-tags descriptors.
 * replaceSnapshot then flattens those descriptors into a MetricSnapshot along with the buffer
 * statistics. tick runs the whole cycle in a set order: drain and snapshot, then tag cleanup, then
 * clearing, then the new epoch start.
 */
package org.galdevo.metrics.v1.internal.collector;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.metrics.recorder.RingBufferMetricsRecorder;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.internal.CounterDescriptor;
import org.galdevo.metrics.v1.internal.HistogramDescriptor;
import org.galdevo.metrics.v1.internal.MetadataDescriptor;
import org.galdevo.metrics.v1.internal.ObserverCreatorInternal;
import org.galdevo.metrics.v1.internal.TagsPool;
import org.galdevo.metrics.v1.internal.buffer.BufferReader;
import org.galdevo.metrics.v1.internal.buffer.DataExtractor;
import org.galdevo.metrics.v1.internal.buffer.DelegatingDataCollector;

public class OnTickMetricCollector implements MetricProducer, MetricCollector {

  private static final Logger LOGGER = LoggerFactory.getLogger("HOST");

  /**
   * 1024 * 1024 = 1048576 bytes.
   */
  static final int BYTES_IN_MEGABYTE = 1024 * 1024;

  private final LongSupplier hostIdSupplier;
  private final Supplier<String> hostNameSupplier;

  // aggregation maps
  private final Map<VoltMetric, Map<Tags, CounterDescriptor>> aggregatedCounters =
      new NonBlockingHashMap<>();
  /**
   * Like the counter map, keyed by metric then tags, and emptied on every tick after the snapshot
   * is taken.
   */
  private final Map<VoltMetric, Map<Tags, HistogramDescriptor>> aggregatedHistograms =
      new NonBlockingHashMap<>();
  /**
   * Each tags key holds a set to which one descriptor is added per decoded metadata record.
   */
  private final Map<VoltMetric, Map<Tags, Set<MetadataDescriptor>>> aggregatedMetadata =
      new NonBlockingHashMap<>();
  private final CounterBufferDecoder counterDecoder = new CounterBufferDecoder();
  private final HistogramBufferDecoder histogramDecoder = new HistogramBufferDecoder();
  private final MetricsMetadataBufferDecoder metadataDecoder = new MetricsMetadataBufferDecoder();
  private final TagsPool tagsPool;
  private final ObserverCreatorInternal creator;
  private final RingBufferMetricsRecorder ringBufferMetricsRecorder;
  private final DelegatingDataCollector dataCollector;

  // Start time (in epoch milliseconds) for the current collection epoch.
  private volatile long currentCollectionEpoch;
  // Previously recorded snapshot.
  private volatile MetricSnapshot metricSnapshot = MetricSnapshot.empty();

  /**
   * The buffer size is computed in long and clamped to Integer.MAX_VALUE. For example, 4096 MB
   * gives 4294967296 bytes, which becomes 2147483647 instead of wrapping negative in int.
   * ringBufferMetricsRecorder is created before the data collector because the collector is built
   * with it.
   */
  public OnTickMetricCollector(
      LongSupplier hostIdSupplier,
      Supplier<String> hostNameSupplier,
      ObserverCreatorInternal creator,
      Clock clock,
      int bufferSizeInMB) {

    // maximum size of the underlying queue
    int upperBoundBufferCapacity = (int) Math.min((long) bufferSizeInMB * BYTES_IN_MEGABYTE, Integer.MAX_VALUE);

    // Create the buffer metric recorder
    ringBufferMetricsRecorder = new RingBufferMetricsRecorder();

    // create the buffer collector
    dataCollector = createNewDataCollector(upperBoundBufferCapacity);

    this.hostIdSupplier = hostIdSupplier;
    this.hostNameSupplier = hostNameSupplier;
    this.creator = creator;
    tagsPool = creator.getTagsPool();

    // The first epoch starts when the collector is constructed.
    this.currentCollectionEpoch = clock.millis();
  }

  @Override
  public void tick(long now) {
    // Runs first so buffered messages are drained and their tag ids looked up in the pool before
    // expired tags are cleaned out.
    finalizePreviousEpochWithSnapshot();

    // Clean up expired tags and register the new tick
    tagsPool.cleanExpiredTags();

    // Safe after the snapshot because its lists are separate ArrayLists, so clearing the maps does
    // not empty them.
    clearCollectedMetrics();
    // The epoch advances only after the snapshot, so the published snapshot carries the start time
    // of the epoch it covers.
    currentCollectionEpoch = now;

    // Runs last, once the new epoch has started and the aggregations are empty.
    creator.triggerOnTickActions();
  }

  @Override
  @VisibleForTesting
  public void clearCollectedMetrics() {
    aggregatedCounters.clear();
    aggregatedHistograms.clear();
    aggregatedMetadata.clear();
  }

  /**
   * Drain the buffer into the underlying {@code Map} aggregation of metrics and replace the
   * current snapshot.
   */
  @Override
  @VisibleForTesting
  public void finalizePreviousEpochWithSnapshot() {
    aggregateFromBuffer();
    // The snapshot reads the claimed capacity before the reset below, so it reports the total for
    // the finished epoch.
    replaceSnapshot();

    // Reset the real capacity accumulated during the epoch.
    dataCollector.resetRealCapacityCounter();
  }

  public void aggregateFromBuffer() {
    // poll hands each buffered message to onMessage, the handler given when the collector was
    // created.
    getDataCollector().poll();
  }

  @Override
  public MetricSnapshot getCurrentSnapshot() {
    // Volatile, so a reader on another thread sees either the previous snapshot or the complete
    // new one.
    return metricSnapshot;
  }

  @Override
  public long getCurrentCollectionEpoch() {
    return currentCollectionEpoch;
  }

  // Channel ids: 1 counters, 2 histograms, 3 metadata

  @Override
  public void offerCounter(int length, DataExtractor encoder) {
    getDataCollector().offer(1, length, encoder);
  }

  @Override
  public void offerHistogram(int length, DataExtractor encoder) {
    getDataCollector().offer(2, length, encoder);
  }

  @Override
  public void offerMetadata(int length, DataExtractor encoder) {
    // Channel 3 matches MetricsMetadataBufferDecoder.accepts, so these messages reach the metadata
    // decoder.
    getDataCollector().offer(3, length, encoder);
  }

  private DelegatingDataCollector createNewDataCollector(int bufferSizeBytes) {
    // Logs the size after clamping, not the megabyte figure that was requested.
    LOGGER.info("Metric system's buffer will use {}bytes", bufferSizeBytes);
    return new DelegatingDataCollector(
        bufferSizeBytes, ringBufferMetricsRecorder, this::onMessage);
  }

  private DelegatingDataCollector getDataCollector() {
    return dataCollector;
  }

  // Data collection

  private void onMessage(int msgIdentifier, BufferReader reader) {
    // Decoders are tried in turn; a message whose id no decoder accepts is dropped without notice.
    if (counterDecoder.accepts(msgIdentifier)) {
      counterDecoder.decode(reader, this::collectRawCounter);
    } else if (histogramDecoder.accepts(msgIdentifier)) {
      histogramDecoder.decode(reader, this::collectRawHistogram);
    } else if (metadataDecoder.accepts(msgIdentifier)) {
      metadataDecoder.decode(reader, this::collectRawMetadata);
    }
  }

  private void collectRawMetadata(int mId, long tId, Map<VoltTag, String> metadata) {
    // The tag id is resolved to a pooled Tags instance, so equal ids share one map key.
    Tags tags = tagsPool.get(tId);
    VoltMetric metric = VoltMetric.fromId(mId);
    collectMetadata(metric, tags, metadata);
  }

  private void collectRawCounter(int mId, long tId, long value) {
    Tags tags = tagsPool.get(tId);
    VoltMetric metric = VoltMetric.fromId(mId);
    collectCounter(metric, tags, value);
  }

  private void collectCounter(VoltMetric metric, Tags tags, long value) {
    // The first value for a metric and tags pair creates the inner map and the descriptor. Each
    // further value for the same pair is passed to add on that same descriptor.
    aggregatedCounters
        .computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
        .computeIfAbsent(tags, key -> new CounterDescriptor(metric, tags))
        .add(value);
  }

  private void collectMetadata(VoltMetric metric, Tags tags, Map<VoltTag, String> metadata) {
    // Unlike counters, each metadata record adds a new descriptor rather than merging into an
    // existing one.
    aggregatedMetadata
        .computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
        .computeIfAbsent(tags, key -> new HashSet<>())
        .add(new MetadataDescriptor(metric, tags, metadata));
  }

  /**
   * Process a histogram.
   *
   * @param mId metric id
   * @param tId tags id
   */
  private void collectRawHistogram(
      int mId,
      long tId,
      long total,
      long sum,
      long le10mcs,
      long le100mcs,
      long le500mcs,
      long le1ms,
      long le5ms,
      long le10ms,
      long le50ms,
      long le100ms,
      long le200ms,
      long le500ms,
      long le1s,
      long inf,
      long min,
      long max) {
    // The metric id and tag id are resolved, then every count is forwarded in the same order.
    Tags tags = tagsPool.get(tId);
    VoltMetric metric = VoltMetric.fromId(mId);
    collectHistogram(
        metric,
        tags,
        total,
        sum,
        le10mcs,
        le100mcs,
        le500mcs,
        le1ms,
        le5ms,
        le10ms,
        le50ms,
        le100ms,
        le200ms,
        le500ms,
        le1s,
        inf,
        min,
        max);
  }

  private void collectHistogram(
      VoltMetric metric,
      Tags tags,
      long total,
      long sum,
      long le10mcs,
      long le100mcs,
      long le500mcs,
      long le1ms,
      long le5ms,
      long le10ms,
      long le50ms,
      long le100ms,
      long le200ms,
      long le500ms,
      long le1s,
      long inf,
      long min,
      long max) {
    // The bucket arguments are passed positionally, so their order must match the parameter order
    // of addBuckets.
    aggregatedHistograms
        .computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
        .computeIfAbsent(tags, key -> new HistogramDescriptor(metric, tags))
        .addTotal(total)
        .addSum(sum)
        .addBuckets(
            le10mcs,
            le100mcs,
            le500mcs,
            le1ms,
            le5ms,
            le10ms,
            le50ms,
            le100ms,
            le200ms,
            le500ms,
            le1s,
            inf,
            min,
            max);
  }

  private void replaceSnapshot() {
    // Each list is a fresh flat copy of the current descriptors, across all metrics and tags.
    List<CounterDescriptor> counterDescriptors = getGroupedByMetricCounters();
    List<HistogramDescriptor> histogramDescriptors = getHistograms();
    List<MetadataDescriptor> metadataDescriptors = getMetadata();

    final RingBufferMetricsRecorder.RingBufferMetrics ringBufferMetrics =
        ringBufferMetricsRecorder.getMetrics();

    // The host id is rendered as a decimal string in the snapshot.
    String hostIdString = Long.toString(hostIdSupplier.getAsLong());
    // The lists are wrapped read-only; the buffer statistics come from the recorder at this
    // moment.
    metricSnapshot =
        new MetricSnapshot(
            currentCollectionEpoch,
            hostIdString,
            hostNameSupplier.get(),
            Collections.unmodifiableCollection(counterDescriptors),
            Collections.unmodifiableCollection(histogramDescriptors),
            Collections.unmodifiableCollection(metadataDescriptors),
            ringBufferMetrics.getOverflowCount(),
            ringBufferMetrics.getErrorCount(),
            dataCollector.getClaimedCapacity(),
            ringBufferMetrics.getSize(),
            ringBufferMetrics.getCapacity());
  }

  private List<CounterDescriptor> getGroupedByMetricCounters() {
    return toMetricDescriptors(aggregatedCounters);
  }

  private List<HistogramDescriptor> getHistograms() {
    return toMetricDescriptors(aggregatedHistograms);
  }

  /**
   * Public, and builds a new flat list from whatever metadata has been aggregated so far.
   */
  public List<MetadataDescriptor> getMetadata() {
    return setToMetricDescriptors(aggregatedMetadata);
  }

  private <T> List<T> toMetricDescriptors(Map<VoltMetric, Map<Tags, T>> metrics) {
    // The first pass counts the entries so the ArrayList is sized exactly before the second pass
    // fills it.
    int elementsCount = 0;
    for (Map<Tags, T> map : metrics.values()) {
      elementsCount += map.size();
    }
    List<T> result = new ArrayList<>(elementsCount);
    for (Map<Tags, T> entry : metrics.values()) {
      result.addAll(entry.values());
    }
    return result;
  }

  private <T> List<T> setToMetricDescriptors(Map<VoltMetric, Map<Tags, Set<T>>> metrics) {
    // Same two-pass sizing as above, but counting the elements of every set under every tags key.
    int elementsCount = 0;
    for (Map<Tags, Set<T>> map : metrics.values()) {
      for (Set<T> set : map.values()) {
        elementsCount += set.size();
      }
    }
    List<T> result = new ArrayList<>(elementsCount);
    for (Map<Tags, Set<T>> entry : metrics.values()) {
      for (Set<T> set : entry.values()) {
        result.addAll(set);
      }
    }
    return result;
  }
}
