/* Stands in for the server core: ExtensibleSnapshotDigestData. */
package org.galdevo;

public class ExtensibleSnapshotDigestData {
}
