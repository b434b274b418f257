/* Stands in for the server core: containers for (direct) byte buffers. */
package org.voltcore.memory;

import java.nio.ByteBuffer;

public class DBBPool {

    /** A buffer with an explicit discard. */
    public static abstract class BBContainer {
        protected final ByteBuffer m_b;
        private volatile boolean m_discarded = false;

        public BBContainer(ByteBuffer b) {
            m_b = b;
        }

        public ByteBuffer b() {
            if (m_discarded) {
                throw new IllegalStateException("Container already discarded");
            }
            return m_b;
        }

        public ByteBuffer bD() {
            return b().duplicate();
        }

        /** The native address of a direct buffer. */
        public long address() {
            return org.agrona.BufferUtil.address(m_b);
        }

        public void discard() {
            m_discarded = true;
        }

        public boolean isDiscarded() {
            return m_discarded;
        }
    }

    /** A container that hands its buffer and discard on to another container. */
    public static class DBBDelegateContainer extends BBContainer {
        protected final BBContainer m_delegate;

        public DBBDelegateContainer(BBContainer delegate) {
            super(delegate.b());
            m_delegate = delegate;
        }

        @Override
        public void discard() {
            super.discard();
            m_delegate.discard();
        }
    }

    /** Wraps a buffer whose discard does nothing. */
    public static BBContainer dummyWrapBB(ByteBuffer b) {
        return new BBContainer(b) {
            @Override
            public void discard() {}
        };
    }

    public static BBContainer wrapBB(ByteBuffer b) {
        return new BBContainer(b) {};
    }

    /** A real direct buffer of the given capacity. */
    public static BBContainer allocateDirect(int capacity) {
        return new BBContainer(ByteBuffer.allocateDirect(capacity)) {};
    }
}
