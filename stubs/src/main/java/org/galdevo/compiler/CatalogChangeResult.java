/* Stands in for the server core: the outcome of a catalog change validation. */
package org.galdevo.compiler;

public class CatalogChangeResult {
    public String errorMsg;
    public boolean dynamicChangeNotSupported;
}
