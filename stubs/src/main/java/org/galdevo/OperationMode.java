/* Stands in for the server core: the mode the cluster runs in. */
package org.galdevo;

public enum OperationMode {
    INITIALIZING, RUNNING, PAUSED, SHUTTINGDOWN
}
