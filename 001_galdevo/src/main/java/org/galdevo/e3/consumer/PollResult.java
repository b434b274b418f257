/*
 * Maps each polled topic partition to its result and totals tuple and byte counts across all
 * partitions as int sums. An empty result gives 0 for both.
 */
package org.galdevo.e3.consumer;

import java.util.HashMap;

public class PollResult extends HashMap<E3TopicPartition, PollPartitionResult> {

    private static final long serialVersionUID = 3404757230592501407L;

    public PollResult() {}

    public int getTupleCount() {

        int cnt = 0;
        for (PollPartitionResult ppr : this.values()) {
            cnt += ppr.getTupleCount();
        }

        return cnt;
    }

    public int getByteCount() {

        int cnt = 0;
        for (PollPartitionResult ppr : this.values()) {
            cnt += ppr.getByteCount();
        }

        return cnt;
    }

    public boolean hasNegativeResult() {

        // Returns true at the first partition whose status is not OK. An empty result gives false.
        for (PollPartitionResult ppr : this.values()) {
            if (ppr.hasNegativeResult()) {
                return true;
            }
        }

        return false;
    }
}
