package org.galdevo.dr2;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * An event whose type this version does not know (a newer producer); it is skipped.
 */
public class DRUnknownEvent extends DREvent {
    private final byte m_ordinal;

    public DRUnknownEvent(byte ordinal) {
        super(EventType.NOT_A_EVENT);
        m_ordinal = ordinal;
    }

    public byte ordinal() {
        return m_ordinal;
    }
}
