/* Stands in for the server core: where a snapshot is written. */
package org.galdevo.sysprocs.saverestore;

public enum SnapshotPathType {
    SNAP_PATH,
    SNAP_AUTO,
    SNAP_CL
}
