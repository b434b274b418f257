/* Stands in for the server core: the deployment's metrics element. */
package org.galdevo.compiler.deploymentfile;

public class MetricsType {
    protected boolean enabled;
    protected String interval;
    protected String retain;
    protected Integer maxbuffersize;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String value) {
        this.interval = value;
    }

    public String getRetain() {
        return retain;
    }

    public void setRetain(String value) {
        this.retain = value;
    }

    public Integer getMaxbuffersize() {
        return maxbuffersize;
    }

    public void setMaxbuffersize(Integer value) {
        this.maxbuffersize = value;
    }
}
