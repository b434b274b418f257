/* Stands in for the server core: the DR role of this cluster and its state toward each remote cluster. */
package org.galdevo.utils;

import java.util.Collections;
import java.util.Map;

import org.galdevo.DRRoleStats;
import org.galdevo.GaldeVoInterface;

public class DRRoleStates {
    /** No replication runs in this host: no remote cluster. */
    public static Map<Byte, DRRoleStats.State> getStates(GaldeVoInterface db) {
        return Collections.emptyMap();
    }

    public static String getRole(GaldeVoInterface db) {
        return "NONE";
    }

    public static String getState(String role, Map.Entry<Byte, DRRoleStats.State> state) {
        return state.getValue().name();
    }
}
