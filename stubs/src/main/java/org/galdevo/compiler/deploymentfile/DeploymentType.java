/* Stands in for the server core: the deployment file. */
package org.galdevo.compiler.deploymentfile;

public class DeploymentType {
    private final ClusterType m_cluster = new ClusterType();

    public ClusterType getCluster() {
        return m_cluster;
    }

    private MetricsType m_metrics;
    private ImportType m_import;

    /** Null when the deployment has no metrics element. */
    public MetricsType getMetrics() {
        return m_metrics;
    }

    public void setMetrics(MetricsType metrics) {
        m_metrics = metrics;
    }

    public ImportType getImport() {
        return m_import;
    }

    public void setImport(ImportType importType) {
        m_import = importType;
    }

}
