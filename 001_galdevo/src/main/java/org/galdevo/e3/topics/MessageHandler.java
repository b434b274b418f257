/*
 * Ties one API's supported version range to a factory for its request messages, the consumer that
 * handles a request context, and the factory for error responses.
 */
package org.galdevo.e3.topics;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;

public class MessageHandler<T extends ApiMessage> {
    private final ApiVersions m_apiVersions;
    private final Supplier<T> m_requestFactory;
    private final Consumer<RequestContext<T>> m_requestHandler;
    private final ErrorResponseFactory<T,?> m_errorFactory;

    /**
     * The three callbacks are checked for null here; apiVersions is not, and apiKey, oldestVersion
     * and latestVersion read from it.
     */
    protected MessageHandler(ApiVersions apiVersions, Supplier<T> requestFactory,
            Consumer<RequestContext<T>> requestHandler, ErrorResponseFactory<T,?> errorFactory) {
        m_apiVersions = apiVersions;
        m_requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
        m_requestHandler = Objects.requireNonNull(requestHandler, "requestHandler");
        m_errorFactory = Objects.requireNonNull(errorFactory, "errorResponseFactory");
    }

    /**
     * Comes from the version info, which is the key MessageRegistry files this handler under.
     */
    public ApiKeys apiKey() {
        return m_apiVersions.apiKey();
    }

    public Supplier<T> requestFactory() {
        return m_requestFactory;
    }

    public Consumer<RequestContext<T>> requestHandler() {
        return m_requestHandler;
    }

    public ErrorResponseFactory<T,?> errorFactory() {
        return m_errorFactory;
    }

    public short oldestVersion() {
        return m_apiVersions.oldestVersion();
    }

    public short latestVersion() {
        return m_apiVersions.latestVersion();
    }
}
