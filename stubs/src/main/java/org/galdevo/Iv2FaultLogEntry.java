/*
 * Stands in for the server core: a fault entry of a command log, written by a partition's site
 * when the survivors of a fault were agreed. Payload: [long writer HSId][int partition]
 * [long spHandle][int count][count survivor HSIds].
 */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import com.google_voltpatches.common.collect.ImmutableSet;

public class Iv2FaultLogEntry extends LogEntryImpl {
    public final long m_writerHSId;
    public final ImmutableSet<Long> m_survivorHSIds;
    public final int m_pid;
    public final long m_spHandle;

    public Iv2FaultLogEntry(long txnId, long writerHSId, Set<Long> survivorHSIds, int pid, long spHandle) {
        this(LogEntryType.IV2FAULT, txnId, writerHSId, survivorHSIds, pid, spHandle);
    }

    Iv2FaultLogEntry(LogEntryType type, long txnId, long writerHSId, Set<Long> survivorHSIds, int pid, long spHandle) {
        super(type, txnId);
        m_writerHSId = writerHSId;
        m_survivorHSIds = ImmutableSet.copyOf(survivorHSIds);
        m_pid = pid;
        m_spHandle = spHandle;
    }

    @Override
    protected byte[] getPayload() {
        ByteBuffer buf = ByteBuffer.allocate(24 + 8 * m_survivorHSIds.size());
        buf.putLong(m_writerHSId).putInt(m_pid).putLong(m_spHandle).putInt(m_survivorHSIds.size());
        for (long hsId : m_survivorHSIds) {
            buf.putLong(hsId);
        }
        return buf.array();
    }

    static Iv2FaultLogEntry fromPayload(LogEntryType type, long txnId, ByteBuffer buf) {
        long writer = buf.getLong();
        int pid = buf.getInt();
        long spHandle = buf.getLong();
        int count = buf.getInt();
        Set<Long> survivors = new HashSet<Long>();
        for (int i = 0; i < count; i++) {
            survivors.add(buf.getLong());
        }
        return new Iv2FaultLogEntry(type, txnId, writer, survivors, pid, spHandle);
    }
}
