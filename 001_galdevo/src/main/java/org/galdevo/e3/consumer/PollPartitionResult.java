/*
 * Collects what one partition's poll produced. That is a status that starts as OK, an optional gap
 * range of sequence numbers, and a block list created on first use. The tuple and byte totals are
 * summed as blocks are added.
 */
package org.galdevo.e3.consumer;

import com.google_voltpatches.common.collect.DiscreteDomain;
import com.google_voltpatches.common.collect.Range;

import java.util.ArrayList;

public class PollPartitionResult {

    private PollStatus                  m_status = PollStatus.OK;
    private Range<Long>                 m_gap  = null;
    private ArrayList<PollBlock>        m_blocks  = null;
    private int                         m_tupleCount = 0;
    private int                         m_byteCount = 0;


    public PollStatus getStatus() {
        return m_status;
    }

    public void setStatus(PollStatus status) {
        m_status = status;
    }

    public Range<Long> getGap() {
        return m_gap;
    }

    public boolean hasBlocks() {
        return m_blocks != null && m_blocks.size() > 0;
    }

    public boolean hasNegativeResult() {
        return m_status != PollStatus.OK;
    }

    public void setGap(long start, long end) {
        // The closed range is canonicalized over longs, so setGap(5, 9) is stored in half-open
        // form as [5..10).
        m_gap = Range.closed(start, end).canonical(DiscreteDomain.longs());
    }

    public void setGap(Range<Long> gap) {
        m_gap = gap;
    }

    public ArrayList<PollBlock> getBlocks() {
        return m_blocks;
    }

    public void addBlock(PollBlock block) {
        // The list stays null until the first block arrives, so getBlocks returns null when none
        // were added. hasBlocks handles both the null and the empty case.
        if (m_blocks == null) {
            m_blocks = new ArrayList<>();
        }
        m_blocks.add(block);
        // The block's tuple count is a long; the sum is cast back to int.
        m_tupleCount = (int)(m_tupleCount + block.getTupleCount());
        m_byteCount += block.getByteCount();
    }

    public int getTupleCount() {
        return m_tupleCount;
    }

    public int getByteCount() {
        return m_byteCount;
    }
}
