/* Stands in for the server core: SnapshotCompletionInterest. */
package org.galdevo;

public interface SnapshotCompletionInterest {
}
