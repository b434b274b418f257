/* Stands in for the server core: the DR role statistics (a remote cluster's state). */
package org.galdevo;

import java.util.Map;

public class DRRoleStats {
    public enum State {
        DISABLED, PENDING, ACTIVE, STOPPED;

        /**
         * The state two sides agree on: the lower of the two in this order.
         */
        public State and(State other) {
            return ordinal() <= other.ordinal() ? this : other;
        }
    }

    public static int getSupportedProtocol(GaldeVoInterface db, Map.Entry<Byte, State> entry) {
        return 0;
    }
}
