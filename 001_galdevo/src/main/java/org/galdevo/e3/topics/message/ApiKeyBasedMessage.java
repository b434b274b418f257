/*
 * Base for hand-written protocol messages that take their API id and supported version range from
 * a single Kafka ApiKeys value fixed at construction.
 */
package org.galdevo.e3.topics.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.types.RawTaggedField;

public abstract class ApiKeyBasedMessage implements ApiMessage {
    private final ApiKeys m_key;

    protected ApiKeyBasedMessage(ApiKeys key) {
        m_key = key;
    }

    protected ApiKeys getKey() {
        return m_key;
    }

    @Override
    public short highestSupportedVersion() {
        return m_key.latestVersion();
    }

    @Override
    public short lowestSupportedVersion() {
        return m_key.oldestVersion();
    }

    @Override
    public short apiKey() {
        return m_key.id;
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        // Returns a new empty list on each call, so these messages never report unknown tagged
        // fields.
        return new ArrayList<>(0);
    }
}
