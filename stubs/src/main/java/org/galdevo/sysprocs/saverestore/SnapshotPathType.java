/* Stands in for the server core: SnapshotPathType. */
package org.galdevo.sysprocs.saverestore;

public enum SnapshotPathType {
    SNAP_PATH, SNAP_CL, SNAP_AUTO;
}
