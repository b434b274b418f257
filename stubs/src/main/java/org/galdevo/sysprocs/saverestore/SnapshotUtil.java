/* Stands in for the server core: SnapshotUtil. */
package org.galdevo.sysprocs.saverestore;

public class SnapshotUtil {
}
