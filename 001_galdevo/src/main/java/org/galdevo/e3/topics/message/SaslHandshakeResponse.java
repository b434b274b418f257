package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SaslHandshakeResponseData;
import org.apache.kafka.common.protocol.Errors;

/**
 * The Kafka message has no throttle time, so it is kept here and never written.
 */
public class SaslHandshakeResponse extends SaslHandshakeResponseData
    implements TopicsResponse
{
    private int m_throttleTimeMs;

    public SaslHandshakeResponse() {
    }

    public SaslHandshakeResponse(Errors error) {
        setErrorCode(error.code());
    }

    @Override
    public SaslHandshakeResponse setThrottleTimeMs(int throttleTimeMs) {
        m_throttleTimeMs = throttleTimeMs;
        return this;
    }

    @Override
    public int throttleTimeMs() {
        return m_throttleTimeMs;
    }
}
