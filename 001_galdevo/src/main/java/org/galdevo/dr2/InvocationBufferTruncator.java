/*
 * Cuts a stored, Snappy-compressed DR invocation buffer back so that it ends at a given DR ID.
 * truncateToDRId reads the buffer's fixed header and, from the DR ID range and buffer type,
 * decides whether to keep the buffer, drop it or cut it part way. For a partial cut it
 * decompresses the payload and lets DRBufferParser walk the binary log with a TruncationListener,
 * which stops the log after the last transaction at or below the target. It then rewrites the
 * invocation's end DR ID and unique IDs and wraps the shortened copy in a new serializer, returned
 * inside a TruncationResult.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;

import org.voltcore.memory.DBBPool;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.PersistentBinaryDeque;
import org.xerial.snappy.Snappy;

public class InvocationBufferTruncator {
    /**
     * Pairs the deque response with the last kept SP and MP unique IDs; the response is null
     * whenever the buffer is kept unchanged.
     */
    public static class TruncationResult {
        public final BinaryDeque.TruncatorResponse truncatorResponse;
        public final Long spUniqueId;
        public final Long mpUniqueId;

        public TruncationResult(final BinaryDeque.TruncatorResponse truncatorResponse, final Long spUniqueId, final Long mpUniqueId) {
            this.truncatorResponse = truncatorResponse;
            // A zero unique ID is stored as null, so a partial cut that kept no SP transaction
            // reports spUniqueId as null rather than 0.
            this.spUniqueId = (spUniqueId == null || spUniqueId == 0) ? null : spUniqueId;
            this.mpUniqueId = (mpUniqueId == null || mpUniqueId == 0) ? null : mpUniqueId;
        }
    }

    static TruncationResult truncateToDRId(DBBPool.BBContainer bb, long truncationDRId,
            PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback cb) throws Exception {
        final ByteBuffer b = bb.b();
        assert (b.isDirect());

        // The header fields are read in this fixed order and advance b; the type byte after them
        // indexes InvocationBuffer.Type, and the position check below relies on this exact
        // sequence.
        final long lastCommittedSpHandle = b.getLong();
        final int partitionId = b.getInt();
        final long startDRId = b.getLong();
        final long endDRId = b.getLong();
        final long endSpUniqueId = b.getLong();
        final long endMpUniqueId = b.getLong();

        long truncatedSpUniqueId = 0;
        long truncatedMpUniqueId = 0;

        final InvocationBuffer.Type type = InvocationBuffer.Type.values()[b.get()];

        // The whole buffer lies at or below the target, for example endDRId 40 with truncationDRId
        // 50, so it is kept and its own end unique IDs are reported.
        if (endDRId <= truncationDRId) {
            return new TruncationResult(null, endSpUniqueId, endMpUniqueId);
        }
        // Event buffers that reach past the target are kept whole and report no unique IDs.
        if (type == InvocationBuffer.Type.EVENT) {
            return new TruncationResult(null, null, null);
        }
        assert (type == InvocationBuffer.Type.NORMAL);

        // Every transaction is past the target, so the deque drops the entire buffer.
        if (startDRId > truncationDRId) {
            return new TruncationResult(PersistentBinaryDeque.fullTruncateResponse(), null, null);
        }

        // From here on start <= truncationDRId < end, so only part of the log survives.
        assert (b.position() == InvocationBuffer.metadataSize() + 8);

        // Snappy reads the compressed payload by raw native address, starting just past the
        // header, which is why b must be direct; the payload length is whatever remains in b.
        final long sourceAddr = bb.address() + InvocationBuffer.metadataSize() + 8;
        final int length = b.remaining();
        int uncompressedInvocationSize = Snappy.uncompressedLength(b);
        // The decompressed copy lives in its own container; the catch below discards it on any
        // failure, and otherwise the new serializer takes it.
        final DBBPool.BBContainer cont = InvocationBuffer.getAllocator().allocate(uncompressedInvocationSize);
        final DeferredSerialization ds;
        try {
            Snappy.rawUncompress(sourceAddr, length, cont.address());

            /*
             * Offset of the binary log that follows the serialized invocation.
             * The MP invocation carries no partition parameter, so it is 4 bytes shorter.
             */
            int transactionPadding = 78;
            if (partitionId == MpInitiator.MP_INIT_PID) {
                transactionPadding -= 4;
            }

            final ByteBuffer binaryLog = cont.b();
            // Both views share one block of memory: metadata covers only the invocation prefix,
            // and binaryLog starts at the log.
            ByteBuffer metadata = binaryLog.duplicate();
            binaryLog.position(transactionPadding);

            metadata.limit(transactionPadding);

            /*
             * Clear the binary log length so the invocation can be read from the metadata alone
             */
            metadata.putInt(transactionPadding - 4, 0);

            /*
             * Actually deserialize the SPI
             */
            StoredProcedureInvocation spi = new StoredProcedureInvocation();
            spi.initFromBuffer(metadata);
            assert (spi.getProcName().startsWith("@ApplyBinaryLog"));

            TruncationListener l = new TruncationListener(truncationDRId, binaryLog);
            DRBufferParser.parseBuffer(cont, l);
            assert (l.truncated);

            if (l.endSpUniqueId != null) {
                truncatedSpUniqueId = l.endSpUniqueId;
            }
            if (l.endMpUniqueId != null) {
                truncatedMpUniqueId = l.endMpUniqueId;
            }

            // Example: with padding 78 and one kept transaction of length 100, the cut lands at
            // 178, so truncatedLogSize is 100.
            int truncatedLogSize = binaryLog.position() - transactionPadding;
            // flip makes the buffer span from 0 up to the cut, so it holds the invocation plus the
            // kept log.
            binaryLog.flip();

            /*
             * Set the new end DR ID and unique IDs
             */
            Object[] params = spi.getParams().toArray();
            params[2] = truncationDRId;
            params[3] = truncatedSpUniqueId;
            params[4] = truncatedMpUniqueId;
            spi.setParams(params);
            metadata.position(0);
            // Re-flattens at offset 0 into the metadata view, whose limit keeps the write from
            // reaching into the log.
            spi.flattenToBufferForOriginalVersion(metadata);

            /*
             * Truncated binary log written, give proper length
             */
            metadata.putInt(transactionPadding - 4, truncatedLogSize);

            ds = InvocationBuffer.createInvocationBufferSerializer(lastCommittedSpHandle,
                    partitionId, startDRId, truncationDRId, truncatedSpUniqueId,
                    truncatedMpUniqueId, cont);
        } catch (Throwable e) {
            cont.discard();
            throw e;
        }
        return new TruncationResult(new PersistentBinaryDeque.DeferredSerializationTruncatorResponse(ds, cb), truncatedSpUniqueId, truncatedMpUniqueId);
    }

    /**
     * Receives one BEGIN_TXN event per transaction and cuts sourceBuffer at the end of the last
     * transaction whose sequence number is at or below the target.
     */
    private static class TruncationListener extends DRBufferParser.Listener {
        final long truncationSequenceNumber;
        final ByteBuffer sourceBuffer;
        Long endSequenceNumber = null;
        Long endSpUniqueId = null;
        Long endMpUniqueId = null;
        int truncationPosition = -1;
        boolean truncated = false;

        private int m_txnEndPos;

        TruncationListener(long truncationDRId, ByteBuffer sourceBuffer) {
            // Only sequence numbers are compared, taken from the DR ID without its cluster part.
            truncationSequenceNumber = DRLogSegmentId.getSequenceNumberFromDRId(truncationDRId);
            this.sourceBuffer = sourceBuffer;

            // m_txnEndPos marks the end of the last kept transaction and starts at the first byte
            // of the log.
            m_txnEndPos = sourceBuffer.position();
        }

        @Override
        public void event(DRBufferParser.Event e) throws Exception {
            try {
                assert (e.type == PartitionDRGateway.DRRecordType.BEGIN_TXN);
                assert (!truncated);

                DRBufferParser.BeginTxn bt = (DRBufferParser.BeginTxn) e;
                if (bt.sequenceNumber <= truncationSequenceNumber) {
                    endSequenceNumber = bt.sequenceNumber;

                    // A unique ID whose partition field is 0x3fff is recorded as MP and any other
                    // as SP; each new one overwrites the previous one of its kind.
                    if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == 0x3fff) {
                        endMpUniqueId = bt.uniqueId;
                    } else {
                        endSpUniqueId = bt.uniqueId;
                    }

                    m_txnEndPos += bt.txnLength;
                } else {
                    // This is the first transaction past the target: position and limit both move
                    // to the last point recorded by controlCallback, which ends the log there.
                    assert (endSequenceNumber == truncationSequenceNumber);
                    assert (truncationPosition >= 0);
                    sourceBuffer.position(truncationPosition);
                    sourceBuffer.limit(sourceBuffer.position());
                    truncated = true;
                }
            } finally {
                // The event is discarded on every path, including when an assertion fails.
                e.discard();
            }
        }

        @Override
        public boolean controlCallback(ByteBuffer buf) {
            // Moves the parser to the end of the current transaction and records that offset as
            // the point where a later cut would fall.
            buf.position(m_txnEndPos);
            truncationPosition = m_txnEndPos;
            return true;
        }
    }
}
