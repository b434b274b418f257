/* Stands in for the server core: the snapshot status statistics (a snapshot's result). */
package org.galdevo;

public class SnapshotStatus {
    public enum SnapshotResult {
        SUCCESS, FAILURE, IN_PROGRESS
    }
}
