/* Stands in for the server core: SnapshotCompletionMonitor. */
package org.galdevo;

public class SnapshotCompletionMonitor {
}
