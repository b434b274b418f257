/* Stands in for the server core: the host's cheap clock. */
package org.voltcore.utils;

public class EstTime {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
