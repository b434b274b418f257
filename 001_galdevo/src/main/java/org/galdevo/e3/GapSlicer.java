package org.galdevo.e3;

import java.nio.ByteBuffer;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDequeReader;

/**
 * Single abstract method, so a lambda can supply the slicing.
 */
@FunctionalInterface
public interface GapSlicer {

    /**
     * Wraps the heap buffer as a reader entry so a sliced copy can back a StreamBlock.
     */
    static BinaryDequeReader.Entry<PersistedMetadata> bufferAsEntry(final ByteBuffer buffer) {
        return new HeapPBDEntry(buffer);
    }

    /**
     * Slice a {@link ByteBuffer} to remove a gap. Copy into a new {@link ByteBuffer}.
     * @param original StreamBlock from which the buffer came.
     * @param buffer StreamBlock BB, with limit and position set.
     * @param startOfRange first sequence number of the range to keep
     * @param endOfRange last sequence number of the range to keep
     * @return StreamBlock for the edited contents of the StreamBlock 
     */
    public StreamBlock slice(StreamBlock original, ByteBuffer buffer, 
                             long startOfRange, long endOfRange,
                             String streamName, int partitionId);
}
