/*
 * Runs all of its state changes on m_es: the first request, the timeout callback and each response
 * are posted there, so m_current, m_ranges, m_metadata and m_closed need no locks. m_current
 * indexes m_hsIds and only moves forward, one step per failed or finished replica. m_ranges
 * shrinks as blocks are written, and each new request carries only what is still missing. Exactly
 * one timer is armed per outstanding message, and a response counts only if it cancels that timer.
 */
package org.galdevo.e3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;

import com.google_voltpatches.common.collect.Range;

/**
 * The requesting side of a gap fill: asks the replicas in turn for the missing ranges and writes
 * the blocks received into the gaps. An error answer or a timeout moves on to the next replica
 * with the ranges still missing; the gap writer is closed when the ranges are filled or no
 * replica is left.
 */
public class E3ClientGapSession {
    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    private final ExecutorService m_es;
    private final ScheduledExecutorService m_ses;
    private final E3Messenger m_messenger;
    private final E3GapWriter m_writer;
    private final String m_streamName;
    private final int m_partitionId;
    private final List<Long> m_hsIds;
    private final List<Range<Long>> m_ranges;
    private final TimeoutHandler m_timeout = new TimeoutHandler() {};
    /**
     * Starts at -1 because requestNext increments before use, so the first request goes to index
     * 0.
     */
    private int m_current = -1;
    private PersistedMetadata m_metadata;
    private boolean m_closed;

    public E3ClientGapSession(ExecutorService es, ScheduledExecutorService ses, E3Messenger messenger,
            E3GapWriter writer, String streamName, int partitionId, List<Long> hsIds,
            Collection<Range<Long>> ranges) {
        m_es = es;
        m_ses = ses;
        m_messenger = messenger;
        m_writer = writer;
        m_streamName = streamName;
        m_partitionId = partitionId;
        // Copies, so the shrinking and clearing done by removeFilled never touch the caller's
        // collections.
        m_hsIds = new ArrayList<>(hsIds);
        m_ranges = new ArrayList<>(ranges);
    }

    public void start() {
        m_es.execute(this::requestNext);
    }

    private String header() {
        return E3ServerGapSession.createLogHeader(m_streamName, m_partitionId,
                m_current >= 0 && m_current < m_hsIds.size() ? m_hsIds.get(m_current) : -1);
    }

    private void requestNext() {
        if (m_closed) {
            return;
        }
        m_current++;
        // Stops once every replica was tried or nothing is missing, and logs only when ranges
        // remain unfilled.
        if (m_current >= m_hsIds.size() || m_ranges.isEmpty()) {
            if (!m_ranges.isEmpty()) {
                s_log.info(header() + "No replica left to fill " + m_ranges);
            }
            close();
            return;
        }
        send(new GapFillRequest(m_streamName, m_partitionId, m_ranges));
    }

    private void send(GapFillMessage message) {
        long hsId = m_hsIds.get(m_current);
        // The timer task hops onto m_es, so a timeout is handled in order with responses; when it
        // fires, the request moves to the next replica.
        m_timeout.set(m_ses.schedule(() -> m_es.execute(() -> {
            if (m_timeout.shouldTimeout()) {
                s_log.info(header() + "Timed out");
                requestNext();
            }
        }), E3ServerGapSession.s_responseTimeoutMs, TimeUnit.MILLISECONDS));
        m_messenger.send(hsId, message);
    }

    public void handleResponse(GapFillResponse response) {
        m_es.execute(() -> {
            // Drops responses after close, responses from any replica other than the current one
            // (such as a late answer from a replica that already timed out), and responses whose
            // timer can no longer be cancelled.
            if (m_closed || m_current < 0 || response.m_sourceHSId != m_hsIds.get(m_current)
                    || !m_timeout.cancelTimer()) {
                return;
            }
            if (response.isError()) {
                s_log.info(header() + "Replica cannot fill the gap");
                requestNext();
                return;
            }
            try {
                for (GapFillResponse.Block b : response.getBlocks()) {
                    // The metadata is compared by reference, so the writer is told only when a
                    // block carries a different metadata object.
                    if (b.m_metadata != null && b.m_metadata != m_metadata) {
                        m_metadata = b.m_metadata;
                        m_writer.updateMetadata(m_metadata);
                    }
                    StreamBlock block = StreamBlock.from(new HeapPBDEntry(b.m_data, b.m_metadata));
                    m_writer.offer(block);
                    removeFilled(block.startSequenceNumber(), block.lastSequenceNumber());
                }
            } catch (IOException e) {
                s_log.warn(header() + "Failed to write the gap", e);
                close();
                return;
            }
            // If everything is filled, the session closes. If the replica says it is done, the
            // remaining ranges go to the next replica. Otherwise the same replica is asked for
            // more.
            if (m_ranges.isEmpty()) {
                close();
            } else if (response.isDone()) {
                requestNext();
            } else {
                send(new GapFillContinue(m_streamName, m_partitionId));
            }
        });
    }

    /**
     * Rebuilds the ranges through a tracker, merging overlaps, then cuts the block's closed span
     * out of each range. Example: missing 10..20 and a block 12..15 leave 10..11 and 16..20.
     */
    private void removeFilled(long start, long end) {
        ExportSequenceNumberTracker missing = new ExportSequenceNumberTracker();
        for (Range<Long> r : m_ranges) {
            missing.addRange(ExportSequenceNumberTracker.start(r), ExportSequenceNumberTracker.end(r));
        }
        List<Range<Long>> left = new ArrayList<>();
        for (Range<Long> r : missing.getRanges()) {
            long s = ExportSequenceNumberTracker.start(r);
            long e = ExportSequenceNumberTracker.end(r);
            if (e < start || s > end) {
                left.add(r);
                continue;
            }
            if (s < start) {
                left.add(Range.closedOpen(s, start));
            }
            if (e > end) {
                // closedOpen(end + 1, e + 1) keeps e inclusive: with end 15 and e 20 it gives
                // 16..20.
                left.add(Range.closedOpen(end + 1, e + 1));
            }
        }
        m_ranges.clear();
        m_ranges.addAll(left);
    }

    /**
     * Idempotent. Cancelling the timer stops a pending timeout from trying another replica after
     * the writer is closed.
     */
    private void close() {
        if (m_closed) {
            return;
        }
        m_closed = true;
        m_timeout.cancelTimer();
        try {
            m_writer.close();
        } catch (IOException e) {
            s_log.warn(header() + "Failed to close the gap writer", e);
        }
    }
}
