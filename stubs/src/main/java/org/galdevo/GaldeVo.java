/* Stands in for the server core: the host's entry point, its configuration and its process-wide statics. */
package org.galdevo;

public class GaldeVo {
    private static volatile GaldeVoInterface s_instance;

    /** The start's settings, from the command line. */
    public static class Configuration {
        /** The placement group of this host, and its cloud region and zone; empty when not set. */
        public String m_placementGroup = "";
        public String m_cloudRegion = "";
        public String m_cloudZone = "";
        /** The interface the metrics endpoint binds; empty for all interfaces. */
        public String m_metricsInterface = "";
        public boolean m_isRunningUnderKubernetes = false;

        public boolean runningUnderKubernetes() {
            return m_isRunningUnderKubernetes;
        }
    }

    public static GaldeVoInterface instance() {
        return s_instance;
    }

    public static void setInstanceForTest(GaldeVoInterface instance) {
        s_instance = instance;
    }
}
