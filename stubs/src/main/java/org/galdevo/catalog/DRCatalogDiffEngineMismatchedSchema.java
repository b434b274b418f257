/* Stands in for the server core: DRCatalogDiffEngineMismatchedSchema. */
package org.galdevo.catalog;

public class DRCatalogDiffEngineMismatchedSchema {
}
