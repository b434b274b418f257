/* Stands in for the server core: writes PersistedMetadata into a deque segment header. */
package org.galdevo.exportclient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.VoltType;
import org.galdevo.utils.BinaryDequeSerializer;

public class PersistedMetadataSerializer implements BinaryDequeSerializer<PersistedMetadata> {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void putString(ByteBuffer b, String s) {
        byte[] v = bytes(s == null ? "" : s);
        b.putInt(v.length);
        b.put(v);
    }

    private static String getString(ByteBuffer b) {
        byte[] v = new byte[b.getInt()];
        b.get(v);
        return new String(v, StandardCharsets.UTF_8);
    }

    @Override
    public int getMaxSize(PersistedMetadata m) {
        ExportRowSchema s = m.getSchema();
        int size = 4 + bytes(s.tableName).length + 4 + 8 + 8 + 4;
        for (String n : s.getColumnNames()) {
            size += 4 + bytes(n).length + 1;
        }
        size += 4;
        for (Map.Entry<String, String> e : m.getTopicProperties().entrySet()) {
            size += 8 + bytes(e.getKey()).length + bytes(e.getValue() == null ? "" : e.getValue()).length;
        }
        return size;
    }

    @Override
    public void write(PersistedMetadata m, ByteBuffer b) {
        ExportRowSchema s = m.getSchema();
        putString(b, s.tableName);
        b.putInt(s.partitionId);
        b.putLong(s.initialGenerationId);
        b.putLong(s.generation);
        List<String> names = s.getColumnNames();
        List<VoltType> types = s.getColumnTypes();
        b.putInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            putString(b, names.get(i));
            b.put(types.get(i).getValue());
        }
        b.putInt(m.getTopicProperties().size());
        for (Map.Entry<String, String> e : m.getTopicProperties().entrySet()) {
            putString(b, e.getKey());
            putString(b, e.getValue());
        }
    }

    @Override
    public PersistedMetadata read(ByteBuffer b) {
        String tableName = getString(b);
        int partitionId = b.getInt();
        long initialGenerationId = b.getLong();
        long generation = b.getLong();
        int count = b.getInt();
        List<String> names = new ArrayList<>();
        List<VoltType> types = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(getString(b));
            types.add(VoltType.get(b.get()));
        }
        Map<String, String> props = new TreeMap<>();
        int propCount = b.getInt();
        for (int i = 0; i < propCount; i++) {
            props.put(getString(b), getString(b));
        }
        return new PersistedMetadata(
                new ExportRowSchema(tableName, names, types, partitionId, initialGenerationId, generation), props);
    }
}
