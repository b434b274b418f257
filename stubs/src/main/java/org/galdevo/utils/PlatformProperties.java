/* Stands in for the server core: what the host knows of the machine it runs on. */
package org.galdevo.utils;

import java.lang.management.ManagementFactory;

public class PlatformProperties {
    public final int ramInMegabytes;
    public final int hardwareThreads = Runtime.getRuntime().availableProcessors();
    /** The JVM tells threads only; a core is taken as one thread. */
    public final int coreCount = hardwareThreads;

    private static final PlatformProperties s_properties = new PlatformProperties();

    private PlatformProperties() {
        long bytes = 0;
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            bytes = ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
        }
        ramInMegabytes = (int) (bytes / (1024 * 1024));
    }

    public static PlatformProperties getPlatformProperties() {
        return s_properties;
    }
}
