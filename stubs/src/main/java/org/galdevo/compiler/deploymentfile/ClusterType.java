/* Stands in for the server core: the cluster element of the deployment file. */
package org.galdevo.compiler.deploymentfile;

public class ClusterType {
    private int m_kfactor = 0;

    public int getKfactor() {
        return m_kfactor;
    }
}
