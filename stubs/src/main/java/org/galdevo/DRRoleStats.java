/* Stands in for the server core: the replication state a DR role reports. */
package org.galdevo;

import java.util.Map;

public class DRRoleStats {

    /** Ordered from best to worst; combining two states gives the worse one. */
    public enum State {
        ACTIVE, PENDING, STOPPED, DISABLED;

        public State and(State other) {
            return other.ordinal() > ordinal() ? other : this;
        }
    }

    /** The DR protocol version supported with a remote cluster; -1 when unknown. */
    public static int getSupportedProtocol(GaldeVoInterface vdb, Map.Entry<Byte, State> state) {
        ProducerDRGateway producer = vdb.getNodeDRGateway();
        return producer == null ? -1 : producer.getSupportedDRVersion(state.getKey());
    }
}
