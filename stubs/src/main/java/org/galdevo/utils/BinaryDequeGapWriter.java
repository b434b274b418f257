/* Stands in for the server core: writes entries into the id gaps of a BinaryDeque. */
package org.galdevo.utils;

import java.io.IOException;

import org.voltcore.memory.DBBPool.BBContainer;

public interface BinaryDequeGapWriter<M> {

    void updateGapHeader(M gapHeader) throws IOException;

    void offer(BBContainer data, long startId, long endId, long timestamp) throws IOException;

    void close() throws IOException;
}
