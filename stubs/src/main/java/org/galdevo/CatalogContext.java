/* Stands in for the server core: the loaded catalog and deployment. */
package org.galdevo;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public class CatalogContext {
    public final Cluster cluster;
    private final DeploymentType m_deployment;

    public CatalogContext(Cluster cluster, DeploymentType deployment) {
        this.cluster = cluster;
        m_deployment = deployment;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }
}
