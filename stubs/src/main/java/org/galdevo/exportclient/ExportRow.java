/* Stands in for the server core: one decoded export row. The row body is little endian:
 * int placeholder (-1), int column count, a null bitmap (most significant bit first,
 * ceil(n/8) bytes), then the non-null values by type. Six metadata columns come first
 * (transaction id, timestamp in microseconds, sequence number, partition id, site id, operation). */
package org.galdevo.exportclient;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.galdevo.VoltType;
import org.galdevo.types.TimestampType;

public class ExportRow {

    public static final int INTERNAL_FIELD_COUNT = 6;

    public final String tableName;
    public final List<String> names;
    public final List<VoltType> types;
    public final Object[] values;
    public final int partitionId;
    public final long generation;

    public ExportRow(String tableName, List<String> names, List<VoltType> types, Object[] values,
            int partitionId, long generation) {
        this.tableName = tableName;
        this.names = names;
        this.types = types;
        this.values = values;
        this.partitionId = partitionId;
        this.generation = generation;
    }

    public static boolean[] extractNullFlags(ByteBuffer bb, int columnCount) {
        boolean[] nulls = new boolean[columnCount];
        byte[] bits = new byte[(columnCount + 7) / 8];
        bb.get(bits);
        for (int i = 0; i < columnCount; i++) {
            nulls[i] = (bits[i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return nulls;
    }

    /** Decodes one row body (after its length prefix) with the columns of the schema. */
    public static ExportRow decodeRow(ExportRow schema, int partitionId, ByteBuffer bb) throws IOException {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.getInt();
        int columnCount = bb.getInt();
        if (columnCount != schema.types.size()) {
            throw new IOException("Row of " + schema.tableName + " has " + columnCount + " columns, schema has "
                    + schema.types.size());
        }
        boolean[] nulls = extractNullFlags(bb, columnCount);
        Object[] values = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            values[i] = nulls[i] ? null : decodeValue(schema.types.get(i), bb);
        }
        return new ExportRow(schema.tableName, schema.names, schema.types, values, partitionId, schema.generation);
    }

    static Object decodeValue(VoltType type, ByteBuffer bb) throws IOException {
        switch (type) {
        case TINYINT:
            return bb.get();
        case SMALLINT:
            return bb.getShort();
        case INTEGER:
            return bb.getInt();
        case BIGINT:
            return bb.getLong();
        case FLOAT:
            return bb.getDouble();
        case TIMESTAMP:
            return new TimestampType(bb.getLong());
        case DECIMAL: {
            int scale = bb.get();
            byte[] unscaled = new byte[bb.get()];
            bb.get(unscaled);
            return new BigDecimal(new BigInteger(unscaled), scale);
        }
        case STRING: {
            byte[] bytes = new byte[bb.getInt()];
            bb.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        case VARBINARY: {
            byte[] bytes = new byte[bb.getInt()];
            bb.get(bytes);
            return bytes;
        }
        // Only the types in the cases above decode in this stub, and any other throws here; the
        // server core's row decoder also reads geography points and geography values.
        default:
            throw new IOException("Unsupported export type " + type);
        }
    }

    @Override
    public String toString() {
        return tableName + ":" + java.util.Arrays.toString(values);
    }
}
