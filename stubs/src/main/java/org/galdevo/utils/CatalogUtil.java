/* Stands in for the server core: catalog helpers. */
package org.galdevo.utils;

public class CatalogUtil {
    private static volatile boolean s_exportEnabled = false;

    public static boolean isExportEnabled() {
        return s_exportEnabled;
    }

    public static void setExportEnabled(boolean enabled) {
        s_exportEnabled = enabled;
    }
}
