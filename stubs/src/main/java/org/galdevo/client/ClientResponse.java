/* Stands in for the server core: the response of a procedure call. */
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte SUCCESS = 1;
    byte USER_ABORT = -1;
    byte GRACEFUL_FAILURE = -2;
    byte UNEXPECTED_FAILURE = -3;

    byte getStatus();

    String getStatusString();

    byte getAppStatus();

    String getAppStatusString();

    VoltTable[] getResults();
}
