/*
 * Wraps an Agrona many-to-one ring buffer over pooled direct memory. Producers call offer to claim
 * a slot, fill it through a DataExtractor and commit it. One consumer calls poll to drain messages
 * into the subclass's onMessage. Overflows and fill failures are reported to the
 * RingBufferMetricsRecorder, and poll also reports size and capacity before draining. The
 * requested capacity is rounded to a power of two between 8 bytes and 2^30 bytes. discard releases
 * the direct memory.
 */
package org.galdevo.metrics.v1.internal.buffer;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicLong;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.concurrent.AtomicBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.agrona.concurrent.ringbuffer.ManyToOneRingBuffer;
import org.agrona.concurrent.ringbuffer.RingBufferDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.voltcore.memory.DBBPool;
import org.galdevo.metrics.recorder.RingBufferMetricsRecorder;

public abstract class DataCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger("HOST");

    static final int MINIMUM_BUFFER_SIZE_BYTES = 8;
    static final int MAX_BUFFER_SIZE_BYTES = (int) Math.pow(2, 30);

    private final RingBufferMetricsRecorder metricsCollector;
    private final ManyToOneRingBuffer ringBuffer;
    private final DataBuffer db;
    private final BufferReader reader;
    private final DBBPool.BBContainer directBuffer;
    /**
     * Sums the lengths requested by every offer, successful or not, until resetRealCapacityCounter
     * clears it.
     */
    private final AtomicLong realCapacityCounter = new AtomicLong(0);

    public DataCollector(int capacity, RingBufferMetricsRecorder ringBufferMetricsRecorder) {
        metricsCollector = ringBufferMetricsRecorder;
        int realBufferSize = findClosestIntPowerOf2(capacity);
        // The ring buffer needs a power-of-two data area followed by its trailer for metadata, so
        // the trailer is allocated on top of the rounded size.
        directBuffer = DBBPool.allocateDirect(realBufferSize + RingBufferDescriptor.TRAILER_LENGTH);
        AtomicBuffer dataBuffer = new UnsafeBuffer(directBuffer.b());
        ringBuffer = new ManyToOneRingBuffer(dataBuffer);
        // db and reader view the same memory as the ring buffer. Extractors therefore write
        // straight into claimed slots, and the reader sees committed messages in place.
        db = new DataBuffer(dataBuffer);
        reader = new BufferReader(dataBuffer);
    }

    public int getBufferSize() {
        return ringBuffer.buffer().capacity();
    }

    public long getClaimedCapacity() {
        return realCapacityCounter.get();
    }

    public void resetRealCapacityCounter() {
        realCapacityCounter.set(0);
    }

    public boolean offer(int msgIdentifier, int length, DataExtractor extractor) {
        // Counted before the claim, so rejected offers still add to the claimed total.
        realCapacityCounter.accumulateAndGet(length, Long::sum);
        try {
            int index = ringBuffer.tryClaim(msgIdentifier, length);
            // A non-positive index means no space could be claimed, which counts as an overflow.
            if (index <= 0) {
                reportOverflow();
                LOGGER.debug("Cannot hand counters off. Probably the metrics buffer is to small.");
                return false;
            }

            try {
                extractor.fill(db, index, length);
                // Committing publishes the slot to the consumer. abort in the catch releases the
                // slot instead, so poll skips it.
                ringBuffer.commit(index);
                return true;
            } catch (Exception e) {
                // fill or commit failed
                ringBuffer.abort(index);
                reportError();
                LOGGER.debug("Cannot hand metrics off.", e);
                return false;
            }
        } catch (Exception ex) {
            // Exceptions thrown by tryClaim itself, such as a length too large for the buffer,
            // count as overflow rather than error.
            reportOverflow();
            LOGGER.debug("Cannot hand counters off. Probably the metrics buffer is to small.", ex);
            return false;
        }
    }

    public void poll() {
        metricsCollector.reportRingBufferSizeAndCapacity(ringBuffer.size(), ringBuffer.capacity());
        // Repeats while messages remain, which covers messages offered during the drain and those
        // left after a handler exception. A handler exception is reported as an error.
        do {
            try {
                ringBuffer.read(this::onMessage);
            } catch (Exception e) {
                reportError();
                LOGGER.debug("Could not extract metric from cache.", e);
            }
        } while (ringBuffer.size() > 0);
    }

    protected void onMessage(int msgIdentifier, DirectBuffer buffer, int offset, int length) {
        // The single reader is reused for every message. A handler must finish with it before
        // returning, because the next message resets it.
        reader.resetTo(offset, length);
        onMessage(msgIdentifier, reader);
    }

    protected abstract void onMessage(int msgIdentifier, BufferReader reader);

    protected void reportError() {
        metricsCollector.recordRingBufferError();
    }

    protected void reportOverflow() {
        metricsCollector.recordRingBufferOverflow();
    }

    @VisibleForTesting
    static int findClosestIntPowerOf2(int bufferSizeBytes) {
        // Widening to long lets Agrona round sizes above 2^30 without int overflow. For example,
        // 100 becomes 128, 5 is raised to 8, and 2^31-1 rounds to 2^31 and is capped at 2^30.
        long proposedBufferSizeBytes = BitUtil.findNextPositivePowerOfTwo((long) bufferSizeBytes);
        if (proposedBufferSizeBytes <= MINIMUM_BUFFER_SIZE_BYTES) {
            return MINIMUM_BUFFER_SIZE_BYTES;
        } else if (proposedBufferSizeBytes >= MAX_BUFFER_SIZE_BYTES) {
            return MAX_BUFFER_SIZE_BYTES;
        } else {
            return (int) proposedBufferSizeBytes;
        }
    }

    public void discard() {
        // After this the ring buffer's memory is released, so offer and poll must not be called
        // again.
        directBuffer.discard();
    }

}
