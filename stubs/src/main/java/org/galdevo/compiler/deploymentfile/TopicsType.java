/* Stands in for the server core: the deployment's topics element. */
package org.galdevo.compiler.deploymentfile;

public class TopicsType {
    protected boolean enabled;
    protected String threadpool;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getThreadpool() {
        return threadpool;
    }

    public void setThreadpool(String value) {
        this.threadpool = value;
    }
}
