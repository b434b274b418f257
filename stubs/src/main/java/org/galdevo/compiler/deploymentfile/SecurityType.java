/* Stands in for the server core: the deployment's security element. */
package org.galdevo.compiler.deploymentfile;

public class SecurityType {
    protected boolean enabled;
    protected String provider;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String value) {
        this.provider = value;
    }
}
