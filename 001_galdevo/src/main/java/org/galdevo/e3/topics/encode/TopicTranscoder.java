/*
 * Contract for turning a series of poll blocks into one result buffer, with reset for clearing
 * state between uses.
 */
package org.galdevo.e3.topics.encode;

import java.nio.ByteBuffer;

import org.galdevo.e3.consumer.PollBlock;

public interface TopicTranscoder
{
    void transcode(PollBlock block)
        throws Encoder.EncodeException, Decoder.DecodeException;

    ByteBuffer getResult();

    void reset();
}
