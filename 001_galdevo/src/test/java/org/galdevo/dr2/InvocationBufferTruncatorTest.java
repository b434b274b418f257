/*
 * Tests cutting a stored DR invocation buffer at a given DR id. persisted() builds the buffer the
 * way it is stored: an @ApplyBinaryLogSP invocation is flattened at offset 8, the encoded
 * transactions for seq 5 and 6 are appended as its log parameter, and the invocation-buffer
 * serializer wraps the result. Each test passes that buffer to truncateToDRId, then checks the
 * retained bytes and the unique ids reported for the last kept transaction.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.voltcore.memory.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.utils.BinaryDeque;

class InvocationBufferTruncatorTest {
    static final int CLUSTER = 2;
    static final long ID = DRBufferParserTest.SP_ID;

    /**
     * Packs the fixed cluster id with a sequence number, so drId(5) and drId(6) are the DR ids of
     * the two stored transactions.
     */
    static long drId(long seq) {
        return DRLogSegmentId.makeDRIdFromComponents(CLUSTER, seq);
    }

    /** Two transactions (seq 5 and 6) of P0, persisted as the producer writes them. */
    static byte[] txn(long seq, long id) {
        return new BinaryLogs().begin((byte) 10, id, seq, 0).insert(1, "row" + seq).end(seq).toArray();
    }

    static DBBPool.BBContainer persisted() throws Exception {
        byte[] t5 = txn(5, ID), t6 = txn(6, ID + 1);
        // The first 8 bytes are left free before the invocation, and 78 is the flattened
        // invocation's own size: it starts at 8 and the assert below finds it ending at 86.
        DBBPool.BBContainer cont = DBBPool.allocateDirect(8 + 78 + t5.length + t6.length);
        ByteBuffer buf = cont.b();
        // As the gateway does: the invocation at offset 8, its byte[] length patched to the log's
        buf.position(8);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ApplyBinaryLogSP");
        // The log parameter is flattened as an empty array, so only its length prefix is written;
        // the log bytes are appended afterwards.
        spi.setParams(0, drId(5), drId(6), ID + 1, 0L, new byte[0]);
        spi.flattenToBufferForOriginalVersion(buf);
        assertEquals(86, buf.position());
        buf.put(t5).put(t6);
        // The byte[] parameter is flattened last, so its 4-byte length prefix sits just before 86;
        // writing the combined length of t5 and t6 there makes the appended bytes part of that
        // parameter.
        buf.putInt(86 - 4, t5.length + t6.length);
        buf.position(8);
        InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createInvocationBufferSerializer(
                77, 0, drId(5), drId(6), ID + 1, 0, cont);
        DBBPool.BBContainer out = DBBPool.allocateDirect(ds.getSerializedSize());
        ds.serialize(out.b());
        // Flips so the returned buffer's remaining bytes are exactly the ones the serializer
        // wrote.
        out.b().flip();
        return out;
    }

    @Test
    void cutsABufferAtATransactionBoundary() throws Exception {
        // A one-element array lets the lambda add up the byte counts the truncator reports.
        int[] written = {0};
        InvocationBufferTruncator.TruncationResult r =
                InvocationBufferTruncator.truncateToDRId(persisted(), drId(5), bytes -> written[0] += bytes);
        assertEquals(ID, r.spUniqueId);
        assertNull(r.mpUniqueId);

        ByteBuffer out = r.truncatorResponse.getRetainedBuffer();
        assertEquals(out.remaining(), written[0]);
        // The retained bytes parse back as an invocation buffer whose range and end parameter stop
        // at seq 5, and whose log parameter is exactly the bytes of txn 5.
        InvocationBuffer ib = new InvocationBuffer(DBBPool.wrapBB(out), true);
        assertEquals(drId(5), ib.startDRId());
        assertEquals(drId(5), ib.endDRId());
        assertEquals(ID, ib.endSpUniqueId());
        StoredProcedureInvocation spi = ib.invocation();
        assertEquals("@ApplyBinaryLogSP", spi.getProcName());
        assertEquals(drId(5), spi.getParams().getParam(2));
        assertArrayEquals(txn(5, ID), (byte[]) spi.getParams().getParam(5));
    }

    @Test
    void keepsABufferEndingBeforeTheCutAndDropsOneStartingAfterIt() throws Exception {
        // The buffer already ends at seq 6, so nothing is cut: the response is null, and ID + 1,
        // the unique id of the last transaction, is still reported.
        InvocationBufferTruncator.TruncationResult kept =
                InvocationBufferTruncator.truncateToDRId(persisted(), drId(6), null);
        assertNull(kept.truncatorResponse);
        assertEquals(ID + 1, kept.spUniqueId);

        // Seq 4 comes before the buffer's first transaction, so the whole buffer is truncated and
        // no unique id is reported.
        InvocationBufferTruncator.TruncationResult dropped =
                InvocationBufferTruncator.truncateToDRId(persisted(), drId(4), null);
        assertEquals(BinaryDeque.TruncatorResponse.Status.FULL_TRUNCATE, dropped.truncatorResponse.getStatus());
        assertNull(dropped.spUniqueId);
    }
}
