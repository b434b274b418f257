/*
 * Lists each reason a producer can refuse a consumer's request, pairing a one-byte code with a
 * message template. buildMsg fills a template's %d slots from the arguments it is given.
 * setFailureCause writes that text into a response builder's failure cause and leaves the status
 * untouched.
 */
package org.galdevo.dr2;

import org.galdevo.pmsg.DRAgent;

/**
 * Why a producer refused a consumer's control request. The code is kept for the cluster
 * statistics (LAST_ERROR); the message, with its arguments filled in, goes into the response's
 * failure cause.
 */
public enum DRCtrlRespFailure {
    /**
     * Code 0 with an empty message, for when nothing failed.
     */
    NONE(0, ""),
    PRE_VERSION7_CONNECT(1, "Producer does not support consumers with a DR protocol version before 7"),
    CONSUMER_PRE_VERSION7(2, "Consumer does not support producers with a DR protocol version before 7"),
    RESET_IN_PROGRESS(3, "Reset of DR is in progress on producer cluster %d"),
    RESET_IN_PROGRESS_CONNECT(4, "Connect rejected because a reset of DR is in progress on producer cluster %d"),
    DROP_IN_PROGRESS_CONNECT(5, "Connect rejected because a drop of DR is in progress on producer cluster %d"),
    DROP_IN_PROGRESS_SNAPSHOT(6, "Snapshot request rejected because a drop of DR is in progress on the producer cluster"),
    TEST_CLUSTER_DETACHED(7, "Consumer cluster is detached for testing"),
    ELASTIC_OPERATION_IN_PROGRESS(8, "Connect rejected because an elastic operation is in progress on producer cluster %d"),
    CONNECT_CLUSTER_ID_CONFLICT(9, "Connect rejected because the consumer has the same cluster id as producer cluster %d"),
    CONVERSATION_COLLISION_CONNECT(10, "Connect rejected because producer cluster %d already has a conversation with another cluster of the same id"),
    /**
     * Takes three arguments in this order: the producer cluster id, its active protocol version,
     * and the consumer's version.
     */
    MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT(11, "Connect rejected because producer cluster %d has an active DR protocol version %d above the consumer's version %d"),
    STALE_SNAPSHOT(12, "Snapshot request rejected because the request is stale"),
    SNAPSHOT_IN_PROGRESS(13, "Snapshot request rejected because a snapshot for this cluster is already in progress"),
    SNAPSHOT_WITHOUT_CONNECT(14, "Snapshot request rejected because the consumer has not connected"),
    DUPLICATE_SNAPSHOT(15, "Snapshot request rejected because a snapshot was already requested"),
    STATE_MACHINE_NOT_READY(16, "Request rejected because the producer's state machine is not ready"),
    SUBSCRIBE_FROM_UNKNOWN_CLUSTER(17, "Subscribe rejected because producer cluster %d has no conversation with the consumer"),
    START_CURSOR_IN_PROGRESS(18, "Start cursor request rejected because another start cursor is in progress"),
    LOCAL_CLUSTER_ID_CONFLICT(19, "Start cursor request rejected because a requested cluster has the local cluster id"),
    CONSUMER_CONVERSATION_COLLISION(20, "Consumer already has a conversation with another cluster of the same id");

    private final byte m_errorCode;
    private final String m_failureString;

    DRCtrlRespFailure(int errorCode, String failureString) {
        // Narrowed to a byte; the listed codes run from 0 to 20, well inside its range.
        m_errorCode = (byte) errorCode;
        m_failureString = failureString;
    }

    public byte errorCode() {
        return m_errorCode;
    }

    public String getFailureString() {
        return m_failureString;
    }

    public static String buildMsg(DRCtrlRespFailure failure, Object... args) {
        // With no arguments the template is returned as is, %d included; otherwise String.format
        // fills it, e.g. RESET_IN_PROGRESS with 2 gives "Reset of DR is in progress on producer
        // cluster 2". Too few arguments make String.format throw MissingFormatArgumentException,
        // and extra ones are ignored.
        return args.length == 0 ? failure.m_failureString : String.format(failure.m_failureString, args);
    }

    public static void setFailureCause(DRCtrlRespFailure failure, DRAgent.CtrlProtoResponse.Builder responseb,
            Object... args) {
        // Only the failure cause is set; the caller sets the response's status separately.
        responseb.setFailureCause(buildMsg(failure, args));
    }
}
