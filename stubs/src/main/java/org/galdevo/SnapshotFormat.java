/* Stands in for the server core: the formats a snapshot is written in. */
package org.galdevo;

public enum SnapshotFormat {
    NATIVE, CSV, STREAM, INDEX;
}
