/* Stands in for the server core: a named cursor over a BinaryDeque. */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.memory.DBBPool.BBContainer;

public interface BinaryDequeReader<M> {

    enum SeekErrorRule {
        THROW, SEEK_AFTER, SEEK_BEFORE
    }

    class NoSuchOffsetException extends IOException {
        private static final long serialVersionUID = 1L;

        public NoSuchOffsetException(String message) {
            super(message);
        }
    }

    /** One entry: its data, the extra header of its segment, and a release. */
    interface Entry<M> {
        ByteBuffer getData();

        M getExtraHeader();

        void release();

        static <M> Entry<M> wrap(BBContainer container) {
            return new Entry<M>() {
                @Override
                public ByteBuffer getData() {
                    return container.b();
                }

                @Override
                public M getExtraHeader() {
                    return null;
                }

                @Override
                public void release() {
                    container.discard();
                }
            };
        }
    }

    BBContainer poll(BinaryDeque.OutputContainerFactory ocf) throws IOException;

    Entry<M> pollEntry(BinaryDeque.OutputContainerFactory ocf) throws IOException;

    Entry<M> pollEntry(BinaryDeque.OutputContainerFactory ocf, int maxSize) throws IOException;

    boolean isEmpty() throws IOException;

    void skipPast(long id) throws IOException;

    long sizeInBytes() throws IOException;

    int getNumObjects() throws IOException;

    void seekToSegment(long entryId, SeekErrorRule rule) throws NoSuchOffsetException, IOException;

    String getCursorId();
}
