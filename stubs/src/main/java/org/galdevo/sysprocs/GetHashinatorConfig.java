/* Stands in for the server core: the current hashinator's version and cooked configuration. */
package org.galdevo.sysprocs;

import org.galdevo.ClientResponseImpl;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;
import org.voltcore.utils.Pair;

public class GetHashinatorConfig {
    public static ClientResponseImpl run(Object[] params) {
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("VERSION", VoltType.BIGINT),
                new VoltTable.ColumnInfo("CONFIG", VoltType.VARBINARY));
        Pair<Long, byte[]> config = TheHashinator.getCurrentVersionedConfigCooked();
        result.addRow(config.getFirst(), config.getSecond());
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[] { result }, null);
    }
}
