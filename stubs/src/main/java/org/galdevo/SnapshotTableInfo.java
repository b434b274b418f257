/* Stands in for the server core: SnapshotTableInfo. */
package org.galdevo;

public class SnapshotTableInfo {
}
