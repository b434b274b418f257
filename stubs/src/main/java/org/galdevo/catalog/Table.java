/* Stands in for the server core: the catalog node of a table. */
package org.galdevo.catalog;

public class Table extends CatalogType {
}
