/* Stands in for the server core: a procedure's response (status codes). */
package org.galdevo;

public class ClientResponseImpl {
    public static final byte SUCCESS = 1;
    public static final byte USER_ABORT = -1;
    public static final byte GRACEFUL_FAILURE = -2;
    public static final byte UNEXPECTED_FAILURE = -3;
    public static final byte CONNECTION_LOST = -4;
    public static final byte SERVER_UNAVAILABLE = -5;
    public static final byte CONNECTION_TIMEOUT = -6;
    public static final byte RESPONSE_UNKNOWN = -7;
    public static final byte TXN_RESTART = -8;
    public static final byte OPERATIONAL_FAILURE = -9;
    public static final byte TXN_MISPARTITIONED = -10;

    public static boolean aborted(byte status) {
        return status == USER_ABORT;
    }

    public static boolean failed(byte status) {
        return status != SUCCESS && status != USER_ABORT;
    }
}
