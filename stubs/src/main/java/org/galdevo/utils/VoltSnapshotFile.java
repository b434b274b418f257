/* Stands in for the server core: VoltSnapshotFile. */
package org.galdevo.utils;

public class VoltSnapshotFile {
}
