/* Stands in for the server core: a fragment of a multi-partition DR transaction (or a drain /
 * renegotiation marker), sent by a consumer partition to the DR MP coordinator. */
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;
import org.galdevo.StoredProcedureInvocation;

/**
 * Has no serialized form here, with no size, flatten or read method, unlike the server core's
 * message, which is written to a buffer and rebuilt on the receiving host.
 */
public class Dr2MultipartTaskMessage extends VoltMessage {
    private final StoredProcedureInvocation m_spi;
    private final byte m_producerClusterId;
    private final int m_producerPID;
    private final short m_producerPartitionCnt;
    private final long m_lastExecutedMPUniqueID;
    private final boolean m_drain;
    private final boolean m_reneg;

    public Dr2MultipartTaskMessage(StoredProcedureInvocation spi, byte producerClusterId, int producerPID,
            short producerPartitionCnt, long lastExecutedMPUniqueID) {
        this(spi, producerClusterId, producerPID, producerPartitionCnt, lastExecutedMPUniqueID, false, false);
    }

    private Dr2MultipartTaskMessage(StoredProcedureInvocation spi, byte producerClusterId, int producerPID,
            short producerPartitionCnt, long lastExecutedMPUniqueID, boolean drain, boolean reneg) {
        m_spi = spi;
        m_producerClusterId = producerClusterId;
        m_producerPID = producerPID;
        m_producerPartitionCnt = producerPartitionCnt;
        m_lastExecutedMPUniqueID = lastExecutedMPUniqueID;
        m_drain = drain;
        m_reneg = reneg;
    }

    public static Dr2MultipartTaskMessage createDrainMessage(byte producerClusterId, int producerPID) {
        return new Dr2MultipartTaskMessage(null, producerClusterId, producerPID, (short) 0, Long.MIN_VALUE, true, false);
    }

    public static Dr2MultipartTaskMessage createRenegMessage(byte producerClusterId, int producerPID) {
        return new Dr2MultipartTaskMessage(null, producerClusterId, producerPID, (short) 0, Long.MIN_VALUE, false, true);
    }

    public StoredProcedureInvocation getSpi() {
        return m_spi;
    }

    public byte getProducerClusterId() {
        return m_producerClusterId;
    }

    public int getProducerPID() {
        return m_producerPID;
    }

    public short getProducerPartitionCnt() {
        return m_producerPartitionCnt;
    }

    public long getLastExecutedMPUniqueID() {
        return m_lastExecutedMPUniqueID;
    }

    public boolean isDrain() {
        return m_drain;
    }

    public boolean isReneg() {
        return m_reneg;
    }
}
