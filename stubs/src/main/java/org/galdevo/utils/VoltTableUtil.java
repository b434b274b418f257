/*
 * Stands in for the server core: large buffers carried in tables as VARBINARY chunks, one chunk a
 * row, in order; a table of several buffers keys each chunk by the partition id in its first
 * integer column.
 */
package org.galdevo.utils;

import java.util.Map;
import java.util.TreeMap;

import org.galdevo.VoltTable;
import org.galdevo.VoltType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;

public class VoltTableUtil {

    private static int columnOf(VoltTable table, VoltType... types) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            for (VoltType t : types) {
                if (table.getColumnType(i) == t) {
                    return i;
                }
            }
        }
        throw new IllegalArgumentException("Table has no " + types[0] + " column");
    }

    /** The chunks of every row joined into one buffer. */
    public static ByteBuf joinLargeBuffer(VoltTable table) {
        CompositeByteBuf composite = Unpooled.compositeBuffer();
        joinLargeBuffer(table, composite);
        return composite;
    }

    /** Appends the chunks of every row to the composite buffer. */
    public static void joinLargeBuffer(VoltTable table, CompositeByteBuf composite) {
        int col = columnOf(table, VoltType.VARBINARY);
        table.resetRowPosition();
        while (table.advanceRow()) {
            byte[] chunk = table.getVarbinary(col);
            if (chunk != null) {
                composite.addComponent(true, Unpooled.wrappedBuffer(chunk));
            }
        }
        table.resetRowPosition();
    }

    /** The chunks joined per partition id. */
    public static Map<Integer, CompositeByteBuf> joinLargeBuffers(VoltTable table) {
        int keyCol = columnOf(table, VoltType.INTEGER, VoltType.SMALLINT, VoltType.TINYINT, VoltType.BIGINT);
        int col = columnOf(table, VoltType.VARBINARY);
        Map<Integer, CompositeByteBuf> result = new TreeMap<>();
        table.resetRowPosition();
        while (table.advanceRow()) {
            int key = (int) table.getLong(keyCol);
            byte[] chunk = table.getVarbinary(col);
            CompositeByteBuf composite = result.computeIfAbsent(key, k -> Unpooled.compositeBuffer());
            if (chunk != null) {
                composite.addComponent(true, Unpooled.wrappedBuffer(chunk));
            }
        }
        table.resetRowPosition();
        return result;
    }
}
