/* Stands in for the server core: DRCatalogDiffEngineStrict. */
package org.galdevo.catalog;

public class DRCatalogDiffEngineStrict {
}
