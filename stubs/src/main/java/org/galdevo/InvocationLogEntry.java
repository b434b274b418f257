/* Stands in for the server core: a logged transaction of one partition, replayed at recovery. */
package org.galdevo;

import java.nio.ByteBuffer;

public class InvocationLogEntry extends LogEntryImpl {
    public final int m_partitionId;
    public final long m_uniqueId;

    public InvocationLogEntry(long txnId, int partitionId, long uniqueId) {
        super(LogEntryType.INVOCATION, txnId);
        m_partitionId = partitionId;
        m_uniqueId = uniqueId;
    }

    @Override
    protected byte[] getPayload() {
        return ByteBuffer.allocate(12).putInt(m_partitionId).putLong(m_uniqueId).array();
    }
}
