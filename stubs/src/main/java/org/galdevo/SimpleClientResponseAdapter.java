/* Stands in for the server core: a connection of the host's own, whose responses go to registered callbacks. */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.galdevo.client.ClientResponse;

public class SimpleClientResponseAdapter {
    public interface Callback {
        void handleResponse(ClientResponse response) throws Exception;
    }

    /** Drops the response */
    public static final Callback NULL_CALLBACK = response -> { };

    /** A wait-able callback that knows the handle it is registered under */
    public static class SyncCallback extends org.galdevo.client.SyncCallback implements Callback {
        private long m_handle;

        @Override
        public void handleResponse(ClientResponse response) {
            clientCallback(response);
        }

        public long getHandle() {
            return m_handle;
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

    /** @return the client handle a call must carry for its response to reach callback */
    public long registerCallback(Callback callback) {
        long handle = m_handles.incrementAndGet();
        m_callbacks.put(handle, callback);
        return handle;
    }

    public Supplier<SyncCallback> getSyncCallbackSupplier() {
        return () -> {
            SyncCallback callback = new SyncCallback();
            callback.m_handle = registerCallback(callback);
            return callback;
        };
    }

    /** The response of the call made with clientHandle */
    public void handleResponse(long clientHandle, ClientResponse response) throws Exception {
        Callback callback = m_callbacks.remove(clientHandle);
        if (callback != null) {
            callback.handleResponse(response);
        }
    }
}
