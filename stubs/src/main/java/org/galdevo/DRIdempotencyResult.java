/* Stands in for the server core: what applying a binary log found (sent as the response's app
 * status): applied, already applied before, or a gap before it. */
package org.galdevo;

public enum DRIdempotencyResult {
    SUCCESS((byte) 0),
    DUPLICATE((byte) -1),
    GAP((byte) -2);

    private final byte m_id;

    DRIdempotencyResult(byte id) {
        m_id = id;
    }

    public byte id() {
        return m_id;
    }

    public static DRIdempotencyResult fromID(byte id) {
        for (DRIdempotencyResult r : values()) {
            if (r.m_id == id) {
                return r;
            }
        }
        throw new IllegalArgumentException("Unknown DR idempotency result " + id);
    }
}
