/*
 * Carries a change in the producer's partition count as an event, parsed from and written back to
 * an 8-byte payload that follows whatever the base event writes.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * The producer's partition count changed. Payload: [int old count][int new count].
 */
public class DRElasticChangeEvent extends DREvent {
    private final int m_oldPartitionCount;
    private final int m_newPartitionCount;

    public DRElasticChangeEvent(ByteBuffer bb) {
        super(EventType.DR_ELASTIC_CHANGE);
        // Reads from bb's current position and advances it by 8 bytes, old count first, matching
        // the order serialize writes.
        m_oldPartitionCount = bb.getInt();
        m_newPartitionCount = bb.getInt();
    }

    public int getOldPartitionCount() {
        return m_oldPartitionCount;
    }

    public int getNewPartitionCount() {
        return m_newPartitionCount;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(m_oldPartitionCount);
        buf.putInt(m_newPartitionCount);
    }

    @Override
    public int getSerializedSize() throws IOException {
        // The two payload ints add 8 bytes to the base size.
        return super.getSerializedSize() + 8;
    }
}
