/* Stands in for the server core: the catalog node of a column. */
package org.galdevo.catalog;

public class Column extends CatalogType {
}
