/* Stands in for the server core: @PingPartitions, which has every partition report its last transaction; here every partition answers at once. */
package org.galdevo.sysprocs;

import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;

public class PingPartitions {
    public static ClientResponseImpl run(Object[] params) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[0], null);
    }
}
