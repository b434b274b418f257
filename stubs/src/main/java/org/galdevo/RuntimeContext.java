/* Stands in for the server core: process-wide runtime facts. */
package org.galdevo;

public class RuntimeContext {
    private static final RuntimeContext s_instance = new RuntimeContext();

    public static RuntimeContext getInstance() {
        return s_instance;
    }

    public String getAdminScriptName() {
        return System.getProperty("galdevo.admin.script", "galdevoadmin");
    }
}
