/* Stands in for the server core: a message serialized only when the network writes it. */
package org.voltcore.network.util;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DeferredSerialization {
    /** Writes exactly getSerializedSize() bytes at buf's position. */
    void serialize(ByteBuffer buf) throws IOException;

    /** Called instead of serialize when the message will not be written. */
    void cancel();

    int getSerializedSize() throws IOException;
}
