package org.galdevo.elastic;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;

/**
 * Persisted description of one elastic operation, used to rebuild its operator and report its
 * progress.
 */
public interface ElasticOperationInfo {

    ElasticCoordinatorState.Operation getOperation();
    void toJson(JSONWriter stringer) throws JSONException;

    /** Create a new operator adaptor to be installed as the migration operator. */
    ElasticOperator<?> createOperator(ElasticCoordinator elasticCoordinator);

    /** Get resume metadata, if possible. May throw a JSON exception. */
    JSONObject getResumeMetadata() throws JSONException;

    /** Get a client communicable message about the operation state */
    String getMessage();

    String getStateName();

    /** Get an op describing a failed version of the operation, or null by default. */
    default ElasticOperationInfo resetFailedOperation() { return null; }

    /** Determine if moving partitions relative to this operation is safe */
    default boolean canRemovePartitions() {
        return true;
    }
}
