/* Stands in for the server core: the deployment's topics element. */
package org.galdevo.compiler.deploymentfile;

public class TopicsType {
    protected boolean enabled;
    protected String threadpool;
    protected Broker broker;

    /** The broker settings: a list of properties. */
    public static class Broker {
        protected java.util.List<PropertyType> property;

        public java.util.List<PropertyType> getProperty() {
            if (property == null) {
                property = new java.util.ArrayList<>();
            }
            return property;
        }
    }

    public Broker getBroker() {
        return broker;
    }

    public void setBroker(Broker value) {
        this.broker = value;
    }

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
