/* Stands in for the server core: the statistics selectors of @Statistics. */
package org.galdevo;

public enum StatsSelector {
    TABLE, INDEX, PROCEDURE, MEMORY, CPU, IOSTATS, LATENCY, INITIATOR, PARTITIONCOUNT, SNAPSHOTSTATUS,
    STARVATION, QUEUE, QUEUEPRIORITY, TTL, TASK, TOPIC, EXPORT, IMPORT,
    DRPRODUCERNODE, DRPRODUCERPARTITION, DRPRODUCERCLUSTER, DRPRODUCER(DRPRODUCERNODE, DRPRODUCERPARTITION),
    DRCONSUMERNODE, DRCONSUMERPARTITION, DRCONSUMERCLUSTER, DRCONSUMER(DRCONSUMERNODE, DRCONSUMERPARTITION),
    DRROLE, REBALANCE;

    /** The selectors this one answers a table for, in order: itself, unless it stands for several. */
    public final StatsSelector[] m_subSelectors;

    StatsSelector(StatsSelector... subSelectors) {
        m_subSelectors = subSelectors.length == 0 ? new StatsSelector[] { this } : subSelectors;
    }

    /** The interval flag of a request for this selector (no selector forces one). */
    public boolean interval(boolean interval) {
        return interval;
    }
}
