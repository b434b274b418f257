/* Stands in for the server core: the response to a procedure call. */
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte USER_ABORT = -1;
    byte CONNECTION_LOST = -4;
    byte CONNECTION_TIMEOUT = -6;
    byte GRACEFUL_FAILURE = -2;
    byte UNEXPECTED_FAILURE = -3;
    byte SERVER_UNAVAILABLE = -5;
    byte RESPONSE_UNKNOWN = -7;
    byte TXN_RESTART = -8;
    byte OPERATIONAL_FAILURE = -9;
    byte TXN_MISPARTITIONED = -10;
    byte COMPOUND_PROC_CALL_FAILURE = -11;
    byte TXN_MISROUTED = -12;
    byte SUCCESS = 1;
    byte UNINITIALIZED_APP_STATUS_CODE = Byte.MIN_VALUE;

    byte getStatus();

    VoltTable[] getResults();

    String getStatusString();

    byte getAppStatus();

    String getAppStatusString();

    int getClusterRoundtrip();

    long getClientRoundtripNanos();
}
