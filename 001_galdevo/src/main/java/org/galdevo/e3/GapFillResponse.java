/*
 * Carries one reply of a gap fill exchange, tagged with type byte 44. The sender appends blocks in
 * order with addBlock and marks the last reply with setDone. The error factory instead gives a
 * reply with no blocks that is both done and in error, so a receiver that stops on isDone alone
 * still ends the session.
 */
package org.galdevo.e3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.exportclient.PersistedMetadata;

/**
 * Answers a gap fill request or continue: blocks (header and rows, each with the metadata of its
 * segment), whether the session is done, or an error.
 */
public class GapFillResponse extends GapFillMessage {

    public static final class Block {
        public final PersistedMetadata m_metadata;
        public final ByteBuffer m_data;

        public Block(PersistedMetadata metadata, ByteBuffer data) {
            m_metadata = metadata;
            m_data = data;
        }
    }

    /**
     * getBlocks returns this list itself, not a copy, so callers share it.
     */
    private final List<Block> m_blocks = new ArrayList<>();
    private boolean m_done;
    private boolean m_error;

    public GapFillResponse() {
        super((byte) 44);
    }

    GapFillResponse(String streamName, int partitionId) {
        super((byte) 44, streamName, partitionId);
    }

    static GapFillResponse error(String streamName, int partitionId) {
        GapFillResponse response = new GapFillResponse(streamName, partitionId);
        response.m_error = true;
        response.m_done = true;
        return response;
    }

    void addBlock(PersistedMetadata metadata, ByteBuffer data) {
        m_blocks.add(new Block(metadata, data));
    }

    void setDone() {
        m_done = true;
    }

    public List<Block> getBlocks() {
        return m_blocks;
    }

    public boolean isDone() {
        return m_done;
    }

    public boolean isError() {
        return m_error;
    }
}
