/*
 * Builds DR binary logs for the tests, in the byte layout that the parser and splitter read. begin
 * writes a transaction header, the record methods append records that carry the table handle and
 * length-prefixed row bytes, and end writes the end record and fills the length back into the
 * header. The calls chain, and any number of transactions can be appended to one shared 4096-byte
 * buffer; writing past that capacity throws ByteBuffer's overflow exception.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;

/** Writes binary logs in the engine's little-endian layout, one transaction at a time. */
class BinaryLogs {
    final ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Position of the current transaction's begin record, which end uses to patch the length, so
     * each begin must be closed by end before the next begin.
     */
    private int m_txnStart;

    BinaryLogs begin(byte version, long uniqueId, long seq, int parHash) {
        m_txnStart = buf.position();
        // Header layout: version (1 byte), record type (1), unique id (8), sequence number (8),
        // hash flag (1), a 4-byte length placeholder at offset 1+1+8+8+1 = 19, then the partition
        // hash (4), for 27 bytes in all.
        buf.put(version).put((byte) DRRecordType.BEGIN_TXN.ordinal()).putLong(uniqueId).putLong(seq)
           .put((byte) DRTxnPartitionHashFlag.SINGLE.ordinal()).putInt(0).putInt(parHash);
        return this;
    }

    BinaryLogs insert(long table, Object row) {
        // An insert carries an extra two-byte zero after the table handle, which delete does not
        // write.
        buf.put((byte) DRRecordType.INSERT.ordinal()).putLong(table).putShort((short) 0);
        return bytes(row);
    }

    BinaryLogs delete(long table, Object row) {
        buf.put((byte) DRRecordType.DELETE.ordinal()).putLong(table);
        return bytes(row);
    }

    BinaryLogs update(long table, Object oldRow, Object newRow) {
        buf.put((byte) DRRecordType.UPDATE.ordinal()).putLong(table);
        // The old row is written first, then the new row, each with its own length prefix.
        return bytes(oldRow).bytes(newRow);
    }

    BinaryLogs truncate(long table, String name) {
        buf.put((byte) DRRecordType.TRUNCATE_TABLE.ordinal()).putLong(table);
        return bytes(name);
    }

    /** Closes the transaction and fills in its length in the begin record. */
    BinaryLogs end(long seq) {
        buf.put((byte) DRRecordType.END_TXN.ordinal()).putLong(seq).putInt(0x5eed);
        // An absolute put, so the position stays at the end. It records the transaction's full
        // size from its begin through the end trailer: a begin (27) + insert "a" (1+8+2+4+1 = 16)
        // + end (13) gives 56.
        buf.putInt(m_txnStart + 19, buf.position() - m_txnStart);
        return this;
    }

    /** A row: a String's UTF-8 bytes, or the bytes given. */
    private BinaryLogs bytes(Object row) {
        // Anything other than a byte array is cast to String, so another type fails with
        // ClassCastException.
        byte[] b = row instanceof byte[] ? (byte[]) row : ((String) row).getBytes(StandardCharsets.UTF_8);
        buf.putInt(b.length).put(b);
        return this;
    }

    byte[] toArray() {
        byte[] out = new byte[buf.position()];
        // The flip happens on a duplicate, so the builder keeps its position and can still append
        // after toArray.
        ByteBuffer d = buf.duplicate();
        d.flip();
        d.get(out);
        return out;
    }
}
