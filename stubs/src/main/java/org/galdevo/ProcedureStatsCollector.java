/* Stands in for the server core: the procedure statistics collector (its procedure kinds). */
package org.galdevo;

public class ProcedureStatsCollector {
    public enum ProcType {
        SINGLE_PARTITION, MULTI_PARTITION, COMPOUND, NON_TRANSACTIONAL
    }
}
