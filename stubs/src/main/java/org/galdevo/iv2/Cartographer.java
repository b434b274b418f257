/* Stands in for the server core: where each partition's leader runs (the members DR uses). */
package org.galdevo.iv2;

import java.util.List;

public abstract class Cartographer {
    /** The partitions of the cluster, with the multi-partition initiator's (16383). */
    public abstract List<Integer> getPartitions();

    public abstract int getPartitionCount();

    public abstract Long getHSIdForMaster(int partitionId);

    public abstract long getHSIdForMultiPartitionInitiator();
}
