/* Stands in for the server core: helpers for HSIds (the site id in the high 32 bits, the host id in the low 32). */
package org.voltcore.utils;

public class CoreUtils {
    public static int getHostIdFromHSId(long hsId) {
        return (int) (hsId & 0xffffffffL);
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xffffffffL);
    }
}
