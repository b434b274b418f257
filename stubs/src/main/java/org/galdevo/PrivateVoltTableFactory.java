/* Stands in for the server core: reads back a table from its serialized bytes. */
package org.galdevo;

import java.nio.ByteBuffer;

public abstract class PrivateVoltTableFactory {
    private PrivateVoltTableFactory() {}

    /**
     * Reads the table whose bytes (header length first, without the leading total length) start
     * at the buffer's position.
     */
    public static VoltTable createVoltTableFromBuffer(ByteBuffer buf, boolean readOnly) {
        return VoltTable.readFrom(buf);
    }

    /** Reads a table as flattenToBuffer wrote it (total length first); the position moves past it. */
    public static VoltTable createVoltTableFromSharedBuffer(ByteBuffer buf) {
        int len = buf.getInt();
        ByteBuffer slice = buf.slice();
        slice.limit(len);
        buf.position(buf.position() + len);
        return VoltTable.readFrom(slice);
    }

    public static int getTableDataReference(ByteBuffer buf) {
        return buf.position();
    }
}
