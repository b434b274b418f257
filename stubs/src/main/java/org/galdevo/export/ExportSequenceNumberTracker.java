/* Stands in for the server core: the set of export sequence numbers held, as canonical [a, b) ranges. */
package org.galdevo.export;

import com.google_voltpatches.common.collect.DiscreteDomain;
import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.collect.RangeSet;
import com.google_voltpatches.common.collect.TreeRangeSet;

public class ExportSequenceNumberTracker {

    private final RangeSet<Long> m_map;

    public ExportSequenceNumberTracker() {
        m_map = TreeRangeSet.create();
    }

    public ExportSequenceNumberTracker(ExportSequenceNumberTracker other) {
        m_map = TreeRangeSet.create(other.m_map);
    }

    public static long start(Range<Long> range) {
        return range.lowerEndpoint();
    }

    /** Last sequence number of a canonical [a, b) range. */
    public static long end(Range<Long> range) {
        return range.upperEndpoint() - 1;
    }

    private static Range<Long> range(long start, long end) {
        return Range.closed(start, end).canonical(DiscreteDomain.longs());
    }

    public synchronized void addRange(long start, long end) {
        m_map.add(range(start, end));
    }

    /** Adds a range that must follow every sequence number held. */
    public synchronized void append(long start, long end) {
        if (!m_map.isEmpty() && start <= getLastSeqNo()) {
            throw new IllegalArgumentException("Range " + start + "-" + end + " does not follow " + this);
        }
        addRange(start, end);
    }

    public synchronized void truncate(long newStart) {
        if (newStart > Long.MIN_VALUE) {
            m_map.remove(Range.lessThan(newStart));
        }
    }

    public synchronized void truncateAfter(long newEnd) {
        m_map.remove(Range.greaterThan(newEnd));
    }

    public synchronized boolean isEmpty() {
        return m_map.isEmpty();
    }

    public synchronized int size() {
        return m_map.asRanges().size();
    }

    public synchronized long getFirstSeqNo() {
        return start(m_map.span());
    }

    public synchronized long getLastSeqNo() {
        return end(m_map.span());
    }

    public synchronized Range<Long> getRangeContaining(long seq) {
        return m_map.rangeContaining(seq);
    }

    public synchronized Range<Long> getFirstGap() {
        if (m_map.asRanges().size() < 2) {
            return null;
        }
        return m_map.complement().subRangeSet(m_map.span()).asRanges().iterator().next();
    }

    /** The gaps of this tracker between its first held number and lastSeqNo. */
    public synchronized RangeSet<Long> getGaps(long lastSeqNo) {
        RangeSet<Long> gaps = TreeRangeSet.create();
        if (!m_map.isEmpty() && lastSeqNo >= getFirstSeqNo()) {
            gaps.add(range(getFirstSeqNo(), lastSeqNo));
            gaps.removeAll(m_map);
        }
        return gaps;
    }

    public synchronized boolean contains(long start, long end) {
        return m_map.encloses(range(start, end));
    }

    public synchronized Iterable<Range<Long>> getRanges() {
        return TreeRangeSet.create(m_map).asRanges();
    }

    public synchronized ExportSequenceNumberTracker duplicate() {
        return new ExportSequenceNumberTracker(this);
    }

    @Override
    public synchronized String toString() {
        return m_map.toString();
    }
}
