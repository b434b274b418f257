/* Stands in for the server core: a callback a caller can wait on. */
package org.galdevo.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncCallback implements ProcedureCallback {
    private final CountDownLatch m_latch = new CountDownLatch(1);
    private volatile ClientResponse m_response;

    @Override
    public void clientCallback(ClientResponse clientResponse) {
        m_response = clientResponse;
        m_latch.countDown();
    }

    public ClientResponse getResponse() {
        return m_response;
    }

    public void waitForResponse() throws InterruptedException {
        m_latch.await();
    }

    public boolean waitForResponse(long millis) throws InterruptedException {
        return m_latch.await(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits up to the given milliseconds; whether a response came (false when interrupted). */
    public boolean checkForResponse(int millis) {
        try {
            return waitForResponse(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
