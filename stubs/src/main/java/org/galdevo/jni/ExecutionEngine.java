/* Stands in for the server core: the engine's enums whose ordinals go on the wire. */
package org.galdevo.jni;

public abstract class ExecutionEngine {

    /** Kinds of DR buffers the engine hands over; every in-band event comes after CATALOG_UPDATE. */
    public enum EventType {
        NOT_A_EVENT,
        POISON_PILL,
        CATALOG_UPDATE,
        DR_STREAM_START,
        SWAP_TABLE,
        DR_STREAM_END,
        DR_ELASTIC_CHANGE,
        DR_ELASTIC_REBALANCE
    }

    /** Tasks run through the engine's executeTask entry point. */
    public enum TaskType {
        VALIDATE_PARTITIONING,
        GET_DR_TUPLESTREAM_STATE,
        SET_DR_SEQUENCE_NUMBERS,
        SET_DR_PROTOCOL_VERSION,
        SET_DRID_TRACKER,
        GENERATE_DR_EVENT,
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        INIT_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE,
        ELASTIC_CHANGE,
        JAVA_GET_DRID_TRACKER
    }
}
