/* Stands in for the server core: the deployment file. */
package org.galdevo.compiler.deploymentfile;

public class DeploymentType {
    private final ClusterType m_cluster = new ClusterType();

    public ClusterType getCluster() {
        return m_cluster;
    }
}
