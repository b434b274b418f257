package org.galdevo.elastic;

import java.util.Collection;

/**
 * Drives one elastic operation on the leader. Every call is made on the coordinator's executor.
 *
 * @param <I> type of the operation info the operator reacts to
 */
interface ElasticOperator<I extends ElasticOperationInfo> {
    ElasticCoordinatorState.Operation getOperation();

    /** Start, or resume from the recorded state, the operation */
    void start();

    /** Stop all work of the operation and drop its resources */
    void reset();

    void hostsFailed(Collection<Integer> failedHostIds);

    /** The recorded info of the operation changed */
    void handleOperationInfoChange(I info);
}
