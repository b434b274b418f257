/* Stands in for the server core: the statistics selectors of @Statistics. */
package org.galdevo;

public enum StatsSelector {
    TABLE, INDEX, PROCEDURE, MEMORY, CPU, IOSTATS, LATENCY, INITIATOR, PARTITIONCOUNT, SNAPSHOTSTATUS,
    STARVATION, QUEUE, QUEUEPRIORITY, TTL, TASK, TOPIC, EXPORT, IMPORT,
    DRPRODUCERNODE, DRPRODUCERPARTITION, DRPRODUCERCLUSTER, DRPRODUCER,
    DRCONSUMERNODE, DRCONSUMERPARTITION, DRCONSUMERCLUSTER, DRCONSUMER,
    DRROLE, REBALANCE;

    /** The interval flag of a request for this selector (no selector forces one). */
    public boolean interval(boolean interval) {
        return interval;
    }
}
