/* Stands in for the server core: the deployment's cluster element. */
package org.galdevo.compiler.deploymentfile;

public class ClusterType {
    protected int hostcount;
    protected int sitesperhost;
    protected int kfactor;

    public int getHostcount() {
        return hostcount;
    }

    public void setHostcount(int value) {
        this.hostcount = value;
    }

    public int getSitesperhost() {
        return sitesperhost;
    }

    public void setSitesperhost(int value) {
        this.sitesperhost = value;
    }

    public int getKfactor() {
        return kfactor;
    }

    public void setKfactor(int value) {
        this.kfactor = value;
    }
}
