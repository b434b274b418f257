/* Stands in for the server core: the pool of direct byte buffers, and containers of buffers
 * (heap, direct and native memory). */
package org.voltcore.memory;

import java.nio.ByteBuffer;

import sun.misc.Unsafe;

public final class DBBPool {

    private DBBPool() {
    }

    /**
     * Holds a buffer until it is discarded. address() is the native address of a direct buffer.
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

        public long address() {
            return DBBPool.getBufferAddress(b());
        }

        public void discard() {
            m_b = null;
        }

        public String tag() {
            return null;
        }
    }

    /** Delegates to another container, so a wrapper can do work on discard. */
    public static class DBBDelegateContainer extends BBContainer {
        protected final BBContainer m_delegate;

        public DBBDelegateContainer(BBContainer delegate) {
            super(delegate.b());
            m_delegate = delegate;
        }

        @Override
        public ByteBuffer b() {
            return m_delegate.b();
        }

        @Override
        public long address() {
            return m_delegate.address();
        }

        @Override
        public void discard() {
            m_delegate.discard();
        }
    }

    /** A container with nothing to free. */
    public static BBContainer dummyWrapBB(ByteBuffer b) {
        return new BBContainer(b) {
        };
    }

    public static BBContainer wrapBB(ByteBuffer b) {
        return dummyWrapBB(b);
    }

    /**
     * A real direct buffer of the given capacity; discarding it drops the reference and the
     * garbage collector frees the memory.
     */
    public static BBContainer allocateDirect(int capacity) {
        return new BBContainer(ByteBuffer.allocateDirect(capacity)) { };
    }

    public static BBContainer allocateDirectAndPool(int size) {
        return allocateDirect(size);
    }

    private static final Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;
    static {
        try {
            java.lang.reflect.Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(java.nio.Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The native address of a direct buffer's first byte (not of its position). */
    public static long getBufferAddress(ByteBuffer b) {
        assert b.isDirect();
        return UNSAFE.getLong(b, ADDRESS_OFFSET);
    }
}
