package org.galdevo.e3;

import java.nio.ByteBuffer;

import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDequeReader;

/**
 * A deque entry held in a heap buffer, e.g. a sliced copy of a block; it has no extra header and
 * nothing to release.
 */
public class HeapPBDEntry implements BinaryDequeReader.Entry<PersistedMetadata> {
    private final ByteBuffer m_data;
    private final PersistedMetadata m_metadata;

    public HeapPBDEntry(ByteBuffer data) {
        this(data, null);
    }

    public HeapPBDEntry(ByteBuffer data, PersistedMetadata metadata) {
        m_data = data;
        m_metadata = metadata;
    }

    @Override
    public ByteBuffer getData() {
        return m_data;
    }

    @Override
    public PersistedMetadata getExtraHeader() {
        return m_metadata;
    }

    @Override
    public void release() {
    }
}
