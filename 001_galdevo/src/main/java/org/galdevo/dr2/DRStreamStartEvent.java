package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * The first buffer of a partition's stream. Payload: [byte 1 if the stream is new because an
 * elastic add created the partition].
 */
public class DRStreamStartEvent extends DREvent {
    private final boolean m_newStreamForElasticAdd;

    public DRStreamStartEvent(ByteBuffer bb) {
        super(EventType.DR_STREAM_START);
        m_newStreamForElasticAdd = bb.get() != 0;
    }

    public boolean isNewStreamForElasticAdd() {
        return m_newStreamForElasticAdd;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.put((byte) (m_newStreamForElasticAdd ? 1 : 0));
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 1;
    }
}
