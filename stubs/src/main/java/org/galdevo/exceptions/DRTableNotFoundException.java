/* Stands in for the server core: applying a binary log met a table hash the local catalog does
 * not have (status -12); the response table says up to where and in which catalog version. */
package org.galdevo.exceptions;

import org.galdevo.VoltTable;
import org.galdevo.VoltType;

public class DRTableNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DRTableNotFoundException(String message) {
        super(message);
    }

    public static VoltTable getClientResponseTable(long uniqueId, int catalogVersion) {
        VoltTable table = new VoltTable(new VoltTable.ColumnInfo("SOURCE_UNIQUEID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("CATALOG_VERSION", VoltType.INTEGER));
        table.addRow(uniqueId, catalogVersion);
        return table;
    }
}
