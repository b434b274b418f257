/* Stands in for the server core: the deployment's ssl element. */
package org.galdevo.compiler.deploymentfile;

public class SslType {
    protected boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
