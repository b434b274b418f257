/*
 * Turns DR event bytes into typed events and writes the event type back out as a single byte.
 * deserializeEvent reads one ordinal byte, maps it to an EventType and hands the rest of the
 * buffer to the matching subclass, which reads its own payload. Any ordinal outside the enum, or a
 * type with no case, yields a DRUnknownEvent that keeps the raw byte.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.jni.ExecutionEngine.EventType;

public class DREvent implements DeferredSerialization {

    public final EventType m_type;
    public final String m_receivedFromHost;

    public static DREvent deserializeEvent(ByteBuffer bb, String receivedFromHost) {
        DREvent newEvent;
        // Reads one byte and advances the buffer, so each subclass constructor starts at its
        // payload.
        byte ordinal = bb.get();
        try {
            // The byte is signed, so 0xFF reads as -1; that index, like any past the end of the
            // enum, throws and falls into the catch below.
            EventType type = EventType.values()[ordinal];
            switch (type) {
                case CATALOG_UPDATE:
                    newEvent = new DRCatalogUpdateEvent(bb);
                    break;
                case POISON_PILL:
                    newEvent = new DRPoisonPillEvent(bb, receivedFromHost);
                    break;
                case DR_STREAM_START:
                    newEvent = new DRStreamStartEvent(bb);
                    break;
                case SWAP_TABLE:
                    newEvent = new DRSwapTableEvent(bb);
                    break;
                case DR_STREAM_END:
                    newEvent = new DRStreamEndEvent();
                    break;
                case DR_ELASTIC_CHANGE:
                    newEvent = new DRElasticChangeEvent(bb);
                    break;
                case DR_ELASTIC_REBALANCE:
                    newEvent = new DRElasticRebalanceEvent(bb);
                    break;
                // An enum value that exists but has no case above is treated as unknown, the same
                // way as an out-of-range ordinal.
                default:
                    newEvent = new DRUnknownEvent(ordinal);
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            newEvent = new DRUnknownEvent(ordinal);
        }
        return newEvent;
    }

    public DREvent(EventType type) {
        this(type, null);
    }

    /**
     * Among the shown cases, only the poison pill event is given the sending host.
     */
    public DREvent(EventType type, String receivedFromHost) {
        m_type = type;
        m_receivedFromHost = receivedFromHost;
    }

    @Override
    public String toString() {
        return m_type.toString();
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        // Writes only the type byte, the same byte deserializeEvent reads first; the 1 from
        // getSerializedSize matches it.
        buf.put((byte) m_type.ordinal());
    }

    @Override
    public void cancel() {
        return;
    }

    @Override
    public int getSerializedSize() throws IOException {
        return 1; // just byte
    }
}
