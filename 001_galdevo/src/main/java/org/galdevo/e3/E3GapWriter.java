package org.galdevo.e3;

import java.io.IOException;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;

/**
 * Writes the blocks a gap fill session receives into the gaps of a stream's queue.
 */
public interface E3GapWriter {

    void updateMetadata(PersistedMetadata metadata) throws IOException;

    void offer(StreamBlock block) throws IOException;

    void close() throws IOException;
}
