/* Stands in for the server core: the DR role of this cluster and its state toward each remote cluster. */
package org.galdevo.utils;

import java.util.Map;
import java.util.TreeMap;

import org.galdevo.DRRoleStats;
import org.galdevo.GaldeVoInterface;

public class DRRoleStates {
    /** Per remote cluster, the worse of the producer's and the consumer's states; empty when neither runs. */
    public static Map<Byte, DRRoleStats.State> getStates(GaldeVoInterface db) {
        Map<Byte, DRRoleStats.State> states = new TreeMap<>();
        if (db.getNodeDRGateway() != null && db.getCatalogContext().cluster.getDrproducerenabled()) {
            db.getNodeDRGateway().getNodeDRStats().forEach((id, stats) -> states.put(id, stats.state));
        }
        if (db.getConsumerDRGateway() != null) {
            db.getConsumerDRGateway().getStates().forEach((id, state) -> states.merge(id, state, DRRoleStats.State::and));
        }
        return states;
    }

    /** The cluster's DR role (MASTER, REPLICA, XDCR), NONE when it has none. */
    public static String getRole(GaldeVoInterface db) {
        String role = db.getCatalogContext().cluster.getDrrole();
        return role.isEmpty() ? "NONE" : role.toUpperCase();
    }

    public static String getState(String role, Map.Entry<Byte, DRRoleStats.State> state) {
        return state.getValue().name();
    }
}
