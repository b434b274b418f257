/* Stands in for the server core: the loaded catalog and deployment. */
package org.galdevo;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.catalog.Database;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.NodeSettings;

public class CatalogContext {
    public final Cluster cluster;
    private final DeploymentType m_deployment;

    public Cluster getCluster() {
        return cluster;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }

    public final Database database;
    private final ClusterSettings m_clusterSettings;
    private final NodeSettings m_nodeSettings;
    private final int m_catalogVersion;

    public CatalogContext(Cluster cluster, Database database, DeploymentType deployment,
            ClusterSettings clusterSettings, NodeSettings nodeSettings, int catalogVersion) {
        this.cluster = cluster;
        this.database = database;
        m_deployment = deployment;
        m_clusterSettings = clusterSettings;
        m_nodeSettings = nodeSettings;
        m_catalogVersion = catalogVersion;
    }

    /** A catalog of only a database */
    public CatalogContext(Database database) {
        this(null, database, null, null, null, 0);
    }

    public Database getDatabase() {
        return database;
    }

    public ClusterSettings getClusterSettings() {
        return m_clusterSettings;
    }

    public NodeSettings getNodeSettings() {
        return m_nodeSettings;
    }

    public int getCatalogVersion() {
        return m_catalogVersion;
    }

}
