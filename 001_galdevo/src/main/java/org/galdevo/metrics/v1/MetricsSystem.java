/*
 * Owns the metrics subsystem of a node over its lifecycle. initialize builds the tick collector
 * and three Prometheus renderers when the configuration enables metrics, and start serves them
 * over HTTP. registerMetricsCollector hooks the collector into the shared observer creator,
 * schedules periodic ticks through the task manager and replaces the no-op exporter. Each step has
 * its own gate: initialize checks the configuration, start its argument, and registration the
 * global MetricsConfiguration flag. setTaskManager must come before registration when the ticker
 * is enabled, and shutdown stops only the HTTP server.
 */
package org.galdevo.metrics.v1;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;

import io.netty.handler.ssl.SslContext;

import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.CatalogContext;
import org.galdevo.MetricsConfiguration;
import org.galdevo.GaldeVoInterface;
import org.galdevo.metrics.collector.HostInformationCollector;
import org.galdevo.metrics.collector.SystemInformationCollector;
import org.galdevo.metrics.recorder.CpuMetricsRecorder;
import org.galdevo.metrics.renderer.InternalMetricsRenderer;
import org.galdevo.metrics.renderer.SystemInformationPrometheusRenderer;
import org.galdevo.metrics.renderer.TagsPoolMetricsRenderer;
import org.galdevo.metrics.v1.api.MetricExporter;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.exporter.VoltTablesMetricExporter;
import org.galdevo.metrics.v1.exporter.http.NodeServer;
import org.galdevo.metrics.v1.exporter.http.handler.RootRoute;
import org.galdevo.metrics.v1.exporter.http.handler.RouteHandler;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.PrometheusRouteHandler;
import org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle.ResourceBundleDescriptionProvider;
import org.galdevo.metrics.v1.internal.NoOpMetricExporter;
import org.galdevo.metrics.v1.internal.ObserverCreatorInternal;
import org.galdevo.metrics.v1.internal.TagsPoolMetricsCollector;
import org.galdevo.metrics.v1.internal.catalog.MetricHeapCalculator;
import org.galdevo.metrics.v1.internal.collector.OnTickMetricCollector;
import org.galdevo.task.ActionScheduler;
import org.galdevo.task.TaskManager;
import org.galdevo.task.TaskScope;
import org.galdevo.utils.PlatformProperties;

/**
 * A class for managing metrics of volt.
 */
public class MetricsSystem {
  private static final Logger LOGGER = LoggerFactory.getLogger("HOST");
  private static final String METRICS_COLLECTOR_TASK_NAME = "MetricsCollector";
  private static final String PREFIX = "galdevo";

  /**
   * Created with the instance; start only configures it.
   */
  private final NodeServer nodeStatusServer = new NodeServer();
  private final Clock clock;

  private MetricSystemConfiguration configuration;
  private TaskManager taskManager;
  /**
   * Stays the no-op exporter until registration reaches its last step.
   */
  private MetricExporter metricExporter = new NoOpMetricExporter();
  /**
   * Null when initialize ran with metrics disabled or has not run yet; start and the getters pass
   * this value on as is.
   */
  private OnTickMetricCollector onTickMetricCollector;
  private SystemInformationPrometheusRenderer systemInformationRenderer;
  private InternalMetricsRenderer internalMetricsRenderer;
  private TagsPoolMetricsRenderer tagsPoolRenderer;

  public MetricsSystem(Clock clock) {
    this.clock = clock;
  }

  /**
   * Estimate how much HEAP the trackers may need.
   *
   * @param catalogContext
   * @return minimum HEAP requirement
   */
  public static long computeMinimumHeapRequirement(CatalogContext catalogContext) {
    // Returns zero when metrics are off globally or no catalog is given, so callers can add the
    // result without a check.
    if (MetricsConfiguration.areMetricsEnabled() && catalogContext != null) {
      return MetricHeapCalculator.computeMinimumHeapRqt(catalogContext);
    }
    return 0;
  }

  /**
   * Initialize metric system with essential components.
   *
   * @param hostIdSupplier current node hostID
   * @param hostNameSupplier current node hostname
   * @param database to access internals and collect module specific stats
   * @param configuration {@link MetricSystemConfiguration}
   */
  public void initialize(
      LongSupplier hostIdSupplier,
      Supplier<String> hostNameSupplier,
      GaldeVoInterface database,
      MetricSystemConfiguration configuration) {
    this.configuration = configuration;

    if (configuration.isMetricSystemEnabled()) {
      final HostInformationCollector hostInformationCollector =
          new HostInformationCollector(
              database, PlatformProperties.getPlatformProperties(), hostNameSupplier);

      final SystemInformationCollector systemInformationCollector =
          new SystemInformationCollector(database, hostInformationCollector);
      final TagsPoolMetricsCollector tagsPoolMetricsCollector =
          new TagsPoolMetricsCollector(ObserverCreatorInternal.internal().getTagsPool());

      // All components built here share the same host id and name suppliers, and the collector's
      // buffer is sized from the configured megabytes.
      this.onTickMetricCollector =
          new OnTickMetricCollector(
              hostIdSupplier, hostNameSupplier, getCreator(), clock, configuration.getBufferSize());

      // initialize system metrics renderer
      this.systemInformationRenderer =
          new SystemInformationPrometheusRenderer(PREFIX, clock, systemInformationCollector);
      this.internalMetricsRenderer =
          new InternalMetricsRenderer(PREFIX, clock, hostIdSupplier, hostNameSupplier, configuration);
      this.tagsPoolRenderer =
          new TagsPoolMetricsRenderer(
              PREFIX, clock, hostIdSupplier, hostNameSupplier, tagsPoolMetricsCollector);

    } else {
      // Clearing the fields means a repeated initialize with a disabled configuration drops
      // components built by an earlier enabled one.
      this.onTickMetricCollector = null;
      this.systemInformationRenderer = null;
      this.internalMetricsRenderer = null;
      this.tagsPoolRenderer = null;
    }
  }

  /**
   * Start system node server
   *
   * @param sslContextSupplier
   * @param metricsInterface
   * @param metricsPort
   */
  public void start(
      boolean areMetricsEnabled,
      Supplier<SslContext> sslContextSupplier,
      String metricsInterface,
      int metricsPort) {
    if (areMetricsEnabled) {
      // requireBracketsForIPv6 rejects an IPv6 literal given without brackets, and fromParts
      // rejects a host that already carries a port.
      final HostAndPort metricsHap =
          HostAndPort.fromParts(metricsInterface, metricsPort).requireBracketsForIPv6();
      ResourceBundleDescriptionProvider provider = new ResourceBundleDescriptionProvider();
      // The Prometheus handler takes the collector and renderers from initialize, so initialize
      // must first run with metrics enabled for them to be set.
      Set<RouteHandler> handlers =
          ImmutableSet.of(
              new PrometheusRouteHandler(
                  onTickMetricCollector,
                  provider,
                  systemInformationRenderer,
                  internalMetricsRenderer,
                  tagsPoolRenderer),
              new RootRoute());

      nodeStatusServer.initialize(sslContextSupplier, metricsHap, handlers);
    }
  }

  /**
   * Register metric collector indicating metrics are good to collect.
   *
   * @param catalogContext
   */
  public void registerMetricsCollector(CatalogContext catalogContext) {
    final boolean areMetricsEnabled = MetricsConfiguration.areMetricsEnabled();
    if (areMetricsEnabled) {
      // Any failure is logged and swallowed, and steps that completed before it, such as setting
      // the collector, stay in effect.
      try {
        registerMetricsCollector(onTickMetricCollector);
      } catch (Exception e) {
        LOGGER.warn("Could not reconfigure metric system after db initialization.", e);
      }
    }
  }

  private void registerMetricsCollector(OnTickMetricCollector metricCollector) {
    final boolean areMetricsEnabled = MetricsConfiguration.areMetricsEnabled();
    if (areMetricsEnabled) {
      // The collector is set first, then ticks are scheduled and the CPU recorder starts, and the
      // exporter is swapped last, so an exception in an earlier step leaves the previous exporter
      // in place.
      getCreator().getCounterCollectorSupplier().setCollector(metricCollector);
      // With the ticker enabled and no task manager set, this throws a NullPointerException, which
      // the public overload logs.
      enableMetricCollectorScheduler(taskManager, configuration.getTickerInterval());
      initSystemMetricsCollectors();
      metricExporter = new VoltTablesMetricExporter(metricCollector);
    } else {
      metricExporter = new NoOpMetricExporter();
    }
  }

  public void setTaskManager(TaskManager taskManager) {
    // Null is rejected here rather than later, when the scheduler task is registered.
    this.taskManager = Objects.requireNonNull(taskManager);
  }

  public boolean hasTags(Tags expected) {
    // Matches the inner id of the tag set's id against the keys of the shared tags pool.
    return getCreator().getTagsPool().getAllTags().containsKey(expected.getId().getId());
  }

  public Set<Map<VoltTag, Object>> getTags() {
    // Copies the pool's tag maps into a new set, so equal maps collapse into one entry and the
    // returned set does not follow the pool.
    return new HashSet<>(getCreator().getTagsPool().getAllTags().values());
  }

  public boolean hasOnTickAction(Runnable onTickAction) {
    return getCreator().getOnTickActions().contains(onTickAction);
  }

  private void enableMetricCollectorScheduler(TaskManager taskManager, Duration interval) {
    // With the ticker disabled no task is registered, and nothing here ticks the collector.
    if (configuration.isTickerEnabled()) {
      registerSystemTask(
          taskManager,
          METRICS_COLLECTOR_TASK_NAME,
          new MetricCollectionScheduler(clock, interval, onTickMetricCollector));
    }
  }

  private ObserverCreatorInternal getCreator() {
    return ObserverCreatorInternal.internal();
  }

  /**
   * Register metric system tasks to the TaskManager.
   *
   * @param taskManager
   * @param taskName
   * @param actionScheduler
   * @param <T>
   */
  private <T extends ActionScheduler> void registerSystemTask(
      TaskManager taskManager, String taskName, T actionScheduler) {
    // Any task under this name is removed before adding, so a second registration replaces the
    // earlier scheduler.
    taskManager.removeSystemTask(taskName);
    // The factory ignores its helper argument and returns the same scheduler instance on every
    // call.
    taskManager.addSystemTask(taskName, TaskScope.HOSTS, helper -> actionScheduler);
  }

  /**
   * Cleanup metric system resources
   * */
  public void shutdown() {
    nodeStatusServer.shutdown();
  }

  /**
   * Get {@link MetricExporter} responsible for exporting the metrics.
   *
   * @return MetricsExporter
   */
  public MetricExporter getMetricExporter() {
    return metricExporter;
  }

  public MetricCollector getMetricCollector() {
    return onTickMetricCollector;
  }

  /**
   * Returns the same object as getMetricCollector under another interface, null when metrics were
   * disabled at initialize.
   */
  public MetricProducer getCounterCollector() {
    return onTickMetricCollector;
  }

  private void initSystemMetricsCollectors() {
    // A new recorder is created and initialized on each registration and is not kept in a field.
    final CpuMetricsRecorder cpuMetricsRecorder = new CpuMetricsRecorder();
    cpuMetricsRecorder.init();
  }
}
