/* Stands in for the server core: byte-buffer containers (heap, direct and native memory). */
package org.voltcore.memory;

import java.nio.ByteBuffer;

import sun.misc.Unsafe;

public final class DBBPool {

    private DBBPool() {
    }

    /**
     * Owns a buffer until discard(). address() is the native address of a direct buffer.
     */
    public static abstract class BBContainer {
        protected ByteBuffer b;

        public BBContainer(ByteBuffer b) {
            this.b = b;
        }

        public ByteBuffer b() {
            return b;
        }

        public long address() {
            return DBBPool.getBufferAddress(b());
        }

        public void discard() {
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

    public static BBContainer allocateDirect(int size) {
        return dummyWrapBB(ByteBuffer.allocateDirect(size));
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
