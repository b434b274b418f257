/* Stands in for the server core: the outcome of checking a catalog change. */
package org.galdevo.compiler;

public class CatalogChangeResult {
    public String errorMsg = null;
    public boolean dynamicChangeNotSupported = false;
}
