/* Stands in for the server core: where a snapshot goes (a given path, the command log's, the automatic one). */
package org.galdevo.sysprocs.saverestore;

public enum SnapshotPathType {
    SNAP_PATH, SNAP_CL, SNAP_AUTO;
}
