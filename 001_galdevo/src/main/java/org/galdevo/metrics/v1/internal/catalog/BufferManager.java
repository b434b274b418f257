/*
 * Works out which manager owns the metric system's internal buffer, and proposes that buffer's
 * size in megabytes. A manager built with a catalog reports that catalog's version. A manager
 * without one, including the shared empty instance, reports Integer.MIN_VALUE, so any manager with
 * a catalog outranks it when claiming ownership. With a catalog, the size comes from the number of
 * metrics of each type times a per-type record width, multiplied by the tag pool size, plus 8 MB
 * of headroom. Without a catalog, it falls back to the configured buffer size.
 */
package org.galdevo.metrics.v1.internal.catalog;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.CatalogContext;
import org.galdevo.metrics.v1.MetricSystemConfiguration;
import org.galdevo.metrics.v1.api.VoltMetricType;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.ObserverCreatorInternal;
import org.galdevo.metrics.v1.internal.TagsPool;

public class BufferManager {

  private static final Logger LOGGER = LoggerFactory.getLogger("HOST");

  /**
   * Shared placeholder with no catalog and no configuration; its version is pinned to the lowest
   * int so it never wins a claim.
   */
  private static final BufferManager
      EMPTY = new BufferManager(null, null) {
    @Override
    public int getManagedVersion() {
      return Integer.MIN_VALUE;
    }

    @Override
    public String toString() {
      return "BufferManager(empty)";
    }
  };

  private final CatalogContext catalogContext;
  private final MetricSystemConfiguration configuration;

  public static BufferManager empty() {
    return EMPTY;
  }

  public BufferManager(CatalogContext catalogContext, MetricSystemConfiguration configuration) {
    this.catalogContext = catalogContext;
    this.configuration = configuration;
  }

  /**
   * The comparison is strict, so a manager whose catalog version equals the other's does not claim
   * ownership.
   */
  public boolean shouldClaimBufferManagement(BufferManager other) {
    return this.getManagedVersion() > other.getManagedVersion();
  }

  public int getManagedVersion() {
    if (catalogContext == null) {
      return Integer.MIN_VALUE;
    } else {
      return catalogContext.getCatalogVersion();
    }
  }

  public int calculateBufferSize() {
    if (catalogContext != null) {
      Map<VoltMetricType, Integer> metricGroups = MetricsUtil.groupMetricsByType();
      // groupingBy only creates keys for types that have at least one metric, so requireNonNull
      // throws if a type has none. Counters and gauges are charged 20 bytes, matching the 4+8+8
      // byte record written by the counter encoder.
      metricGroups.compute(VoltMetricType.COUNTER, (k, v) -> Objects.requireNonNull(v) * 20);
      metricGroups.compute(VoltMetricType.GAUGE, (k, v) -> Objects.requireNonNull(v) * 20);
      metricGroups.compute(VoltMetricType.HISTOGRAM, (k, v) -> Objects.requireNonNull(v) * MetricProducer.HistogramEncoder.TOTAL_SIZE);
      metricGroups.compute(VoltMetricType.METADATA, (k, v) -> Objects.requireNonNull(v) * 2656);
      int bytes = metricGroups.values().stream().reduce(0, Integer::sum);
      TagsPool tagsPool = ObserverCreatorInternal.internal().getTagsPool();
      int numberOfTags = tagsPool.size();
      // size in mb, with an extra 8mb on top
      bytes = (bytes * numberOfTags + 8 * MetricsUtil.BYTES_IN_MEGABYTE) / MetricsUtil.BYTES_IN_MEGABYTE;
      LOGGER.info("Metric system proposes to allocate {}mb for internal buffer", bytes);
      return bytes;
    } else {
      return this.configuration.getBufferSize();
    }
  }
}
