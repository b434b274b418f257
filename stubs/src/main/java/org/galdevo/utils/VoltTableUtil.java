/* Stands in for the server core: joins a large value split over the rows of a table
 * (varbinary column 0 of each row, in order) into one buffer. */
package org.galdevo.utils;

import org.galdevo.VoltTable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;

public final class VoltTableUtil {

    private VoltTableUtil() {
    }

    public static ByteBuf joinLargeBuffer(VoltTable table) {
        CompositeByteBuf composite = Unpooled.compositeBuffer();
        joinLargeBuffer(table, composite);
        return composite;
    }

    public static void joinLargeBuffer(VoltTable table, CompositeByteBuf composite) {
        table.resetRowPosition();
        while (table.advanceRow()) {
            composite.addComponent(true, Unpooled.wrappedBuffer(table.getVarbinary(0)));
        }
        table.resetRowPosition();
    }

    /**
     * Values of several partitions split over rows of (partition id, varbinary chunk): one buffer
     * per partition, its chunks joined in row order.
     */
    public static java.util.Map<Integer, CompositeByteBuf> joinLargeBuffers(VoltTable table) {
        java.util.Map<Integer, CompositeByteBuf> buffers = new java.util.TreeMap<>();
        table.resetRowPosition();
        while (table.advanceRow()) {
            int partitionId = (int) table.getLong(0);
            buffers.computeIfAbsent(partitionId, p -> Unpooled.compositeBuffer())
                   .addComponent(true, Unpooled.wrappedBuffer(table.getVarbinary(1)));
        }
        table.resetRowPosition();
        return buffers;
    }
}
