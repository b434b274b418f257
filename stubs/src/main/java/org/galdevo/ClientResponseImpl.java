/* Stands in for the server core: a procedure response. */
package org.galdevo;

import org.galdevo.client.ClientResponse;

public class ClientResponseImpl implements ClientResponse {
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
