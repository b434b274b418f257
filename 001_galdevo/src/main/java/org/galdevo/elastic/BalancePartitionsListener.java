package org.galdevo.elastic;

import org.galdevo.VoltTable;
import org.galdevo.sysprocs.BalancePartitionsRequest;

/**
 * Told about each range that a data migration step moves: first hashinatorUpdated with the
 * range, then the tuples that leave the source and reach the destination, then release when the
 * step commits or undo when it rolls back.
 */
public interface BalancePartitionsListener {
    /** The hashinator now gives the range to its destination partition */
    void hashinatorUpdated(BalancePartitionsRequest.PartitionPair range);

    /** @return true if tuples of the table, at the source or the destination, are wanted */
    boolean isInterested(int tableId, boolean isSource);

    void onTuplesRemoved(VoltTable tuples);

    void onTuplesAdded(VoltTable tuples);

    /** The step committed */
    void release();

    /** The step rolled back */
    void undo();
}
