/* Stands in for the server core: HiddenColumnFilter. */
package org.galdevo.sysprocs.saverestore;

public class HiddenColumnFilter {
}
