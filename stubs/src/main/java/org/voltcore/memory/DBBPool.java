/* Stands in for the server core: the pool of direct byte buffers. */
package org.voltcore.memory;

import java.nio.ByteBuffer;

public final class DBBPool {

    /**
     * Holds a buffer until it is discarded.
     */
    public static abstract class BBContainer {
        protected ByteBuffer m_b;

        public BBContainer(ByteBuffer b) {
            m_b = b;
        }

        public ByteBuffer b() {
            if (m_b == null) {
                throw new IllegalStateException("Buffer already discarded");
            }
            return m_b;
        }

        public void discard() {
            m_b = null;
        }
    }

    /**
     * A real direct buffer of the given capacity; discarding it drops the reference and the
     * garbage collector frees the memory.
     */
    public static BBContainer allocateDirect(int capacity) {
        return new BBContainer(ByteBuffer.allocateDirect(capacity)) { };
    }
}
