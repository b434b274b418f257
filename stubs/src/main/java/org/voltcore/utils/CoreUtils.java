/* Stands in for the server core: core helpers. */
package org.voltcore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CoreUtils {
    /** The bytes at a URL, or of a file when the text is not a URL; null when there is nothing to read. */
    public static byte[] urlToBytes(String url) {
        if (url == null) {
            return null;
        }
        try {
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        }
        catch (MalformedURLException e) {
            try {
                return Files.readAllBytes(Paths.get(url));
            }
            catch (IOException e2) {
                return null;
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    public static int getHostIdFromHSId(long hsId) {
        return (int) (hsId & 0xffffffffL);
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xffffffffL);
    }

}
