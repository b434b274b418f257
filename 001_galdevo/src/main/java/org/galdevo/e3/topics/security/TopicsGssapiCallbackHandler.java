/*
 * Kafka's SASL server callback handler, configured for the GSSAPI mechanism with null configs and
 * JAAS entries.
 */
package org.galdevo.e3.topics.security;

import org.apache.kafka.common.security.authenticator.SaslServerCallbackHandler;

class TopicsGssapiCallbackHandler extends SaslServerCallbackHandler {

    TopicsGssapiCallbackHandler() {
        super.configure(
                null, TopicsSaslUtil.SaslMechanism.GSSAPI.name(), null);
    }
}
