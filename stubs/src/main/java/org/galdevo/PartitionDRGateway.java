/* Stands in for the server core: the per-partition DR gateway the engine calls, and the enums
 * whose ordinals the engine writes into the binary log. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import org.voltcore.memory.DBBPool;
import org.galdevo.jni.ExecutionEngine;

public class PartitionDRGateway {

    public enum DRRecordType {
        INSERT, DELETE, UPDATE, BEGIN_TXN, END_TXN, TRUNCATE_TABLE, DELETE_BY_INDEX, UPDATE_BY_INDEX,
        HASH_DELIMITER
    }

    public enum DRTxnPartitionHashFlag {
        PLACEHOLDER, REPLICATED, SINGLE, MULTI, SPECIAL
    }

    public enum DRConflictType {
        NO_CONFLICT, CONSTRAINT_VIOLATION, EXPECTED_ROW_MISSING, EXPECTED_ROW_TIMESTAMP_MISMATCH
    }

    public enum DRConflictResolutionFlag {
        ACCEPT_CHANGE, CONVERGENT
    }


    public boolean m_debugDetectedPoisonPill = false;

    protected void init(int partitionId, ProducerDRGateway producerGateway, StartAction startAction)
            throws ExecutionException, InterruptedException {
    }

    public long onBinaryDR(long lastCommittedSpHandle, int partitionId, long startSequenceNumber,
            long lastSequenceNumber, long lastSpUniqueId, long lastMpUniqueId,
            ExecutionEngine.EventType eventType, DBBPool.BBContainer logContainer) {
        logContainer.discard();
        return -1;
    }

    public void onPoisonPill(int partitionId, String reason, DBBPool.BBContainer failedBuf) {
        failedBuf.discard();
    }

    public void onReportDRBuffer(int partitionId, String reason, ByteBuffer failedBuf) {
    }

    public void onSuccessfulProcedureCall(StoredProcedureInvocation spi) {
    }

    public void onSuccessfulMPCall(StoredProcedureInvocation spi) {
    }

    public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
    }

    public void forceAllDRNodeBuffersToDisk(boolean nofsync) {
    }

    public void transactionCommitted(long spHandle) {
    }

    public boolean isActive() {
        return false;
    }
}
