package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * The catalog commands a producer applied, carried in-band so a consumer applies the same change
 * at the same point of the stream. Payload: [int length][base64 catalog commands].
 */
public class DRCatalogUpdateEvent extends DREvent {
    private final String m_serializedCatalogCommands;

    public DRCatalogUpdateEvent(ByteBuffer bb) {
        super(EventType.CATALOG_UPDATE);
        byte[] commands = new byte[bb.getInt()];
        bb.get(commands);
        m_serializedCatalogCommands = new String(commands, StandardCharsets.UTF_8);
    }

    /** The catalog commands, base64 encoded. */
    public String serializedCatalogCommands() {
        return m_serializedCatalogCommands;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        byte[] commands = m_serializedCatalogCommands.getBytes(StandardCharsets.UTF_8);
        buf.putInt(commands.length);
        buf.put(commands);
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 4 + m_serializedCatalogCommands.getBytes(StandardCharsets.UTF_8).length;
    }
}
