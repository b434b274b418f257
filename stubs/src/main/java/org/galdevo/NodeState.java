/* Stands in for the server core: the state of this host in its start. */
package org.galdevo;

public enum NodeState {
    INITIALIZING, STARTING, REJOINING, UP, SHUTTINGDOWN
}
