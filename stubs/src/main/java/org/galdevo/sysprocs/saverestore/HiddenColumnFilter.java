/* Stands in for the server core: which hidden columns a snapshot leaves out. */
package org.galdevo.sysprocs.saverestore;

public enum HiddenColumnFilter {
    NONE, EXCLUDE_MIGRATE, ALL
}
