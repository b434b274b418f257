/* Stands in for the server core: TableSaveFile. */
package org.galdevo.sysprocs.saverestore;

public class TableSaveFile {
}
