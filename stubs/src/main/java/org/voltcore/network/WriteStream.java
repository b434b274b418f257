/* Stands in for the server core: the outgoing side of a connection. */
package org.voltcore.network;

import java.nio.ByteBuffer;

import org.voltcore.network.util.DeferredSerialization;

public interface WriteStream {
    /** Queues a message that writes its own frame. */
    void enqueue(DeferredSerialization ds);

    /** Queues a message to be written ahead of the other queued ones. */
    void fastEnqueue(DeferredSerialization ds);

    /** Queues bytes to write as they are. */
    void enqueue(ByteBuffer b);

    void enqueue(ByteBuffer[] b);

    boolean hadBackPressure();

    int calculatePendingWriteDelta(long now);

    boolean isEmpty();

    int getOutstandingMessageCount();
}
