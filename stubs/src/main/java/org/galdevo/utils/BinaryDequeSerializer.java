/* Stands in for the server core: writes and reads the extra header of a deque segment. */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BinaryDequeSerializer<M> {

    int getMaxSize(M object) throws IOException;

    void write(M object, ByteBuffer buffer) throws IOException;

    M read(ByteBuffer buffer) throws IOException;
}
