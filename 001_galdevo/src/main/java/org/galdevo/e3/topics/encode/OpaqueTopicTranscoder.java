/*
 * Collects the raw bytes of poll blocks, unchanged, into one growable Netty buffer and returns
 * them as a single heap ByteBuffer. Callers call transcode once per block and then getResult,
 * which drains the buffer so the next batch starts empty.
 */
package org.galdevo.e3.topics.encode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

import org.galdevo.e3.consumer.PollBlock;

class OpaqueTopicTranscoder
    implements TopicTranscoder
{

    private ByteBuf m_buffer;

    @Override
    public void transcode(PollBlock block)
            throws Encoder.EncodeException, Decoder.DecodeException
    {
        if (m_buffer == null) {
            // The initial capacity comes from the first block only; later writes let the buffer
            // grow.
            m_buffer = Unpooled.buffer(block.getByteCount());
        }
        m_buffer.writeBytes(block.b());
    }

    @Override
    public ByteBuffer getResult()
    {
        if (m_buffer != null && m_buffer.isReadable()) {
            ByteBuffer buffer = ByteBuffer.allocate(m_buffer.readableBytes());
            m_buffer.readBytes(buffer);
            // Clearing resets both indexes so the drained space is reused by the next transcode.
            m_buffer.clear();
            buffer.flip();
            return buffer;
        }
        return null;
    }

    @Override
    public void reset()
    {
    }
}
