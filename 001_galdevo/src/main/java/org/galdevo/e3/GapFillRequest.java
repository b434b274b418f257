package org.galdevo.e3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google_voltpatches.common.collect.Range;

/**
 * Asks a replica for the rows of the given ranges of a stream partition.
 */
public class GapFillRequest extends GapFillMessage {
    private final List<Range<Long>> m_ranges;

    public GapFillRequest() {
        this(null, -1, new ArrayList<>());
    }

    GapFillRequest(String streamName, int partitionId, Collection<Range<Long>> ranges) {
        super((byte) 42, streamName, partitionId);
        m_ranges = new ArrayList<>(ranges);
    }

    public List<Range<Long>> getRanges() {
        return m_ranges;
    }
}
