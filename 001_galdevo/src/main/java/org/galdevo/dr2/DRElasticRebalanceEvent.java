/*
 * Carries a move of rows between two producer partitions as an event, parsed from and written back
 * to a 16-byte payload that follows whatever the base event writes.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * Rows moved between two producer partitions. Payload: [int source][int destination]
 * [long rebalance id].
 */
public class DRElasticRebalanceEvent extends DREvent {
    private final int m_srcPartition;
    private final int m_destPartition;
    private final long m_rebalanceId;

    public DRElasticRebalanceEvent(ByteBuffer bb) {
        super(EventType.DR_ELASTIC_REBALANCE);
        // Reads source, destination and rebalance id from bb's current position, advancing it by
        // 16 bytes; serialize writes them in the same order, so the two round-trip.
        m_srcPartition = bb.getInt();
        m_destPartition = bb.getInt();
        m_rebalanceId = bb.getLong();
    }

    public int getSrcPartition() {
        return m_srcPartition;
    }

    public int getDestPartition() {
        return m_destPartition;
    }

    public long getRebalanceId() {
        return m_rebalanceId;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(m_srcPartition);
        buf.putInt(m_destPartition);
        buf.putLong(m_rebalanceId);
    }

    @Override
    public int getSerializedSize() throws IOException {
        // Two ints and a long, 4 + 4 + 8 = 16 bytes on top of the base size.
        return super.getSerializedSize() + 16;
    }
}
