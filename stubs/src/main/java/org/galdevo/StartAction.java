/* Stands in for the server core: how the host was started. */
package org.galdevo;

public enum StartAction {
    CREATE, RECOVER, SAFE_RECOVER, REJOIN, LIVE_REJOIN, JOIN, INITIALIZE, PROBE;

    public boolean doesRecover() {
        return this == RECOVER || this == SAFE_RECOVER || this == PROBE;
    }

    public boolean doesRejoin() {
        return this == REJOIN || this == LIVE_REJOIN;
    }
}
