package org.galdevo.dr2;

import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * The end of a partition's stream (the producer reset DR); it has no payload.
 */
public class DRStreamEndEvent extends DREvent {
    public DRStreamEndEvent() {
        super(EventType.DR_STREAM_END);
    }
}
