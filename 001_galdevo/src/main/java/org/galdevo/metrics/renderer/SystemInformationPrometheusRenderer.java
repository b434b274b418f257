/*
 * Renders host, cluster, deployment, snapshot, command log and license details as Prometheus info
 * metrics. render takes one timestamp from the injected clock and asks the collector for system
 * information; only when some is present does it write the overview, deployment and license
 * sections, in that order. Each metric is a header followed by a single info row whose value is 1,
 * with the details carried as tag pairs; every tag set begins with host_name and ends with the
 * pair v2="1". Instants become epoch milliseconds through asUTCZonedInstant, with null shown as 0.
 */
package org.galdevo.metrics.renderer;

import java.time.Clock;
import java.time.Instant;

import org.galdevo.iv2.MpInitiator;
import org.galdevo.metrics.collector.HostInformation;
import org.galdevo.metrics.collector.SystemInformationCollector;
import org.galdevo.metrics.v1.collector.MetricSnapshot;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;

/**
 * This is a Prometheus specific implementation of the text renderer that collects the system information.
 * The translation from System Information to Prometheus specific format needs to happen.
 */
public class SystemInformationPrometheusRenderer extends AbstractMetricTextRenderer {

    private final Clock clock;
    /**
     * Source of the system information; its capture may come back empty, and render then writes
     * nothing at all.
     */
    private final SystemInformationCollector collector;

    public SystemInformationPrometheusRenderer(String prefix, Clock clock, SystemInformationCollector collector) {
        super(prefix);
        this.clock = clock;
        this.collector = collector;
    }

    /**
     * Captures the {@link SystemInformationCollector.SystemInformation} from the collector and renders it.
     * If the collector provides no system information, nothing is written.
     *
     * @param builder     used to write the System Information to
     * @param currentSnapshot created for the current
     */
    @Override
    public void render(TextBuilder builder, MetricSnapshot currentSnapshot) {
        // Read once, before the capture, so every row of one render carries the same timestamp;
        // for example, a clock at millis 5000 stamps each row with "5000".
        String creationTimestamp = Long.toString(clock.millis());
        collector.captureSystemInformationState()
                .ifPresent(systemInformation -> renderSystemInformation(builder, systemInformation, creationTimestamp));
    }

    /**
     * {@link Instant#toEpochMilli()} returns a {@code long}.
     * It will throw an ArithmeticException for numeric overflow since it can only represent times
     * from {@link Long#MIN_VALUE} until {@link Long#MAX_VALUE} ms.
     * <p> A {@code null} instant is rendered as 0.
     *
     * @param given until this instant
     * @return millis from the UTC start of the epoch
     */
    long asUTCZonedInstant(Instant given) {
        // Example: Instant.ofEpochSecond(2) gives 2000, while a null instant gives 0, so a
        // consumer sees 0 whenever the time is not known.
        return given != null ? given.toEpochMilli(): 0;
    }

    /**
     * Renders the system information to the provided {@code textBuilder}.
     *
     * @param textBuilder
     * @param systemInformation
     * @param creationTimestamp
     */
    private void renderSystemInformation(TextBuilder textBuilder, SystemInformationCollector.SystemInformation systemInformation, String creationTimestamp) {
        // The order of these calls sets the output order: host and cluster rows first, then
        // deployment, snapshot and command log, then license; each section writes its own headers.
        renderOverviewInformation(textBuilder, creationTimestamp, systemInformation);
        renderDeploymentInformation(textBuilder, creationTimestamp, systemInformation);
        renderLicenseInformation(textBuilder, creationTimestamp, systemInformation);
    }

    /**
     * Renders the overview system information
     * <p>
     * 1. {@link HostInformation}
     * 2. {@link SystemInformationCollector.ClusterInformation}
     * <p>
     *
     * @param textBuilder
     * @param creationTimestamp
     * @param systemInformation
     */
    private void renderOverviewInformation(TextBuilder textBuilder, String creationTimestamp, SystemInformationCollector.SystemInformation systemInformation) {
        HostInformation hostInformation = systemInformation.getHostInformation();
        String hostName = hostInformation.getNonInetHostName();
        // The host start time may be null, in which case the hoststarttime tag is rendered as "0".
        long millisFromEpoch = asUTCZonedInstant(hostInformation.getHostStartTime());

        // The array must hold key/value pairs, because appendTags rejects an odd length. The
        // partitions tag passes MpInitiator.MP_INIT_PID as the filter argument to
        // concatPartitionIdsAndFilter.
        String[] tags = new String[]{
                "host_name", hostName,
                "hostid", Integer.toString(hostInformation.getHostId()),
                "version", hostInformation.getVersion(),
                "buildstring", hostInformation.getBuildString(),
                "hoststarttime", Long.toString(millisFromEpoch),
                "state", hostInformation.getNodeState().name(),
                "cpucores", Integer.toString(hostInformation.getCpuCores()),
                "cputhreads", Integer.toString(hostInformation.getCpuThreads()),
                "partitions", hostInformation.concatPartitionIdsAndFilter(MpInitiator.MP_INIT_PID),
                "leaders", hostInformation.concatLeaderPartitionIds(),
                "placementgroup", hostInformation.getPlacementGroup(),
                "region", hostInformation.getCloudNativeRegion(),
                "zone", hostInformation.getCloudNativeZone(),
                "v2", "1"
        };

        // The header declares the type gauge, while the row below goes through appendInfoRow and
        // so always has the value 1.
        appendHeader(textBuilder, "systeminformation_overview_host_info",
                "Host identity and software version.",
                "gauge");
        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_overview_host_info", tags);

        // The cluster row reuses the host name read above, so both overview rows carry the same
        // host_name label.
        SystemInformationCollector.ClusterInformation clusterInformation = systemInformation.getClusterInformation();
        // Here starttime is the raw long from getStartTime, unlike hoststarttime, which is
        // converted from an Instant through asUTCZonedInstant.
        tags = new String[]{
                "host_name", hostName,
                "clusterid", Integer.toString(clusterInformation.getClusterId()),
                "clusterstate", clusterInformation.getClusterState(),
                "clustersafety", clusterInformation.getClusterSafety(),
                "fullclustersize", Integer.toString(clusterInformation.getClusterSize()),
                "starttime", Long.toString(clusterInformation.getStartTime()),
                "kubernetes", Boolean.toString(clusterInformation.isRunningInKubernetes()),
                "replicationrole", clusterInformation.getReplicationRole(),
                "v2", "1"
        };

        appendHeader(textBuilder, "systeminformation_overview_cluster_info",
                "Status of the cluster.",
                "gauge");
        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_overview_cluster_info", tags);
    }

    /**
     * 1. {@link SystemInformationCollector.DeploymentSystemInformation}
     * 2. Snapshot settings
     * 3. Command log settings
     *
     * @param textBuilder
     * @param creationTimestamp
     * @param systemInformation
     */
    private void renderDeploymentInformation(TextBuilder textBuilder, String creationTimestamp, SystemInformationCollector.SystemInformation systemInformation) {
        HostInformation hostInformation = systemInformation.getHostInformation();
        SystemInformationCollector.DeploymentSystemInformation deploymentInformation = systemInformation.getDeploymentInformation();

        // The metrics tag is the literal "true" and is not read from the deployment. Durations are
        // written in milliseconds, so a heartbeat timeout of 90 seconds becomes "90000".
        String[] tags = new String[]{
                "host_name", hostInformation.getNonInetHostName(),
                "export", Boolean.toString(deploymentInformation.isExportEnabled()),
                "metrics", "true",
                "partitiondetection", Boolean.toString(deploymentInformation.isPartitionDetection()),
                "heartbeattimeout", Long.toString(deploymentInformation.getHeartbeatTimeout().toMillis()),
                "elasticduration", Long.toString(deploymentInformation.getElasticDuration().toMillis()),
                "elasticthroughput", Integer.toString(deploymentInformation.getElasticThroughput()),
                "temptablesmaxsize", Integer.toString(deploymentInformation.getTempTablesMaxSize()),
                "prioritiesenabled", Boolean.toString(deploymentInformation.isPrioritiesEnabled()),
                "drpriority", Integer.toString(deploymentInformation.getDrPriority()),
                "drrole", deploymentInformation.getDrRole(),
                "kfactor", Integer.toString(deploymentInformation.getKfactor()),
                "sitesperhost", Integer.toString(deploymentInformation.getSitesPerHost()),
                "v2", "1"
        };

        appendHeader(textBuilder,
                "systeminformation_deployment_info",
                "Configuration settings for additional features, including system settings.",
                "gauge");
        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_deployment_info", tags);

        // The tag set changes shape with the setting: when enabled it has six pairs, adding
        // frequency, retain and priority; when disabled it has only host_name,
        // snapshotenabled="false" and v2, so those labels are absent rather than empty.
        if (deploymentInformation.isSnapshotEnabled()) {
            tags = new String[]{
                    "host_name", hostInformation.getNonInetHostName(),
                    "snapshotenabled", "true",
                    "snapshotfrequency", deploymentInformation.getSnapshotFrequencyWithUnit(),
                    "snapshotretain", Integer.toString(deploymentInformation.getSnapshotRetain()),
                    "snapshotpriority", Integer.toString(deploymentInformation.getSnapshotPriority()),
                    "v2", "1"
            };
        } else {
            tags = new String[]{
                    "host_name", hostInformation.getNonInetHostName(),
                    "snapshotenabled", "false",
                    "v2", "1"
            };
        }
        // The header and row are written in both branches, so the snapshot metric is always
        // present and only its labels vary.
        appendHeader(textBuilder, "systeminformation_snapshot_info",
                "Configuration settings for automatic snapshots.",
                "gauge");
        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_snapshot_info", tags);

        // This follows the snapshot pattern: mode, fsync interval and max transactions are added
        // only when the command log is enabled.
        if (deploymentInformation.isCommandLogEnabled()) {
            tags = new String[]{
                    "host_name", hostInformation.getNonInetHostName(),
                    "commandlogenabled", "true",
                    "commandlogmode", deploymentInformation.getMode(),
                    "commandlogfreqtime", Integer.toString(deploymentInformation.getFsyncInterval()),
                    "commandlogfreqtxns", Integer.toString(deploymentInformation.getMaxTxns()),
                    "v2", "1"
            };
        } else {
            tags = new String[]{
                    "host_name", hostInformation.getNonInetHostName(),
                    "commandlogenabled", "false",
                    "v2", "1"
            };
        }
        appendHeader(textBuilder, "systeminformation_commandlog_info",
                "Configuration settings for command logs.",
                "gauge");

        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_commandlog_info", tags);
    }

    /**
     * Renders the license system information
     *
     * @param textBuilder
     * @param creationTimestamp
     * @param systemInformation
     */
    private void renderLicenseInformation(TextBuilder textBuilder, String creationTimestamp, SystemInformationCollector.SystemInformation systemInformation) {
        HostInformation hostInformation = systemInformation.getHostInformation();
        SystemInformationCollector.LicenseInformation licenseInformation = systemInformation.getLicenseInformation();

        // A null expiration date is rendered as an expiration of "0".
        long millisFromEpoch = asUTCZonedInstant(licenseInformation.getExpirationDate());
        // The label name for the limit depends on the licensing mode: with a core limit,
        // getMaxLimit is reported under corecount_max, otherwise under hostcount_max. For example,
        // a core limit of 16 yields corecount_max="16".
        String propertyName = licenseInformation.isUsingCoreLimit()?"corecount_max":"hostcount_max";

        String[] tags = new String[]{
                "host_name", hostInformation.getNonInetHostName(),
                "expiration", Long.toString(millisFromEpoch),
                propertyName, Integer.toString(licenseInformation.getMaxLimit()),
                "v2", "1"
        };

        appendHeader(textBuilder, "systeminformation_license_info",
                "License details.",
                "gauge");
        // The row value is 1 like the other info rows, so the license details live only in the
        // tags.
        appendInfoRow(textBuilder, creationTimestamp, "systeminformation_license_info", tags);
    }
}
