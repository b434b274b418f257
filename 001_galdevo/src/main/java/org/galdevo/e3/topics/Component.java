package org.galdevo.e3.topics;

import java.util.concurrent.CompletableFuture;

import org.galdevo.ClientInterface;

/**
 * Contains and initializes one of the functional components of the Kafka Proxy.
 *
 */
interface Component {
    void registerMessageHandlers(MessageRegistry registry);
    CompletableFuture<?> start(TopicsConfiguration configuration);
    void shutdown();

    /**
     * Optional hooks. Components needing no listeners or catalog reaction keep these no-op
     * defaults.
     */
    default void startListeners(ClientInterface clientInterface, int myHostId) {}
    default void onCatalogUpdate(ClientInterface clientInterface) {}
}
