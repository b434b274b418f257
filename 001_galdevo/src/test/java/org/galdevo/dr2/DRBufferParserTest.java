/*
 * Checks DRBufferParser against logs made by BinaryLogs. parseByteBuffer walks the buffer and
 * hands each record to a Listener as an event; the first test renders each event into a string and
 * compares the full sequence. writeLogBuffer instead sends a human-readable trace line per record
 * to a LogWriter, which Lines captures, and it must leave the caller's buffer position and byte
 * order as they were. The last test covers refused versions and unknown record types in both
 * paths.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.voltcore.logging.VoltLogger;
import org.galdevo.iv2.UniqueIdGenerator;

class DRBufferParserTest {

    /**
     * A unique id built from the current time and two fixed components; the tests only check that
     * it comes back unchanged.
     */
    static final long SP_ID = UniqueIdGenerator.makeIdFromComponents(System.currentTimeMillis(), 0, 1);

    /**
     * Reads through a duplicate so the container's own position is not consumed, then decodes the
     * remaining bytes as UTF-8.
     */
    static String str(org.voltcore.memory.DBBPool.BBContainer c) {
        ByteBuffer b = c.b().duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return new String(a, StandardCharsets.UTF_8);
    }

    /**
     * Two version-10 transactions with partition hash 7: sequence 41 holds an insert and a delete
     * on table 3, and sequence 42 holds an update on table 4 and a truncate of table 5.
     */
    static ByteBuffer log() {
        BinaryLogs log = new BinaryLogs()
                .begin((byte) 10, SP_ID, 41, 7).insert(3, "new-row").delete(3, "old-row").end(41)
                .begin((byte) 10, SP_ID + 1, 42, 7).update(4, "before", "after").truncate(5, "T5").end(42);
        return ByteBuffer.wrap(log.toArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void parsesEveryRecordInOrderWithItsValues() throws Exception {
        List<String> seen = new ArrayList<>();
        DRBufferParser.parseByteBuffer(log(), new DRBufferParser.Listener() {
            @Override
            public void event(DRBufferParser.Event e) {
                // Every line starts with the record type and the version, which the parser
                // attaches to every event, not just the begin record.
                String s = e.type + "/" + e.version;
                if (e instanceof DRBufferParser.BeginTxn) {
                    DRBufferParser.BeginTxn b = (DRBufferParser.BeginTxn) e;
                    // Only whether the id matches one of the two written ids goes into the string,
                    // because SP_ID depends on the clock.
                    s += " seq " + b.sequenceNumber + " hash " + b.parHash + " id " + (b.uniqueId == SP_ID || b.uniqueId == SP_ID + 1);
                } else if (e instanceof DRBufferParser.UpdateRecord) {
                    DRBufferParser.UpdateRecord u = (DRBufferParser.UpdateRecord) e;
                    s += " t" + u.tableHandle + " " + str(u.oldRow) + "->" + str(u.row);
                } else if (e instanceof DRBufferParser.RowRecord) {
                    DRBufferParser.RowRecord r = (DRBufferParser.RowRecord) e;
                    s += " t" + r.tableHandle + " " + str(r.row);
                } else if (e instanceof DRBufferParser.TruncateRecord) {
                    s += " " + ((DRBufferParser.TruncateRecord) e).tableName;
                } else if (e instanceof DRBufferParser.EndTxn) {
                    s += " seq " + ((DRBufferParser.EndTxn) e).sequenceNumber;
                }
                seen.add(s);
                // Each event is discarded as soon as its values have been copied into the string.
                e.discard();
            }
        });
        assertEquals(List.of(
                "BEGIN_TXN/10 seq 41 hash 7 id true", "INSERT/10 t3 new-row", "DELETE/10 t3 old-row", "END_TXN/10 seq 41",
                "BEGIN_TXN/10 seq 42 hash 7 id true", "UPDATE/10 t4 before->after", "TRUNCATE_TABLE/10 T5",
                "END_TXN/10 seq 42"), seen);
    }

    /**
     * Collects trace lines in memory instead of sending them to the logger, so the test can
     * inspect them.
     */
    static class Lines extends DRBufferParser.LogWriter {
        final List<String> lines = new ArrayList<>();

        Lines() {
            super(new VoltLogger("DRTEST"));
        }

        @Override
        public void writeLog(String msg) {
            lines.add(msg);
        }
    }

    @Test
    void writesTheReadableTraceAndLeavesTheBufferAsItWas() {
        // The bytes are little-endian, but the buffer is marked big-endian. The trace must still
        // decode them (sequence 41 below) and must hand back the caller's order unchanged.
        ByteBuffer buf = log().order(ByteOrder.BIG_ENDIAN);
        Lines w = new Lines();
        // Handles 3 and 4 are named in the map, but 5 is not, so the truncate line shows the
        // handle and the name carried in the record.
        DRBufferParser.writeLogBuffer(buf, 0, Map.of(3L, "ORDERS", 4L, "ITEMS"), w);
        String trace = String.join("\n", w.lines);
        assertTrue(w.lines.get(0).startsWith("Received DR buffer size " + buf.remaining()), trace);
        assertTrue(w.lines.get(1).contains("type BEGIN_TXN  SeqNum 41"), trace);
        assertTrue(w.lines.get(2).contains("type INSERT  table ORDERS"), trace);
        // The lengths are those of "before" (6 bytes) and "after" (5 bytes).
        assertTrue(w.lines.get(6).contains("type UPDATE  table ITEMS old row length 6 new row length 5"), trace);
        assertTrue(w.lines.get(7).contains("table handle 5 table name T5"), trace);
        assertEquals(9, w.lines.size(), trace);
        assertEquals(0, buf.position());
        assertEquals(ByteOrder.BIG_ENDIAN, buf.order());
    }

    @Test
    void refusesABadVersionAndAnUnknownRecordType() {
        // A complete transaction whose only fault is version 6.
        byte[] bytes = new BinaryLogs().begin((byte) 6, SP_ID, 1, 0).end(1).toArray();
        DRConsumerException e = assertThrows(DRConsumerException.class, () ->
                DRBufferParser.parseByteBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), new DRBufferParser.Listener()));
        assertEquals("Unexpected DR version 6", e.getMessage());

        byte[] unknown = new BinaryLogs().begin((byte) 10, SP_ID, 1, 0).toArray();
        // One extra byte of capacity holds a record type of 99 placed straight after the begin
        // header; flip makes the written bytes readable.
        ByteBuffer buf = ByteBuffer.allocate(unknown.length + 1).order(ByteOrder.LITTLE_ENDIAN).put(unknown).put((byte) 99);
        buf.flip();
        // An out-of-range type byte surfaces as ArrayIndexOutOfBoundsException, not as
        // DRConsumerException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> DRBufferParser.parseByteBuffer(buf, new DRBufferParser.Listener()));

        // The trace reports the refusal instead of throwing.
        Lines w = new Lines();
        DRBufferParser.writeLogBuffer(ByteBuffer.wrap(bytes), 0, Map.of(), w);
        // The halt message comes right after the header, so no record line is written for the
        // refused transaction.
        assertTrue(w.lines.get(1).startsWith("Parsing halted with org.galdevo.dr2.DRConsumerException"), w.lines.toString());
    }
}
