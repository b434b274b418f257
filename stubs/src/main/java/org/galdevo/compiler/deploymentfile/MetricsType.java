/* Stands in for the server core: the metrics element of the deployment file. */
package org.galdevo.compiler.deploymentfile;

public class MetricsType {
    protected Boolean enabled;
    protected String interval;
    protected Integer retain;
    protected Integer maxbuffersize;
    protected Integer port;

    public boolean isEnabled() {
        return enabled == null ? false : enabled;
    }

    public void setEnabled(Boolean value) {
        enabled = value;
    }

    /** The collection interval, e.g. "60s" (the default) or "500ms". */
    public String getInterval() {
        return interval == null ? "60s" : interval;
    }

    public void setInterval(String value) {
        interval = value;
    }

    public int getRetain() {
        return retain == null ? 2 : retain;
    }

    public void setRetain(Integer value) {
        retain = value;
    }

    /** The size of the metrics buffer, in megabytes. */
    public int getMaxbuffersize() {
        return maxbuffersize == null ? 16 : maxbuffersize;
    }

    public void setMaxbuffersize(Integer value) {
        maxbuffersize = value;
    }

    /** The port of the metrics endpoint. */
    public int getPort() {
        return port == null ? 11781 : port;
    }

    public void setPort(Integer value) {
        port = value;
    }
}
