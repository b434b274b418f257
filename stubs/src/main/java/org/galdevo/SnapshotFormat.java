/* Stands in for the server core: kinds of snapshot. */
package org.galdevo;

public enum SnapshotFormat {
    NATIVE,
    CSV,
    STREAM,
    INDEX
}
