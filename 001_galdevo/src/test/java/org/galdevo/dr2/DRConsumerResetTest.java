/*
 * Starts a consumer host against a fake producer that sends sequence 0 for partitions 0 and 1,
 * waits for both applies, then resets the whole consumer. It checks that a reset is refused for
 * the single producer cluster but allowed for all clusters (-1). It then resets the applied
 * trackers and deactivates the dispatchers. Finally it polls until cluster 1 has no conversation
 * and the engine keeps trackers for no cluster.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.galdevo.ConsumerDRGateway;
import org.galdevo.DRRoleStats;
import org.galdevo.RealGaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.dr2.DRConsumerReplicationTest.FakeProducer;
import org.galdevo.jni.ExecutionEngine;
import org.junit.jupiter.api.Test;

/** Cluster 2 resets its consumer: check it is safe, reset the applied trackers, stop the dispatchers. */
class DRConsumerResetTest {
    /** How many producer clusters the engine holds applied trackers for (JAVA_GET_DRID_TRACKER of all clusters). */
    static int trackedClusters(RealGaldeVo host) throws Exception {
        // The task is 8 bytes: the task type's ordinal followed by -1, the cluster selector the
        // doc comment describes as all clusters.
        byte[] task = ByteBuffer.allocate(8).putInt(ExecutionEngine.TaskType.JAVA_GET_DRID_TRACKER.ordinal()).putInt(-1).array();
        VoltTable t = host.getClientInterface().callExecuteTask(10000, task).getResults()[0];
        assertTrue(t.advanceRow());
        // The count is read as the single byte at offset 16 of the TRACKERS blob, so it only holds
        // for small counts such as the 0 and 1 checked here.
        return t.getVarbinary("TRACKERS")[16];
    }

    @Test
    void resetEndsTheConversationAndResetsTheAppliedTrackers() throws Exception {
        try (FakeProducer producer = new FakeProducer()) {
            // A snapshot subscription gets the empty end of snapshot. Partitions 0 and 1 get
            // sequence 0 only while nothing has been acked, so a resubscription after the ack, and
            // the MP stream, get nothing.
            producer.m_toSend = sub -> sub.isSyncingSnapshot()
                    ? List.of(DRConsumerReplicationTest.endOfSnapshot(sub.getPartitionId()))
                    : sub.getPartitionId() < 2 && sub.getAckedDRId() < DRConsumerReplicationTest.drId(0)
                            ? List.of(DRConsumerReplicationTest.logBuffer(sub.getPartitionId(), 0, 0)) : List.of();
            RealGaldeVo host = DRConsumerReplicationTest.startConsumerHost(producer.port());
            try {
                long until = System.currentTimeMillis() + 10000;
                while (host.getDRConsumerEngine().getApplyCount() < 2 && System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                }
                // One buffer for each of partitions 0 and 1.
                assertEquals(2, host.getDRConsumerEngine().getApplyCount());
                assertEquals(1, trackedClusters(host));

                ConsumerDRGateway gateway = host.getConsumerDRGateway();
                // a cluster's own reset is refused once its stream started; the whole consumer's (-1) is allowed
                assertTrue(!gateway.isSafeForReset((byte) 1) && gateway.isSafeForReset((byte) -1));
                gateway.resetDrAppliedTracker();
                gateway.deactivateAllConsumerDispatcher();
                until = System.currentTimeMillis() + 10000;
                // Polls because deactivation and the tracker reset complete asynchronously.
                while ((gateway.getStates().containsKey((byte) 1) || trackedClusters(host) != 0)
                        && System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                }
                // no conversation is left and nothing applied from cluster 1 is remembered
                assertEquals(Map.of((byte) -1, DRRoleStats.State.PENDING), gateway.getStates());
                assertEquals(0, trackedClusters(host));
            } finally {
                host.getConsumerDRGateway().shutdown(false, true);
                host.shutdown();
            }
        }
    }
}
