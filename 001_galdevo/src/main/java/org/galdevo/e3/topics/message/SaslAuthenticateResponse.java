package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SaslAuthenticateResponseData;
import org.apache.kafka.common.protocol.Errors;

/**
 * The Kafka message has no throttle time, so it is kept here and never written.
 */
public class SaslAuthenticateResponse extends SaslAuthenticateResponseData
    implements TopicsResponse
{
    private int m_throttleTimeMs;

    public SaslAuthenticateResponse() {
    }

    public SaslAuthenticateResponse(Errors error) {
        setErrorCode(error.code());
    }

    @Override
    public SaslAuthenticateResponse setThrottleTimeMs(int throttleTimeMs) {
        m_throttleTimeMs = throttleTimeMs;
        return this;
    }

    @Override
    public int throttleTimeMs() {
        return m_throttleTimeMs;
    }
}
