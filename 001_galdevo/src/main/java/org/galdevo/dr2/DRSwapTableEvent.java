/*
 * Holds the name and signature hash of each swapped table, read from and written back to a byte
 * buffer in the same order after the base event fields.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.voltcore.utils.Pair;
import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * Two tables swapped on the producer. Payload: [int count] then per table [int name length]
 * [UTF-8 name][long table signature hash].
 */
public class DRSwapTableEvent extends DREvent {
    /**
     * Insertion order is kept, so serialize writes the tables in the order they were read; a name
     * and hash pair read twice is kept once, so the count written can be lower than the count
     * read.
     */
    private final Set<Pair<String, Long>> m_swappedTables = new LinkedHashSet<>();

    public DRSwapTableEvent(ByteBuffer bb) {
        super(EventType.SWAP_TABLE);
        int count = bb.getInt();
        for (int i = 0; i < count; i++) {
            byte[] name = new byte[bb.getInt()];
            bb.get(name);
            m_swappedTables.add(Pair.of(new String(name, StandardCharsets.UTF_8), bb.getLong()));
        }
    }

    public Set<Pair<String, Long>> getSwappedTables() {
        return m_swappedTables;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(m_swappedTables.size());
        for (Pair<String, Long> table : m_swappedTables) {
            byte[] name = table.getFirst().getBytes(StandardCharsets.UTF_8);
            buf.putInt(name.length);
            buf.put(name);
            buf.putLong(table.getSecond());
        }
    }

    @Override
    public int getSerializedSize() throws IOException {
        int size = super.getSerializedSize() + 4;
        for (Pair<String, Long> table : m_swappedTables) {
            // Example: one table "T1" adds 4 for the count plus 4 + 2 + 8 = 14, so 18 bytes beyond
            // the base size.
            size += 4 + table.getFirst().getBytes(StandardCharsets.UTF_8).length + 8;
        }
        return size;
    }
}
