/* Stands in for the server core: the catalog node of an export connector. */
package org.galdevo.catalog;

public class Connector extends CatalogType {
}
