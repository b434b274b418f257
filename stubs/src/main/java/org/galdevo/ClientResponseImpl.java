/* Stands in for the server core: a procedure's response (status codes, results). */
package org.galdevo;

import org.galdevo.client.ClientResponse;

public class ClientResponseImpl implements ClientResponse {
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

    private final byte m_status;
    private final byte m_appStatus;
    private final String m_statusString;
    private final String m_appStatusString;
    private final VoltTable[] m_results;

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString) {
        m_status = status;
        m_appStatus = appStatus;
        m_appStatusString = appStatusString;
        m_results = results;
        m_statusString = statusString;
    }

    public static ClientResponseImpl success(VoltTable... results) {
        return new ClientResponseImpl(SUCCESS, (byte) 0, "", results, null);
    }

    public static ClientResponseImpl failure(byte appStatus, String statusString) {
        return new ClientResponseImpl(GRACEFUL_FAILURE, appStatus, null, new VoltTable[0], statusString);
    }

    @Override
    public byte getStatus() {
        return m_status;
    }

    @Override
    public String getStatusString() {
        return m_statusString;
    }

    @Override
    public byte getAppStatus() {
        return m_appStatus;
    }

    @Override
    public String getAppStatusString() {
        return m_appStatusString;
    }

    @Override
    public VoltTable[] getResults() {
        return m_results;
    }
}
