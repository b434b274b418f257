/* Stands in for the server core: pooled byte buffer containers (heap or direct, no pooling). */
package org.voltcore.memory;

import java.nio.ByteBuffer;

public final class DBBPool {

    private DBBPool() {
    }

    /** A buffer with an explicit release. */
    public abstract static class BBContainer {
        private final ByteBuffer m_b;

        public BBContainer(ByteBuffer b) {
            m_b = b;
        }

        public ByteBuffer b() {
            return m_b;
        }

        public void discard() {
        }
    }

    /** A container that hands out the buffer of another and releases it on discard. */
    public static class DBBDelegateContainer extends BBContainer {
        protected final BBContainer m_delegate;

        public DBBDelegateContainer(BBContainer delegate) {
            super(delegate.b());
            m_delegate = delegate;
        }

        @Override
        public void discard() {
            m_delegate.discard();
        }
    }

    public static BBContainer wrapBB(ByteBuffer b) {
        return new BBContainer(b) {
        };
    }

    public static BBContainer dummyWrapBB(ByteBuffer b) {
        return wrapBB(b);
    }

    public static BBContainer allocateDirect(int size) {
        return wrapBB(ByteBuffer.allocateDirect(size));
    }

    public static BBContainer allocateHeap(int size) {
        return wrapBB(ByteBuffer.allocate(size));
    }
}
