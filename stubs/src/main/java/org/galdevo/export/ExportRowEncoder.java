/* Stands in for the server core's execution engine: encodes inserted rows of a stream into the
 * block the engine hands to the export manager (28 bytes left for the block header, then each
 * row as a little-endian length and body in the export row layout). */
package org.galdevo.export;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.voltcore.memory.DBBPool;
import org.galdevo.VoltType;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.iv2.UniqueIdGenerator;

public final class ExportRowEncoder {

    private ExportRowEncoder() {
    }

    /** The unique id of a transaction at the given time on the partition. */
    public static long uniqueId(long timestampMs, int partitionId) {
        return UniqueIdGenerator.makeIdFromComponents(timestampMs, 0, partitionId);
    }

    /**
     * A block of rows with sequence numbers from startSeq, inserted by transaction txnId at
     * timestampMs on the partition.
     */
    public static DBBPool.BBContainer encode(long startSeq, long txnId, long timestampMs, int partitionId,
            List<VoltType> types, List<Object[]> rows) {
        ByteBuffer b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        b.position(StreamBlock.HEADER_SIZE);
        long seq = startSeq;
        for (Object[] row : rows) {
            Object[] values = new Object[ExportRowSchema.METADATA_TYPES.size() + row.length];
            values[0] = txnId;
            values[1] = TimeUnit.MILLISECONDS.toMicros(timestampMs);
            values[2] = seq++;
            values[3] = (long) partitionId;
            values[4] = 0L;
            values[5] = (byte) 1;
            System.arraycopy(row, 0, values, ExportRowSchema.METADATA_TYPES.size(), row.length);
            int lengthPos = b.position();
            b.putInt(0);
            int start = b.position();
            b.putInt(-1);
            b.putInt(values.length);
            byte[] nulls = new byte[(values.length + 7) / 8];
            int nullsPos = b.position();
            b.put(nulls);
            for (int i = 0; i < values.length; i++) {
                VoltType type = i < ExportRowSchema.METADATA_TYPES.size() ? ExportRowSchema.METADATA_TYPES.get(i)
                        : types.get(i - ExportRowSchema.METADATA_TYPES.size());
                if (values[i] == null) {
                    nulls[i / 8] |= (byte) (0x80 >> (i % 8));
                    continue;
                }
                putValue(b, type, values[i]);
            }
            b.put(nullsPos, nulls);
            b.putInt(lengthPos, b.position() - start);
        }
        b.flip();
        return DBBPool.wrapBB(b);
    }

    private static void putValue(ByteBuffer b, VoltType type, Object v) {
        switch (type) {
        case TINYINT:
            b.put(((Number) v).byteValue());
            break;
        case SMALLINT:
            b.putShort(((Number) v).shortValue());
            break;
        case INTEGER:
            b.putInt(((Number) v).intValue());
            break;
        case BIGINT:
        case TIMESTAMP:
            b.putLong(((Number) v).longValue());
            break;
        case FLOAT:
            b.putDouble(((Number) v).doubleValue());
            break;
        case STRING: {
            byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
            b.putInt(bytes.length);
            b.put(bytes);
            break;
        }
        case VARBINARY:
            b.putInt(((byte[]) v).length);
            b.put((byte[]) v);
            break;
        default:
            throw new IllegalArgumentException("Unsupported type " + type);
        }
    }
}
