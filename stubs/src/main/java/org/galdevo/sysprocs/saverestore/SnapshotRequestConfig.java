/* Stands in for the server core: SnapshotRequestConfig. */
package org.galdevo.sysprocs.saverestore;

public class SnapshotRequestConfig {
}
