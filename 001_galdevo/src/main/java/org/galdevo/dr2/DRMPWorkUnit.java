package org.galdevo.dr2;

import java.nio.ByteBuffer;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.StoredProcedureInvocation;

/**
 * One consumer partition's fragment of a multi-partition transaction from the producer: the
 * invocation it would apply, the mailbox it came from and the DR ids it covers. The tracker is the
 * invocation's serialized tracker parameter (the fourth of a reset, else the fifth).
 */
public class DRMPWorkUnit {
    private final long m_sourceHSId;
    private final StoredProcedureInvocation m_spi;
    private final short m_producerPartitionCnt;
    private final DRConsumerDrIdTracker m_tracker;

    public DRMPWorkUnit(long sourceHSId, StoredProcedureInvocation spi, short producerPartitionCnt) {
        m_sourceHSId = sourceHSId;
        m_spi = spi;
        m_producerPartitionCnt = producerPartitionCnt;
        int trackerIndex = spi.getParams().size() == 4 ? 3 : 4;
        m_tracker = DRConsumerDrIdTracker.deserialize(ByteBuffer.wrap((byte[]) spi.getParams().getParam(trackerIndex)));
    }

    public DRConsumerDrIdTracker getTracker() {
        return m_tracker;
    }

    public StoredProcedureInvocation getSPI() {
        return m_spi;
    }

    public long getSourceHSId() {
        return m_sourceHSId;
    }

    public short getProducerPartitionCnt() {
        return m_producerPartitionCnt;
    }

    @Override
    public String toString() {
        return "DRMPWorkUnit[" + m_spi.getProcName() + " from " + m_sourceHSId + " " + m_tracker.toShortString() + "]";
    }
}
