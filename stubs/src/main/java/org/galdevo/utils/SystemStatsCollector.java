/* Stands in for the server core: samples of the process's memory use. */
package org.galdevo.utils;

public class SystemStatsCollector {
    public static class Datum {
        public final long rss;

        public Datum(long rss) {
            this.rss = rss;
        }
    }

    /** No sampler runs in this host, so there is never a sample. */
    public static Datum getRecentSample() {
        return null;
    }
}
