/* Stands in for the server core: a procedure callback that can be waited on. */
package org.galdevo.client;

import java.util.concurrent.CountDownLatch;

public class SyncCallback implements ProcedureCallback {
    private final CountDownLatch m_latch = new CountDownLatch(1);
    private volatile ClientResponse m_response;

    @Override
    public void clientCallback(ClientResponse clientResponse) {
        m_response = clientResponse;
        m_latch.countDown();
    }

    public void waitForResponse() throws InterruptedException {
        m_latch.await();
    }

    public ClientResponse getResponse() {
        return m_response;
    }
}
