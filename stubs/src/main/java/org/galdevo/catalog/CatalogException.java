/* Stands in for the server core: an error in reading or changing the catalog. */
package org.galdevo.catalog;

public class CatalogException extends RuntimeException {
    public CatalogException(String message) {
        super(message);
    }
}
