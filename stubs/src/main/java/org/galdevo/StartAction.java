/* Stands in for the server core: how this process was asked to start. */
package org.galdevo;

public enum StartAction {
    INITIALIZE,
    START,
    JOIN,
    CREATE,
    RECOVER,
    SAFE_RECOVER,
    REJOIN,
    LIVE_REJOIN,
    PROBE;

    /** True when this node joins a running cluster. */
    public boolean doesJoin() {
        return this == JOIN;
    }

    public boolean doesRecover() {
        return this == RECOVER || this == SAFE_RECOVER || this == PROBE;
    }

    public boolean doesRejoin() {
        return this == REJOIN || this == LIVE_REJOIN;
    }
}
