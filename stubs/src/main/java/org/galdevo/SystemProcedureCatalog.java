/* Stands in for the server core: what the host knows of each system procedure. */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemProcedureCatalog {

    public static class Config {
        /** Running it makes the binary logs useless to a consumer, so replication stops. */
        public final boolean terminatesReplication;

        public Config(boolean terminatesReplication) {
            this.terminatesReplication = terminatesReplication;
        }
    }

    private static final Map<String, Config> s_procedures = new ConcurrentHashMap<>();

    public static void register(String name, Config config) {
        s_procedures.put(name, config);
    }

    /** Null for a name that is not a system procedure. */
    public static Config getProcedureConfig(String name) {
        return s_procedures.get(name);
    }
}
