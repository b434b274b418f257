/* Stands in for the server core: the DR MP coordinator's answer to a consumer partition's
 * fragment (or to a drain / renegotiation marker). */
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;
import org.galdevo.ClientResponseImpl;

/**
 * This stub gives the message no serialized form for its fields, unlike the server core's message,
 * which writes them to a buffer and reads them back.
 */
public class Dr2MultipartResponseMessage extends VoltMessage {
    private final byte m_producerClusterId;
    private final int m_producerPID;
    private final ClientResponseImpl m_response;
    private final boolean m_drain;
    private final boolean m_reneg;

    public Dr2MultipartResponseMessage(byte producerClusterId, int producerPID, ClientResponseImpl response) {
        this(producerClusterId, producerPID, response, false, false);
    }

    private Dr2MultipartResponseMessage(byte producerClusterId, int producerPID, ClientResponseImpl response,
            boolean drain, boolean reneg) {
        m_producerClusterId = producerClusterId;
        m_producerPID = producerPID;
        m_response = response;
        m_drain = drain;
        m_reneg = reneg;
    }

    public static Dr2MultipartResponseMessage createDrainOrRenegMessage(byte producerClusterId, int producerPID,
            boolean drain, boolean reneg) {
        return new Dr2MultipartResponseMessage(producerClusterId, producerPID, null, drain, reneg);
    }

    public byte getProducerClusterId() {
        return m_producerClusterId;
    }

    public int getProducerPID() {
        return m_producerPID;
    }

    public ClientResponseImpl getResponse() {
        return m_response;
    }

    public boolean isDrain() {
        return m_drain;
    }

    public boolean isReneg() {
        return m_reneg;
    }
}
