/* Stands in for the server core: miscellaneous helpers. */
package org.galdevo.utils;

public class MiscUtils {
    /** This build carries the enterprise components. */
    public static boolean isPro() {
        return true;
    }
}
