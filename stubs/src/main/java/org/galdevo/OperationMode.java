/* Stands in for the server core: the cluster's operation mode. */
package org.galdevo;

public enum OperationMode {
    INITIALIZING, RUNNING, PAUSED, SHUTTINGDOWN;
}
