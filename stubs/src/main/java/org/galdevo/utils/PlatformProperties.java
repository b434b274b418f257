/* Stands in for the server core: what the host knows of the machine it runs on. */
package org.galdevo.utils;

import java.util.Locale;
import java.lang.management.ManagementFactory;

public class PlatformProperties {
    public enum ArchFamily { AMD64, ARM64, OTHER }
    public enum OsFamily { LINUX, MAC, OTHER }

    public final String osArch = System.getProperty("os.arch");
    public final ArchFamily archFamily;
    public final OsFamily osFamily;

    private static final PlatformProperties s_properties = new PlatformProperties();

    private PlatformProperties() {
        String arch = osArch.toLowerCase(Locale.ROOT);
        archFamily = (arch.equals("amd64") || arch.equals("x86_64")) ? ArchFamily.AMD64
                   : (arch.equals("aarch64") || arch.equals("arm64")) ? ArchFamily.ARM64
                   : ArchFamily.OTHER;
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        osFamily = os.startsWith("mac") ? OsFamily.MAC : os.startsWith("linux") ? OsFamily.LINUX : OsFamily.OTHER;
        long bytes = 0;
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            bytes = ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize();
        }
        ramInMegabytes = (int) (bytes / (1024 * 1024));
    }

    public static PlatformProperties getPlatformProperties() {
        return s_properties;
    }

    public final int ramInMegabytes;
    public final int hardwareThreads = Runtime.getRuntime().availableProcessors();
    /** The JVM tells threads only; a core is taken as one thread. */
    public final int coreCount = hardwareThreads;

}
