/*
 * Keeps at most one handler per Kafka API key, in an array indexed by the key's id.
 */
package org.galdevo.e3.topics;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;

abstract class MessageRegistry {
    private final MessageHandler<?>[] m_handlers = new MessageHandler[ApiKeys.values().length];

    abstract <T extends ApiMessage> void register(ApiVersions apiVersions, Supplier<T> requestFactory,
            Consumer<RequestContext<T>> requestHandler, ErrorResponseFactory<T,?> errorFactory);

    /**
     * With assertions enabled, a second handler for the same key fails; otherwise the later one
     * replaces the earlier.
     */
    synchronized void register(MessageHandler<?> handler) {
        assert(m_handlers[handler.apiKey().id] == null) : "Handler already registered for " + handler.apiKey();
        m_handlers[handler.apiKey().id] = handler;
    }

    /**
     * Returns null for an id with no handler registered.
     */
    synchronized MessageHandler<?> handler(short id) {
        return m_handlers[id];
    }

    /**
     * Callers get the registry's own array, with null in slots that have no handler.
     */
    synchronized MessageHandler<?>[] handlers() {
        return m_handlers;
    }
}
