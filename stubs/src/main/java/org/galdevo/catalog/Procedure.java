/* Stands in for the server core: the catalog node of a procedure. */
package org.galdevo.catalog;

public class Procedure extends CatalogType {
}
