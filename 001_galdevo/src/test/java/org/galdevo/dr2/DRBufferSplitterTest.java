/*
 * Feeds a log of five single-transaction chunks through DRBufferParser into a
 * BufferSplitterListener, then groups the resulting invocations by consumer partition. The fake
 * hashinator sends negative tokens to partition 0 and the rest to 1, so hashes -7 and -9 go to 0
 * and 7 goes to 1. The transaction with sequence 4 is dropped because the tracker already counts
 * it as received, and the one with a multi-partition id goes to MP_INIT_PID whatever its hash.
 * Only the bytes forwarded are counted as queued.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.TheHashinator;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;

/** The splitter cuts a producer partition's log into one invocation per consumer partition. */
class DRBufferSplitterTest {

    /** Two consumer partitions, each owning half of the token ring. */
    static final TheHashinator HASHINATOR = new TheHashinator() {
        @Override public int getPartitionCount() { return 2; }
        @Override public byte[] getCookedBytes() { return new byte[0]; }
        @Override public int getPartitionFromHashedToken(int token) { return token < 0 ? 0 : 1; }
    };

    @Test
    void splitsByPartitionHashSkipsWhatWasSeenAndSendsMultiPartitionWorkToTheCoordinator() throws Exception {
        long now = System.currentTimeMillis();
        long sp = UniqueIdGenerator.makeIdFromComponents(now, 0, 1);
        // Built with MP_INIT_PID as its last component, which marks transaction 7 as
        // multi-partition work.
        long mp = UniqueIdGenerator.makeIdFromComponents(now, 1, MpInitiator.MP_INIT_PID);
        byte[] seen = new BinaryLogs().begin((byte) 10, sp, 4, -7).insert(1, "old").end(4).toArray();
        byte[] t5 = new BinaryLogs().begin((byte) 10, sp + 1, 5, -7).insert(1, "a").end(5).toArray();
        byte[] t6 = new BinaryLogs().begin((byte) 10, sp + 2, 6, 7).insert(1, "b").end(6).toArray();
        byte[] t8 = new BinaryLogs().begin((byte) 10, sp + 3, 8, -9).insert(1, "d").end(8).toArray();
        // Hash 0 would map to partition 1 here, but the expected result puts t7 on MP_INIT_PID, so
        // the multi-partition id overrides the hash.
        byte[] t7 = new BinaryLogs().begin((byte) 10, mp, 7, 0).insert(2, "c").end(7).toArray();
        ByteBuffer log = ByteBuffer.allocate(seen.length + t5.length + t6.length + t7.length + t8.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Appended in sequence order 4 to 8, with t8 last; flip makes the log readable from its
        // start.
        log.put(seen).put(t5).put(t6).put(t7).put(t8).flip();

        // The tracker's last received id is drId(4), so the first chunk counts as already seen.
        DRConsumerDrIdTracker lastSeen = DRConsumerDrIdTracker.createBufferReceiverTracker(
                InvocationBufferTruncatorTest.drId(4), sp, 0, 1);
        Map<String, Long> queued = new HashMap<>();
        // Only increments are recorded, adding up every size queued under one key.
        DRConsumerBufferTracker bytes = new DRConsumerBufferTracker() {
            @Override public void incrementBytesQueued(long size) { queued.merge("queued", size, Long::sum); }
            @Override public long decrementBytesQueued(long size) { return 0; }
            @Override public void incrementPendingRelease(long size) { }
        };
        DRBufferSplitter.BufferSplitterListener splitter = new DRBufferSplitter.BufferSplitterListener(
                InvocationBufferTruncatorTest.CLUSTER, 1, 2, true, lastSeen, 0, log, HASHINATOR, bytes);
        DRBufferParser.parseByteBuffer(log, splitter);
        // Invocations still pending after parsing are moved into the list here; without this call
        // getLSPList would miss them.
        splitter.flushInvocationsToLSPList(bytes);

        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> lsps = splitter.getLSPList();
        Map<Integer, byte[]> logs = new HashMap<>();
        for (AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp : lsps) {
            // Logs for the same partition are joined in list order, so partition 0 should hold t5
            // then t8. array() takes the whole backing array of each binary log.
            logs.merge(lsp.getConsumerPartitionId(), lsp.getBinaryLog().array(), DRBufferSplitterTest::concat);
        }
        assertArrayEquals(concat(t5, t8), logs.get(0));
        assertArrayEquals(t6, logs.get(1));
        assertArrayEquals(t7, logs.get(MpInitiator.MP_INIT_PID));
        // The sum covers t5 to t8 and leaves out the skipped first chunk.
        assertEquals((long) (t5.length + t6.length + t7.length + t8.length), queued.get("queued"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
