/* Stands in for the server core: the static entry to the running host. */
package org.galdevo;

public class GaldeVo {
    private static volatile GaldeVoInterface s_instance;

    /** The running host, created by the start after the licence check. */
    public static GaldeVoInterface instance() {
        return s_instance;
    }

    public static void setInstance(GaldeVoInterface instance) {
        s_instance = instance;
    }
}
