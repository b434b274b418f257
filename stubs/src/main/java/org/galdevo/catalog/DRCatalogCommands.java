/* Stands in for the server core: DRCatalogCommands. */
package org.galdevo.catalog;

public class DRCatalogCommands {
}
