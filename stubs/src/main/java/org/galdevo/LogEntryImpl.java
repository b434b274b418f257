/*
 * Stands in for the server core: the command log entry codec. An entry is a 10-byte header
 * ([int payload length][short type id][int CRC32C of the payload]), a long (the txn id the entry
 * was logged at), then the payload: JSON for a topology, binary for the others.
 */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32C;

public abstract class LogEntryImpl implements LogEntry {
    public static final int HEADER_SIZE = 10;

    public final LogEntryType type;
    public final long m_txnId;

    protected LogEntryImpl(LogEntryType type, long txnId) {
        this.type = type;
        m_txnId = txnId;
    }

    protected abstract byte[] getPayload() throws IOException;

    public ByteBuffer getAsBuffer() throws IOException {
        byte[] payload = getPayload();
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + 8 + payload.length);
        buf.putInt(payload.length);
        buf.putShort(type.m_id);
        buf.putInt(crc(payload, 0, payload.length));
        buf.putLong(m_txnId);
        buf.put(payload);
        return buf;
    }

    private static int crc(byte[] data, int offset, int len) {
        CRC32C crc = new CRC32C();
        crc.update(data, offset, len);
        return (int) crc.getValue();
    }

    public static LogEntry readTopologyFromJSON(byte[] data, int offset, int len) throws IOException {
        return TopologyLogEntry.fromJSON(-1L, new String(data, offset, len, StandardCharsets.UTF_8));
    }

    /**
     * Read the entry at the buffer's position and move past it.
     * @param segmentId the log segment the buffer comes from (-1 for none), for error messages
     */
    public static LogEntry readExternal(ByteBuffer buf, long segmentId) throws IOException {
        if (buf.remaining() < HEADER_SIZE + 8) {
            throw new IOException("Truncated command log entry header in segment " + segmentId);
        }
        int len = buf.getInt();
        short typeId = buf.getShort();
        int crc = buf.getInt();
        long txnId = buf.getLong();
        LogEntryType type = LogEntryType.fromId(typeId);
        if (len < 0 || len > buf.remaining()) {
            throw new IOException("Truncated command log entry in segment " + segmentId);
        }
        byte[] payload = new byte[len];
        buf.get(payload);
        if (type == null || crc(payload, 0, len) != crc) {
            throw new IOException("Corrupt command log entry in segment " + segmentId);
        }
        ByteBuffer p = ByteBuffer.wrap(payload);
        switch (type) {
        case TOPOLOGY:
            return TopologyLogEntry.fromJSON(txnId, new String(payload, StandardCharsets.UTF_8));
        case INVOCATION:
            return new InvocationLogEntry(txnId, p.getInt(), p.getLong());
        default:
            return Iv2FaultLogEntry.fromPayload(type, txnId, p);
        }
    }
}
