/*
 * Serves one gap fill request. m_ranges starts as a copy of the requested ranges, and a range
 * leaves it once a block reaching its end has been sliced. Each reply call polls blocks until the
 * ranges are empty, the byte budget is reached or the reader has nothing more. It sends one
 * response, and closes the reader when that response is marked done. A read failure turns the
 * reply into an error response.
 */
package org.galdevo.e3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;

import com.google_voltpatches.common.collect.Range;

/**
 * The server side of one gap fill session: reads the requested ranges from a transient reader of
 * the stream's queue and sends them, sliced to the ranges, in responses of at most
 * MAX_RESPONSE_BYTES. The requester answers each response with a continue message.
 */
public class E3ServerGapSession {
    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    /**
     * Defaults to 60,000 ms and can be overridden by a system property; the client session arms
     * its per-message timer with the same value.
     */
    static long s_responseTimeoutMs = Long.getLong("E3_GAP_RESPONSE_TIMEOUT_MS", 60_000);
    /**
     * 2 MiB, that is 2,097,152 bytes. The limit is checked before each poll, so one response can
     * go over it by the slices of one block.
     */
    static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;

    private final E3Messenger m_messenger;
    private final E3StreamBlockQueueReader m_reader;
    private final GapFillRequest m_request;
    private final GapSlicer m_slicer;
    private final List<Range<Long>> m_ranges;
    private boolean m_closed;

    public E3ServerGapSession(E3Messenger messenger, E3StreamBlockQueueReader reader, GapFillRequest request,
            GapSlicer slicer) {
        m_messenger = messenger;
        m_reader = reader;
        m_request = request;
        m_slicer = slicer;
        m_ranges = new ArrayList<>(request.getRanges());
    }

    static String createLogHeader(String streamName, int partitionId, long hsId) {
        return "Gap fill " + streamName + ":" + partitionId + " with " + CoreUtils.hsIdToString(hsId) + ": ";
    }

    /**
     * The error goes back to the HSId the failing message came from.
     */
    static void sendErrorResponse(E3Messenger messenger, GapFillMessage message) {
        messenger.send(message.m_sourceHSId,
                GapFillResponse.error(message.getStreamName(), message.getPartitionId()));
    }

    long getRequesterHsid() {
        return m_request.m_sourceHSId;
    }

    String getStreamName() {
        return m_request.getStreamName();
    }

    int getPartitionId() {
        return m_request.getPartitionId();
    }

    /**
     * Sends the next response.
     * @return true if the session is done
     */
    boolean reply() {
        GapFillResponse response = new GapFillResponse(getStreamName(), getPartitionId());
        try {
            int bytes = 0;
            StreamBlock block;
            while (!m_ranges.isEmpty() && bytes < MAX_RESPONSE_BYTES && (block = m_reader.poll()) != null) {
                try {
                    bytes += addSlices(response, block);
                } finally {
                    // Discarded in finally, so the block is released even if slicing throws.
                    block.discard();
                }
            }
            // Done also when the reader is empty with ranges left, so the requester moves on
            // instead of asking this replica again.
            if (m_ranges.isEmpty() || m_reader.isEmpty()) {
                response.setDone();
            }
        } catch (IOException e) {
            s_log.warn(createLogHeader(getStreamName(), getPartitionId(), getRequesterHsid()) + "Error reading blocks", e);
            response = GapFillResponse.error(getStreamName(), getPartitionId());
        }
        m_messenger.send(getRequesterHsid(), response);
        if (response.isDone()) {
            close();
            return true;
        }
        return false;
    }

    /** Adds the parts of the block that fall in the requested ranges; returns the bytes added. */
    private int addSlices(GapFillResponse response, StreamBlock block) {
        int bytes = 0;
        // Iterates a copy because ranges are removed from m_ranges inside the loop.
        for (Range<Long> range : new ArrayList<>(m_ranges)) {
            // Intersects the range with the block. Example: range 100..200 and block 150..250 give
            // slice 150..200, which ends the range, so the range is removed. Block 50..120 gives
            // 100..120 and the range stays.
            long start = Math.max(ExportSequenceNumberTracker.start(range), block.startSequenceNumber());
            long end = Math.min(ExportSequenceNumberTracker.end(range), block.lastSequenceNumber());
            if (start > end) {
                continue;
            }
            ByteBuffer rows = block.unreleasedContainer().b();
            StreamBlock slice = m_slicer.slice(block, rows, start, end, getStreamName(), getPartitionId());
            ByteBuffer data = slice.asBBContainer().b();
            // Copies the slice into a heap buffer through a duplicate, so data's position is
            // untouched and the response's bytes are independent of the block that reply discards
            // right after.
            ByteBuffer copy = ByteBuffer.allocate(data.remaining());
            copy.put(data.duplicate()).flip();
            response.addBlock(block.getMetadata(), copy);
            bytes += copy.remaining();
            if (end == ExportSequenceNumberTracker.end(range)) {
                m_ranges.remove(range);
            }
        }
        return bytes;
    }

    /**
     * Synchronized and guarded by m_closed, so the reader is closed only once even when close is
     * reached from more than one path.
     */
    synchronized void close() {
        if (!m_closed) {
            m_closed = true;
            m_reader.close();
        }
    }
}
