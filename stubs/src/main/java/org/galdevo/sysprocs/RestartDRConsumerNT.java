/* Stands in for the server core: @RestartDRConsumerNT; with no DR consumer there is nothing to restart. */
package org.galdevo.sysprocs;

import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;

public class RestartDRConsumerNT {
    public static ClientResponseImpl run(Object[] params) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "",
                new VoltTable[] { new VoltTable(new VoltTable.ColumnInfo("ERRORS", VoltType.STRING)) }, null);
    }

    /** The errors listed in the result, one line each; empty when there are none */
    public static CharSequence getRestartErrorDetails(VoltTable result) {
        StringBuilder sb = new StringBuilder();
        result.resetRowPosition();
        while (result.advanceRow()) {
            sb.append(result.getString(0)).append('\n');
        }
        return sb;
    }
}
