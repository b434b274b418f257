/* Stands in for the server core: tells what kind a snapshot is from its path and nonce. */
package org.galdevo;

public class SnapshotTypeChecker {
    public enum SnapshotType {
        AUTO, MANUAL, COMMAND_LOG, ELASTIC
    }

    public SnapshotType getSnapshotType(String path, String nonce) {
        return SnapshotType.MANUAL;
    }
}
