/* Stands in for the server core: CatalogChangeResult. */
package org.galdevo.compiler;

public class CatalogChangeResult {
}
