/* Stands in for the server core: how this process was asked to start. */
package org.galdevo;

public enum StartAction {
    INITIALIZE,
    START,
    JOIN;

    /** True when this node joins a running cluster. */
    public boolean doesJoin() {
        return this == JOIN;
    }
}
