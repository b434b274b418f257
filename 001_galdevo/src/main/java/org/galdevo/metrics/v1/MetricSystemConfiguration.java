/*
 * Builds the immutable settings of the metric system: whether it runs, whether every procedure
 * invocation is recorded, whether and how often the collector ticks, and how the snapshot buffer
 * is sized. A deployment without a metrics element yields the disabled preset. Otherwise the
 * values come from that element plus two system properties, which are read each time a
 * configuration is built.
 */
package org.galdevo.metrics.v1;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.MetricsType;
import org.galdevo.utils.TimeUtils;

public class MetricSystemConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger("HOST");

    /**
     * Shared default for the sampling property and for the per-invocation flag of the disabled
     * preset.
     */
    private static final Boolean DEFAULT_PROCEDURE_SAMPLING = true;
    private final boolean metricSystemEnabled;
    private final boolean isCollectingMetricsForEachInvocation;
    private final boolean tickerEnabled;
    private final Duration tickerInterval;
    private final boolean bufferAutoSizeEnabled;
    private final int numberOfSnapshotsInBuffer;
    private final int bufferSizeInMb;

    @VisibleForTesting
    public static MetricSystemConfiguration fixedSizeBuffer(int bufferSizeInMb) {
        // Enabled, per-invocation recording on, ticker off with a one-second interval, auto sizing
        // off, one snapshot, and the caller's buffer size in megabytes.
        return new MetricSystemConfiguration(true, true, false, Duration.ofSeconds(1), false, 1, bufferSizeInMb);
    }

    public static MetricSystemConfiguration fromDeployment(DeploymentType deployment) {
        return Optional.ofNullable(deployment.getMetrics())
                .map(MetricSystemConfiguration::fromMetricType)
                .orElseGet(MetricSystemConfiguration::disabled);
    }

    public static MetricSystemConfiguration disabled() {
        LOGGER.info("Metric System is disabled.");
        // Sixteen megabytes and one snapshot; per-invocation recording takes the default sampling
        // value as is, so it is true here.
        return new MetricSystemConfiguration(
                false, DEFAULT_PROCEDURE_SAMPLING, false, Duration.ofSeconds(1), false, 1, 16);
    }

    private static MetricSystemConfiguration fromMetricType(MetricsType metrics) {
        boolean enabled = metrics.isEnabled();
        LOGGER.info("Metric System is enabled={}.", enabled);

        Duration interval = parseInterval(metrics.getInterval());

        // Per-invocation recording is the inverse of sampling. The property defaults to true,
        // which gives false here. Any value other than a case-insensitive "true", such as "false"
        // or "yes", turns sampling off, turns this flag on and logs the warning below.
        boolean isCollectingMetricsForEachInvocation =
                !Boolean.parseBoolean(System.getProperty(
                        "volt.metrics.procedures.sampling.enabled",
                        DEFAULT_PROCEDURE_SAMPLING.toString()));

        // Ticker defaults on, and since parseBoolean ignores case, only a value that is not "true"
        // in some case disables it.
        boolean enableTickScheduler =
                Boolean.parseBoolean(System.getProperty("volt.metrics.scheduler.enabled", "TRUE"));

        if (isCollectingMetricsForEachInvocation) {
            LOGGER.warn(
                    "Collecting metrics for every procedure invocation is enabled. "
                            + "This will impact performance significantly.");
        }

        // Deployment-built settings always enable auto sizing; retain sets the snapshot count and
        // maxbuffersize the buffer megabytes.
        return new MetricSystemConfiguration(
                enabled,
                isCollectingMetricsForEachInvocation,
                enableTickScheduler,
                interval,
                true,
                metrics.getRetain(),
                metrics.getMaxbuffersize());
    }

    private static Duration parseInterval(String given) {
        // Every "ms" is stripped and the rest parsed as an int, so "250ms" gives 250 milliseconds,
        // while "250 ms" throws NumberFormatException on the leftover space.
        if (given.contains("ms")) {
            return Duration.ofMillis(Integer.parseInt(given.replace("ms", "")));
        }

        // Other values go through TimeUtils as seconds, and zero or negative results are rejected.
        int interval = TimeUtils.convertIntTimeAndUnit(given, TimeUnit.SECONDS, TimeUnit.SECONDS);
        if (interval <= 0) {
            throw new IllegalArgumentException("Metrics interval should be greater than 0");
        }

        return Duration.ofSeconds(interval);
    }

    private MetricSystemConfiguration(
            boolean metricSystemEnabled,
            boolean isCollectingMetricsForEachInvocation,
            boolean tickerEnabled,
            Duration tickerInterval,
            boolean bufferAutoSizeEnabled,
            int numberOfSnapshotsInBuffer,
            int bufferSizeInMb) {
        this.metricSystemEnabled = metricSystemEnabled;
        this.isCollectingMetricsForEachInvocation = isCollectingMetricsForEachInvocation;
        this.tickerEnabled = tickerEnabled;
        this.tickerInterval = tickerInterval;
        this.bufferAutoSizeEnabled = bufferAutoSizeEnabled;
        this.numberOfSnapshotsInBuffer = numberOfSnapshotsInBuffer;
        this.bufferSizeInMb = bufferSizeInMb;
    }

    public boolean isMetricSystemEnabled() {
        return metricSystemEnabled;
    }

    public boolean isTickerEnabled() {
        return tickerEnabled;
    }

    public Duration getTickerInterval() {
        return tickerInterval;
    }

    public boolean isBufferAutoSizeEnabled() {
        return bufferAutoSizeEnabled;
    }

    public int getNumberOfSnapshotsInBuffer() {
        return numberOfSnapshotsInBuffer;
    }

    public int getBufferSize() {
        return bufferSizeInMb;
    }

    public boolean isCollectingMetricsForEachInvocation() {
        return isCollectingMetricsForEachInvocation;
    }
}
