/* Stands in for the server core: the outgoing side of a connection. */
package org.voltcore.network;

import java.nio.ByteBuffer;

import org.voltcore.network.util.DeferredSerialization;

public interface WriteStream {
    /** Queues a message that writes its own frame. */
    void enqueue(DeferredSerialization ds);

    /** Queues bytes to write as they are. */
    void enqueue(ByteBuffer b);

    boolean hadBackPressure();

    int getOutstandingMessageCount();
}
