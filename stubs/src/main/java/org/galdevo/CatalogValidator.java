/* Stands in for the server core: CatalogValidator. */
package org.galdevo;

public class CatalogValidator {
}
