/*
 * Carries the reason a producer partition's stream was ended, writing it to and reading it from a
 * byte buffer after the base event fields.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * Ends replication from a producer partition that can no longer produce a valid binary log.
 * Payload: [int length][UTF-8 cause].
 */
public class DRPoisonPillEvent extends DREvent {
    public final String m_poisonPillCause;

    public DRPoisonPillEvent(String cause) {
        super(EventType.POISON_PILL);
        m_poisonPillCause = cause;
    }

    public DRPoisonPillEvent(ByteBuffer bb, String receivedFromHost) {
        super(EventType.POISON_PILL, receivedFromHost);
        // Reads from bb's current position and advances it past the length and the cause bytes; a
        // length larger than what remains throws BufferUnderflowException.
        byte[] cause = new byte[bb.getInt()];
        bb.get(cause);
        m_poisonPillCause = new String(cause, StandardCharsets.UTF_8);
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        byte[] cause = m_poisonPillCause.getBytes(StandardCharsets.UTF_8);
        buf.putInt(cause.length);
        buf.put(cause);
    }

    @Override
    public int getSerializedSize() throws IOException {
        // The length counts UTF-8 bytes, not characters: the cause "é1" adds 4 + 3 = 7 bytes.
        return super.getSerializedSize() + 4 + m_poisonPillCause.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String toString() {
        return super.toString() + "(" + m_poisonPillCause + ")";
    }
}
