/* Stands in for the server core: the on-disk binary deque (members DR uses). */
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.network.util.DeferredSerialization;

public class PersistentBinaryDeque<M> implements BinaryDeque<M> {

    private static final TruncatorResponse FULL_TRUNCATE = new TruncatorResponse(TruncatorResponse.Status.FULL_TRUNCATE);

    public static TruncatorResponse fullTruncateResponse() {
        return FULL_TRUNCATE;
    }

    /** Rewrites an entry with what a DeferredSerialization writes; tells the callback the size. */
    public static class DeferredSerializationTruncatorResponse extends TruncatorResponse {
        public interface Callback {
            void bytesWritten(int bytes);
        }

        private final DeferredSerialization m_ds;
        private final Callback m_truncationCallback;

        public DeferredSerializationTruncatorResponse(DeferredSerialization ds, Callback truncationCallback) {
            super(Status.PARTIAL_TRUNCATE);
            m_ds = ds;
            m_truncationCallback = truncationCallback;
        }

        @Override
        public int getTruncatedBuffSize() throws IOException {
            return m_ds.getSerializedSize();
        }

        @Override
        public int writeTruncatedObject(ByteBuffer output) throws IOException {
            int bytesWritten = m_ds.getSerializedSize();
            m_ds.serialize(output);
            if (m_truncationCallback != null) {
                m_truncationCallback.bytesWritten(bytesWritten);
            }
            return bytesWritten;
        }
    }
}
