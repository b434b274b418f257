/*
 * Gathers a point-in-time report of host, cluster, deployment and license facts from a running
 * instance. captureSystemInformationState first asks the host collector for host data, then
 * CatalogWrapper.fromCatalog walks the catalog and yields empty if any required piece is absent.
 * Only when the wrapper exists does createSystemInformation build the cluster, snapshot,
 * deployment and license parts and bundle them into a SystemInformation. The nested classes are
 * immutable holders, though the snapshot and command-log holders keep catalog object references
 * and read them on each getter call rather than copying values up front.
 */
package org.galdevo.metrics.collector;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.galdevo.CatalogContext;
import org.galdevo.OperationMode;
import org.galdevo.GaldeVoInterface;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.CommandLog;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Deployment;
import org.galdevo.catalog.Priorities;
import org.galdevo.catalog.SnapshotSchedule;
import org.galdevo.catalog.Systemsettings;
import org.galdevo.licensing.Licensing;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.NodeSettings;
import org.galdevo.utils.CatalogUtil;

/**
 * Captures information related to host, cluster, deployment, and license.
 */
public class SystemInformationCollector {
    /**
     * Source of the catalog context, config, cluster create time, mode, master-only flag and
     * licensing; it is consulted afresh on every capture, so each report reflects current state.
     */
    private final GaldeVoInterface instance;
    /**
     * Supplies the host part of the report; it is queried once per capture.
     */
    private final HostInformationCollector hostInformationCollector;

    public SystemInformationCollector(GaldeVoInterface galdevo, HostInformationCollector hostInformationCollector) {
        this.instance = galdevo;
        this.hostInformationCollector = hostInformationCollector;
    }

    /**
     * Host information is fetched before the catalog is checked, so the host collector runs even
     * when the result turns out empty. An incomplete catalog gives Optional.empty() and never a
     * partly filled SystemInformation.
     */
    public Optional<SystemInformation> captureSystemInformationState() {
        HostInformation hostInformation = hostInformationCollector.getHostInformation();
        // The mapping step runs only when fromCatalog found every required catalog entry.
        return CatalogWrapper.fromCatalog(instance.getCatalogContext())
                .map(catalogWrapper -> createSystemInformation(catalogWrapper, hostInformation));
    }

    @NotNull
    private SystemInformation createSystemInformation(CatalogWrapper catalogWrapper, HostInformation hostInformation) {
        // A null config counts as not running under Kubernetes rather than failing; getConfig is
        // called twice, once for the null check and once for the flag.
        boolean isRunningInKubernetes = instance.getConfig() != null && instance.getConfig().runningUnderKubernetes();

        // The master-only flag is passed as the clusterSafety argument, which ClusterInformation
        // later reports as "REDUCED" when true.
        ClusterInformation clusterInformation = new ClusterInformation(catalogWrapper.getHostCount(),
                instance.getClusterCreateTime(), instance.getMode(), instance.isMasterOnly(),
                catalogWrapper.getDrClusterId(), isRunningInKubernetes, catalogWrapper.getDrRole());

        // The schedule is never null here, because fromCatalog returns empty when the "default"
        // entry is missing.
        SnapshotInformation snapshotInformation = new SnapshotInformation(catalogWrapper.getDefaultSnapshotSchedule());
        DeploymentSystemInformation deploymentInformation =
                getDeploymentSystemInformation(catalogWrapper, snapshotInformation);

        // The licensing object is read at once in the LicenseInformation constructor, so a null
        // from getLicensing would raise a NullPointerException here.
        LicenseInformation licenseInformation = new LicenseInformation(instance.getLicensing());

        return new SystemInformation(hostInformation, clusterInformation, deploymentInformation, licenseInformation);
    }

    /**
     * Flattened copy of the catalog values the report needs. Instances made by fromCatalog always
     * carry a non-null deployment map, command log, default snapshot schedule, system settings and
     * priorities entry, which lets the builder methods use them without further checks.
     */
    public static class CatalogWrapper {
        private final int hostCount;
        private final int drClusterId;
        private final String drRole;
        private final CatalogMap<Deployment> deployment;
        private final CommandLog commandLog;
        private final int localSitesCount;
        private final boolean networkpartition;
        private final int heartbeatTimeout;
        private final SnapshotSchedule defaultSnapshotSchedule;
        private final int kfactor;
        private final Systemsettings systemSettings;
        private final Priorities priorities;

        public CatalogWrapper(int hostCount, int drClusterId, String drRole, CatalogMap<Deployment> deployment, CommandLog commandLog, int localSitesCount, boolean networkpartition, int heartbeatTimeout, SnapshotSchedule defaultSnapshotSchedule, int kfactor, Systemsettings systemSettings, Priorities priorities) {
            this.hostCount = hostCount;
            this.drClusterId = drClusterId;
            this.drRole = drRole;
            this.deployment = deployment;
            this.commandLog = commandLog;
            this.localSitesCount = localSitesCount;
            this.networkpartition = networkpartition;
            this.heartbeatTimeout = heartbeatTimeout;
            this.defaultSnapshotSchedule = defaultSnapshotSchedule;
            this.kfactor = kfactor;
            this.systemSettings = systemSettings;
            this.priorities = priorities;
        }

        /**
         * Walks the catalog in a fixed order and returns empty at the first missing piece:
         * context, cluster, cluster settings, deployment map, log config map and its "log" entry,
         * node settings, database, snapshot schedule map and its "default" entry, the "deployment"
         * entry, then the system settings and priorities maps and their entries. Each lookup uses
         * a fixed string key, so a catalog that names those entries differently yields empty.
         */
        public static Optional<CatalogWrapper> fromCatalog(CatalogContext catalog) {
            if (catalog == null) {
                return Optional.empty();
            }

            Cluster cluster = catalog.getCluster();
            if (cluster == null) {
                return Optional.empty();
            }
            // The DR id and role are read before later checks; if a later step returns empty they
            // are simply discarded.
            int drClusterId = cluster.getDrclusterid();
            String drRole = cluster.getDrrole();

            ClusterSettings clusterSettings = catalog.getClusterSettings();
            if (clusterSettings == null) {
                return Optional.empty();
            }
            int hostCount = clusterSettings.hostcount();

            CatalogMap<Deployment> deployment = cluster.getDeployment();
            if (deployment == null) {
                return Optional.empty();
            }

            CatalogMap<CommandLog> logconfig = cluster.getLogconfig();
            if (logconfig == null) {
                return Optional.empty();
            }
            // Only the entry keyed "log" is used; any other command log entries are ignored.
            CommandLog log = logconfig.get("log");
            if (log == null) {
                return Optional.empty();
            }

            NodeSettings nodeSettings = catalog.getNodeSettings();
            if (nodeSettings == null) {
                return Optional.empty();
            }

            // Local site count, partition detection and heartbeat timeout are plain values, so no
            // null checks are needed for them.
            int localSitesCount = nodeSettings.getLocalSitesCount();
            boolean networkpartition = cluster.getNetworkpartition();
            int heartbeatTimeout = cluster.getHeartbeattimeout();

            Database database = catalog.getDatabase();
            if (database == null) {
                return Optional.empty();
            }

            CatalogMap<SnapshotSchedule> snapshotSchedule = database.getSnapshotschedule();
            if (snapshotSchedule == null) {
                return Optional.empty();
            }

            SnapshotSchedule defaultSnapshotSchedule = snapshotSchedule.get("default");
            if (defaultSnapshotSchedule == null) {
                return Optional.empty();
            }

            // The wrapper keeps the whole deployment map, while kfactor and system settings come
            // from its single "deployment" entry.
            Deployment clusterDeployment = deployment.get("deployment");
            if (clusterDeployment == null) {
                return Optional.empty();
            }

            int kfactor = clusterDeployment.getKfactor();

            // The system settings and priorities lookups each need both the map and the named
            // entry; a missing map or missing entry both give empty.
            CatalogMap<Systemsettings> systemSettings = clusterDeployment.getSystemsettings();
            if (systemSettings == null)
                return Optional.empty();

            Systemsettings systemSettingsEntry = systemSettings.get("systemsettings");
            if (systemSettingsEntry == null)
                return Optional.empty();

            CatalogMap<Priorities> priorities = systemSettingsEntry.getPriorities();
            if (priorities == null)
                return Optional.empty();

            Priorities priorityEntry = priorities.get("priorities");
            if (priorityEntry == null)
                return Optional.empty();

            // Reached only after every check passed, so each reference field of the new wrapper is
            // non-null.
            return Optional.of(new CatalogWrapper(hostCount, drClusterId, drRole, deployment, log, localSitesCount, networkpartition, heartbeatTimeout, defaultSnapshotSchedule, kfactor, systemSettingsEntry, priorityEntry));
        }


        public int getHostCount() {
            return hostCount;
        }

        public int getDrClusterId() {
            return drClusterId;
        }

        public String getDrRole() {
            return drRole;
        }

        public CatalogMap<Deployment> getDeployment() {
            return deployment;
        }

        public CommandLog getCommandLog() {
            return commandLog;
        }

        public int getLocalSitesCount() {
            return localSitesCount;
        }

        public boolean getNetworkpartition() {
            return networkpartition;
        }

        /**
         * The int field is widened to long here; the builder passes it straight to
         * Duration.ofSeconds.
         */
        public long getHeartbeatTimeout() {
            return heartbeatTimeout;
        }

        public SnapshotSchedule getDefaultSnapshotSchedule() {
            return defaultSnapshotSchedule;
        }

        public int getKfactor() {
            return kfactor;
        }

        public Systemsettings getSystemSettings() {
            return systemSettings;
        }

        public Priorities getPriorities() {
            return priorities;
        }
    }

    /**
     * Chooses priority values by the priorities flag: when enabled, snapshot and DR priority both
     * come from the priorities entry; when disabled, snapshot priority falls back to the system
     * settings value and DR priority is fixed at -1. For example, flag false and system settings
     * snapshot priority 6 give snapshotPriority 6 and drPriority -1. Heartbeat timeout and elastic
     * duration are stored as seconds, so a heartbeat of 90 becomes a Duration of 1 minute 30
     * seconds. The export flag comes from the static CatalogUtil call, not from the wrapper.
     */
    @NotNull
    private static DeploymentSystemInformation getDeploymentSystemInformation(CatalogWrapper catalogWrapper, SnapshotInformation snapshotInformation) {
        Systemsettings sysSettings = catalogWrapper.getSystemSettings();
        Priorities priorities = catalogWrapper.getPriorities();
        // These three values are non-null because the wrapper came from fromCatalog.
        CommandLog commandLog = catalogWrapper.getCommandLog();

        // The command log is wrapped so its getters are read lazily when the report is consumed.
        CommandLogInformation commandLogInformation = new CommandLogInformation(commandLog);
        return new DeploymentSystemInformation(snapshotInformation, catalogWrapper.getKfactor(),
                catalogWrapper.getLocalSitesCount(), priorities.getEnabled(),
                priorities.getEnabled() ? priorities.getSnapshotpriority() : sysSettings.getSnapshotpriority(),
                priorities.getEnabled() ? priorities.getDrpriority() : -1, catalogWrapper.getDrRole(),
                commandLogInformation, CatalogUtil.isExportEnabled(), catalogWrapper.getNetworkpartition(),
                Duration.ofSeconds(catalogWrapper.getHeartbeatTimeout()), Duration.ofSeconds(sysSettings.getElasticduration()),
                sysSettings.getElasticthroughput(), sysSettings.getTemptablemaxsize());
    }

    /**
     * Cluster-level facts; the mode and safety flag are kept in raw form and turned into strings
     * only when read.
     */
    public static class ClusterInformation {
        private final int clusterSize;
        private final long startTime;
        private final OperationMode clusterState;
        private final boolean clusterSafety;
        private final int clusterId;
        private final boolean runningInKubernetes;
        private final String replicationRole;

        public ClusterInformation(int clusterSize,
                                  long startTime,
                                  OperationMode clusterState,
                                  boolean clusterSafety,
                                  int clusterId,
                                  boolean runningInKubernetes,
                                  String replicationRole) {
            this.clusterSize = clusterSize;
            this.startTime = startTime;
            this.clusterState = clusterState;
            this.clusterSafety = clusterSafety;
            this.clusterId = clusterId;
            this.runningInKubernetes = runningInKubernetes;
            this.replicationRole = replicationRole;
        }

        public int getClusterSize() {
            return clusterSize;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Converted on each call; a null mode passed to the constructor would make this throw a
         * NullPointerException.
         */
        public String getClusterState() {
            return clusterState.toString();
        }

        /**
         * Maps the master-only flag to a label: true gives "REDUCED", false gives "FULL".
         */
        public String getClusterSafety() {
            return clusterSafety ? "REDUCED" : "FULL";
        }

        public int getClusterId() {
            return clusterId;
        }

        public boolean isRunningInKubernetes() {
            return runningInKubernetes;
        }

        public String getReplicationRole() {
            return replicationRole;
        }

    }

    /**
     * Deployment facts held partly as plain values and partly through the snapshot and command-log
     * helpers. The snapshot and command-log getters delegate to those helpers, so they throw a
     * NullPointerException if a helper was built around a null schedule or log; with this
     * collector those are never null.
     */
    public static class DeploymentSystemInformation {
        private final SnapshotInformation snapshotInformation;
        private final int kfactor;
        private final int sitesPerHost;
        private final int snapshotPriority;
        private final boolean prioritiesEnabled;
        private final int drPriority;
        private final String drRole;
        private final CommandLogInformation commandLogInformation;
        private final boolean exportEnabled;
        private final boolean partitionDetection;
        private final Duration heartbeatTimeout;
        private final Duration elasticDuration;
        private final int elasticThroughput;
        private final int tempTablesMaxSize;

        public DeploymentSystemInformation(SnapshotInformation snapshotInformation,
                                           int kfactor,
                                           int sitesPerHost,
                                           boolean prioritiesEnabled,
                                           int snapshotPriority,
                                           int drPriority,
                                           String drRole,
                                           CommandLogInformation commandLogInformation,
                                           boolean exportEnabled,
                                           boolean partitionDetection,
                                           Duration heartbeatTimeout,
                                           Duration elasticDuration,
                                           int elasticThroughput,
                                           int tempTablesMaxSize) {
            this.snapshotInformation = snapshotInformation;
            this.kfactor = kfactor;
            this.sitesPerHost = sitesPerHost;
            this.snapshotPriority = snapshotPriority;
            this.commandLogInformation = commandLogInformation;
            this.exportEnabled = exportEnabled;
            this.partitionDetection = partitionDetection;
            this.heartbeatTimeout = heartbeatTimeout;
            this.elasticDuration = elasticDuration;
            this.elasticThroughput = elasticThroughput;
            this.tempTablesMaxSize = tempTablesMaxSize;
            this.prioritiesEnabled = prioritiesEnabled;
            this.drPriority = drPriority;
            this.drRole = drRole;
        }

        public int getKfactor() {
            return kfactor;
        }

        public int getSitesPerHost() {
            return sitesPerHost;
        }

        public boolean isSnapshotEnabled() {
            return snapshotInformation.isEnabled();
        }

        public int getSnapshotRetain() {
            return snapshotInformation.getRetain();
        }

        public int getSnapshotFrequency() {
            return snapshotInformation.getFrequency();
        }

        public String getSnapshotFrequencyUnit() {
            return snapshotInformation.getFrequencyUnit();
        }

        /**
         * Joins number and unit with no separator, so frequency 30 and unit "h" give "30h".
         */
        public String getSnapshotFrequencyWithUnit() {
            return getSnapshotFrequency() + getSnapshotFrequencyUnit();
        }

        public boolean isCommandLogEnabled() {
            return commandLogInformation.isEnabled();
        }

        public boolean isSynchronous() {
            return commandLogInformation.isSynchronous();
        }

        /**
         * Derived from the synchronous flag alone, so a disabled command log still reports "sync"
         * or "async".
         */
        public String getMode() {
            return commandLogInformation.getMode();
        }

        public int getFsyncInterval() {
            return commandLogInformation.getFsyncInterval();
        }

        public int getMaxTxns() {
            return commandLogInformation.getMaxTxns();
        }

        public int getSnapshotPriority() {
            return snapshotPriority;
        }

        public boolean isPrioritiesEnabled() {
            return prioritiesEnabled;
        }

        /**
         * Holds -1 whenever priorities were disabled at build time.
         */
        public int getDrPriority() {
            return drPriority;
        }

        public String getDrRole() {
            return drRole;
        }
        public boolean isExportEnabled() {
            return exportEnabled;
        }

        public boolean isPartitionDetection() {
            return partitionDetection;
        }

        public Duration getHeartbeatTimeout() {
            return heartbeatTimeout;
        }

        public Duration getElasticDuration() {
            return elasticDuration;
        }

        public int getElasticThroughput() {
            return elasticThroughput;
        }

        public int getTempTablesMaxSize() {
            return tempTablesMaxSize;
        }
    }

    /**
     * Reads snapshot settings from the schedule on each call. A null schedule reads as disabled,
     * while the retain and frequency getters throw a NullPointerException through requireNonNull
     * in that case.
     */
    public static class SnapshotInformation {
        private final SnapshotSchedule schedule;

        public SnapshotInformation(SnapshotSchedule schedule) {
            this.schedule = schedule;
        }

        public boolean isEnabled() {
            // False both for a null schedule and for a present schedule that is switched off.
            return schedule != null && schedule.getEnabled();
        }

        public int getRetain() {
            return Objects.requireNonNull(schedule).getRetain();
        }

        public int getFrequency() {
            return Objects.requireNonNull(schedule).getFrequencyvalue();
        }
        public String getFrequencyUnit() {
            return Objects.requireNonNull(schedule).getFrequencyunit();
        }
    }

    /**
     * Reads command log settings on each call. A null log reads as disabled, while the other
     * getters throw a NullPointerException through requireNonNull.
     */
    public static class CommandLogInformation {
        private final CommandLog commandLog;

        public CommandLogInformation(CommandLog commandLog) {
            this.commandLog = commandLog;
        }

        public boolean isEnabled() {
            return commandLog != null && commandLog.getEnabled();
        }

        public boolean isSynchronous() {
            return Objects.requireNonNull(commandLog).getSynchronous();
        }

        public String getMode() {
            // Returns "sync" when the log is synchronous and "async" otherwise.
            return Objects.requireNonNull(commandLog).getSynchronous() ? "sync" : "async";
        }

        public int getFsyncInterval() {
            return Objects.requireNonNull(commandLog).getFsyncinterval();
        }

        public int getMaxTxns() {
            return Objects.requireNonNull(commandLog).getMaxtxns();
        }
    }

    /**
     * Copies the three license values once in the constructor, so later license changes do not
     * show in an existing instance.
     */
    public static class LicenseInformation {
        private final int maxLimit;
        private final boolean usesCoreLimit;
        private final Instant expirationDate;

        public LicenseInformation(Licensing licensing) {
            // A single limit whose meaning depends on usesCoreLimit: a core count when that flag
            // is true, otherwise a host count.
            this.maxLimit = licensing.getHostOrCoreLimit();
            this.usesCoreLimit = licensing.useCoreLimit();
            this.expirationDate = licensing.getLicenseExpirationDate();
        }

        public int getMaxLimit() {
            return maxLimit;
        }

        public boolean isUsingCoreLimit() {
            return usesCoreLimit;
        }

        public Instant getExpirationDate() {
            return expirationDate;
        }

    }

    /**
     * Top-level result holding the four report parts; it stores whatever references it is given
     * and checks none of them.
     */
    public static class SystemInformation {
        private final HostInformation hostInformation;
        private final ClusterInformation clusterInformation;
        private final DeploymentSystemInformation deploymentInformation;
        private final LicenseInformation licenseInformation;

        public SystemInformation(HostInformation hostInformation,
                                 ClusterInformation clusterInformation,
                                 DeploymentSystemInformation deploymentInformation,
                                 LicenseInformation licenseInformation) {
            this.hostInformation = hostInformation;
            this.clusterInformation = clusterInformation;
            this.deploymentInformation = deploymentInformation;
            this.licenseInformation = licenseInformation;
        }

        public HostInformation getHostInformation() {
            return hostInformation;
        }

        public ClusterInformation getClusterInformation() {
            return clusterInformation;
        }

        public DeploymentSystemInformation getDeploymentInformation() {
            return deploymentInformation;
        }

        public LicenseInformation getLicenseInformation() {
            return licenseInformation;
        }

    }

}
