/*
 * Estimates how much heap the metric system needs, in megabytes, from the size of a catalog. For
 * each feature area it counts the matching catalog objects (procedures, tables, tasks, topics,
 * connectors, import configurations, and whether DR is enabled). It then multiplies that count by
 * the per-type metric counts of the metric-name group for that area, which MetricsUtil.createGroup
 * builds from name prefixes. The IO area uses a fixed count of 10. A null catalog yields 0; any
 * other catalog yields at least 1.
 */
package org.galdevo.metrics.v1.internal.catalog;

import org.HdrHistogram_voltpatches.IntCountsHistogram;
import org.galdevo.CatalogContext;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.Task;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.ImportType;
import org.galdevo.metrics.v1.api.VoltMetricType;
import org.galdevo.metrics.v1.internal.Histogram;

/**
 * Calculates the amount of heap needed by the metric system, in mb.
 */
public class MetricHeapCalculator {
    /**
     * Measured once at class load by building a real IntCountsHistogram with Histogram.inf as the
     * highest trackable value and 2 significant digits, then reading its estimated footprint.
     */
    private static final int HISTOGRAM_INF_2_BYTES = histogramBytes(Histogram.inf, 2);
    private static final int COUNTER_DESCRIPTOR_BYTES = 8;
    private static final int HISTOGRAM_DESCRIPTOR_BYTES = 112;

    /**
     * Each area adds count times per-metric cost, where the cost comes from getEstimateHeapBytes;
     * the total is converted to megabytes only at the end, so small areas are not rounded away
     * individually.
     */
    public static long computeMinimumHeapRqt(CatalogContext catalog) {
        long estimateHeapBytes = 0;
        if (catalog != null) {

            int proceduresCount = getProceduresCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(proceduresCount, MetricsUtil.createGroup("PROCEDURE", "INITIATOR"));

            int tablesCount = getTableCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(tablesCount, MetricsUtil.createGroup("TABLE", "COMPACTION", "MEMORY", "INDEX", "SNAPSHOT", "TTL"));

            int taskCount = getScheduledTaskCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(taskCount, MetricsUtil.createGroup("SCHEDULER"));

            int topicsCount = getScheduledTopicsCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(topicsCount, MetricsUtil.createGroup("TOPIC"));

            int exportsCount = getExportersCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(exportsCount, MetricsUtil.createGroup("EXPORT"));

            int importsCount = getImportersCount(catalog);
            estimateHeapBytes += getEstimateHeapBytes(importsCount, MetricsUtil.createGroup("IMPORTER"));

            int drCount = hasDr(catalog);
            estimateHeapBytes += getEstimateHeapBytes(drCount, MetricsUtil.createGroup("DR"));

            // The IO group is charged for a fixed count of 10 whatever the catalog holds.
            estimateHeapBytes += getEstimateHeapBytes(10L, MetricsUtil.createGroup("IO")); // assumed number of files/connections

            // Divides by 1 MiB with integer division and floors at 1, so 500,000 bytes becomes 1
            // and 3,500,000 bytes becomes 3.
            estimateHeapBytes = Math.max(1L, estimateHeapBytes / (1024L * 1024L));
        }
        return estimateHeapBytes;
    }

    /**
     * The group array is indexed by VoltMetricType ordinal. The counter and gauge terms each
     * appear twice, so each counter or gauge costs 16 bytes per counted object. Each histogram
     * costs its measured footprint plus 112 bytes, and each metadata metric costs 2048 bytes.
     * Example: count 5, 2 counters, 1 gauge, 1 metadata entry gives 160 + 80 + 10,240 = 10,480
     * bytes. Since count is a long, the products are computed in long arithmetic.
     */
    private static long getEstimateHeapBytes(long count, int[] group) {
        long estimateHeapBytes = count * group[VoltMetricType.COUNTER.ordinal()] * COUNTER_DESCRIPTOR_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.GAUGE.ordinal()] * COUNTER_DESCRIPTOR_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.HISTOGRAM.ordinal()] * HISTOGRAM_INF_2_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.COUNTER.ordinal()] * COUNTER_DESCRIPTOR_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.GAUGE.ordinal()] * COUNTER_DESCRIPTOR_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.HISTOGRAM.ordinal()] * HISTOGRAM_DESCRIPTOR_BYTES;
        estimateHeapBytes += count * group[VoltMetricType.METADATA.ordinal()] * 1024L * 2;
        return estimateHeapBytes;
    }

    /**
     * Returns 1 if the cluster has either the DR producer or the DR consumer enabled, otherwise 0,
     * so DR metrics are charged at most once.
     */
    private static int hasDr(CatalogContext catalog) {
        int featuresEnabled = 0;
        Cluster cluster = catalog.getCluster();
        if (cluster != null && (cluster.getDrproducerenabled() || cluster.getDrconsumerenabled())) {
            featuresEnabled++;
        }
        return featuresEnabled;
    }

    /**
     * A missing database or procedure map counts as zero rather than failing; the table, task,
     * topic and connector counters below follow the same pattern.
     */
    private static int getProceduresCount(CatalogContext catalog) {
        int featuresEnabled = 0;
        Database database = catalog.getDatabase();
        if (database != null) {
            CatalogMap<Procedure> procedures = database.getProcedures();
            if (procedures != null) {
                featuresEnabled += procedures.size();
            }
        }
        return featuresEnabled;
    }

    private static int getTableCount(CatalogContext catalog) {
        int featuresEnabled = 0;
        Database database = catalog.getDatabase();
        if (database != null) {
            CatalogMap<Table> tables = database.getTables();
            if (tables != null) {
                featuresEnabled += tables.size();
            }
        }
        return featuresEnabled;
    }

    private static int getScheduledTaskCount(CatalogContext catalog) {
        int featuresEnabled = 0;
        Database database = catalog.getDatabase();
        if (database != null) {
            CatalogMap<Task> tasks = database.getTasks();
            if (tasks != null) {
                featuresEnabled += tasks.size();
            }
        }
        return featuresEnabled;
    }

    private static int getScheduledTopicsCount(CatalogContext catalog) {
        int featuresEnabled = 0;
        Database database = catalog.getDatabase();
        if (database != null) {
            CatalogMap<Topic> topics = database.getTopics();
            if (topics != null) {
                featuresEnabled += topics.size();
            }
        }
        return featuresEnabled;
    }

    private static int getExportersCount(CatalogContext catalog) {
        int featuresEnabled = 0;
        Database database = catalog.getDatabase();
        if (database != null) {
            CatalogMap<Connector> connectors = database.getConnectors();
            if (connectors != null) {
                featuresEnabled += connectors.size();
            }
        }
        return featuresEnabled;
    }

    /**
     * Counts the configuration entries under the deployment's import element; a missing deployment
     * or import element counts as zero.
     */
    private static int getImportersCount(CatalogContext catalogContext) {
        int featuresEnabled = 0;
        DeploymentType deployment = catalogContext.getDeployment();
        if (deployment != null) {
            ImportType anImport = deployment.getImport();
            if (anImport != null) {
                featuresEnabled += anImport.getConfiguration().size();
            }
        }
        return featuresEnabled;
    }

    /**
     * Builds a throwaway histogram only to ask for its estimated footprint.
     */
    private static int histogramBytes(long highestTrackableValue, int significantValueDigits) {
        IntCountsHistogram histogram = new IntCountsHistogram(highestTrackableValue, significantValueDigits);
        return histogram.getEstimatedFootprintInBytes();
    }
}
