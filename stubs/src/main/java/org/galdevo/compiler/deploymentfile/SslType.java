/* Stands in for the server core: the deployment's ssl element. */
package org.galdevo.compiler.deploymentfile;

public class SslType {
    protected boolean enabled;
    protected boolean external;

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean value) {
        this.external = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
