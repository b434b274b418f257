/* Stands in for the server core: SnapshotFormat. */
package org.galdevo;

public enum SnapshotFormat {
    NATIVE, CSV, STREAM, INDEX;
}
