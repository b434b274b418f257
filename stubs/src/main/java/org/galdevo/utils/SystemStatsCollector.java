/* Stands in for the server core: samples of the process's memory use. */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SystemStatsCollector {
    public static class Datum {
        public final long rss;

        public Datum(long rss) {
            this.rss = rss;
        }
    }

    /** The process's resident size now (VmRSS of /proc/self/status); null where there is no such file. */
    public static Datum getRecentSample() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    // e.g. "VmRSS:     123456 kB"
                    return new Datum(Long.parseLong(line.replaceAll("\\D", "")) * 1024);
                }
            }
        } catch (IOException e) {
            // not a Linux process file system
        }
        return null;
    }
}
