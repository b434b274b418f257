/* Stands in for the server core: a connection id whose responses go to registered callbacks by handle. */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.galdevo.client.ClientResponse;

public class SimpleClientResponseAdapter {

    @FunctionalInterface
    public interface Callback {
        void handleResponse(ClientResponse response) throws Exception;
    }

    public static final Callback NULL_CALLBACK = response -> {};

    /** A callback a caller can wait on. */
    public static class SyncCallback implements Callback {
        private final CountDownLatch m_latch = new CountDownLatch(1);
        private volatile ClientResponse m_response;

        @Override
        public void handleResponse(ClientResponse response) {
            m_response = response;
            m_latch.countDown();
        }

        public ClientResponse getResponse() throws InterruptedException {
            m_latch.await();
            return m_response;
        }

        public ClientResponse getResponse(long timeoutMillis) throws InterruptedException {
            return m_latch.await(timeoutMillis, TimeUnit.MILLISECONDS) ? m_response : null;
        }
    }

    private final long m_connectionId;
    private final String m_name;
    private final AtomicLong m_handles = new AtomicLong();
    private final Map<Long, Callback> m_callbacks = new ConcurrentHashMap<>();

    public SimpleClientResponseAdapter(long connectionId, String name) {
        m_connectionId = connectionId;
        m_name = name;
    }

    public long connectionId() {
        return m_connectionId;
    }

    public String getName() {
        return m_name;
    }

    /** Keeps the callback and returns the client handle to put in the invocation. */
    public long registerCallback(Callback c) {
        long handle = m_handles.incrementAndGet();
        m_callbacks.put(handle, c);
        return handle;
    }

    public Supplier<SyncCallback> getSyncCallbackSupplier() {
        return SyncCallback::new;
    }

    /** Hands a response to the callback registered under its client handle. */
    public void handleResponse(ClientResponseImpl response) throws Exception {
        Callback c = m_callbacks.remove(response.getClientHandle());
        if (c != null) {
            c.handleResponse(response);
        }
    }
}
