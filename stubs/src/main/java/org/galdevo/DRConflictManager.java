/* Stands in for the server core: DRConflictManager. */
package org.galdevo;

public interface DRConflictManager {
}
