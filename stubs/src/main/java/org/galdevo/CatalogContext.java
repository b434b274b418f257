/* Stands in for the server core: the loaded catalog. */
package org.galdevo;

import org.galdevo.catalog.Database;

public class CatalogContext {
    public final Database database;

    public CatalogContext(Database database) {
        this.database = database;
    }
}
