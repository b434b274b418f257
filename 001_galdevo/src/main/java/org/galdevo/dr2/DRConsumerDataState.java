/*
 * Consumer state that holds a buffer receiver and sends acks back to the producer. offer and the
 * last acked and last seen DR id queries go straight to m_receiver, which is assigned outside this
 * class and must be set first. ack queues a dispatcher task that sends the ack to each host
 * serving the partition. Each response comes back as a further task: end of stream drops the
 * replica, a timeout marks the host down, and a failure is only logged.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.util.Set;

import org.galdevo.DRLogSegmentId;

public class DRConsumerDataState<R extends DRBufferReceiver<?>> extends DRConsumerState {
    final DRConsumerDispatcher m_dispatcher;
    final DRConsumerStats m_stats;
    final ClusterTopology m_clusterTopology;
    /**
     * Not set by the constructor; stays null until assigned from outside, and the methods below
     * check for that.
     */
    R m_receiver;

    public DRConsumerDataState(DRStateMachine.State state, DRConsumerDispatcher dispatcher, DRConsumerStats stats,
            ClusterTopology clusterTopology) {
        super(state);

        m_dispatcher = dispatcher;
        m_stats = stats;
        m_clusterTopology = clusterTopology;
    }

    @Override
    public void ack(final int partitionId, final long ackDRId, final long averageRowLatencyNanos,
            final int consumerBufferUsed, final int consumerBufferBytesUsed) {
        // The task name carries the partition, the DR id with its sentinel or sequence number, and
        // the latency, for logging.
        m_dispatcher.submitTask(m_dispatcher.new StateTask(this, "Ack, P" + partitionId + ", drId=" + ackDRId + " (" +
                DRLogSegmentId.getSentinelOrSeqNumFromDRId(ackDRId) + "), avgRowLatencyNanos=" + averageRowLatencyNanos) {
            @Override
            boolean preconditions() {
                // The ack task also waits on the dispatcher's start-cursor flag being cleared.
                return super.preconditions() && !m_dispatcher.m_waitingForStartCursorToSucceed;
            }
            @Override
            public void execute() {
                Set<String> hosts = m_clusterTopology.getHostsForPartition(partitionId);
                for (String host : hosts) {
                    // Hosts with no client right now are skipped, so that host gets no ack.
                    AbstractDRClient client = m_dispatcher.getClient(host);
                    if (client != null) {
                        AbstractDRClient.ResponseFuture fut = client.ack(partitionId, ackDRId, averageRowLatencyNanos,
                                consumerBufferUsed, consumerBufferBytesUsed);
                        // The response is handled as another task tied to this state rather than
                        // on the future's own thread.
                        fut.addListener(m_dispatcher.new StateTask(DRConsumerDataState.this, "Handle ack response, P" + partitionId) {
                            @Override
                            public void execute() {
                                DRConsumerProtocol.AckResponse resp = (DRConsumerProtocol.AckResponse) fut.get();
                                AbstractDRClient.ResponseSummary ackResponseSummary = AbstractDRClient.summaryForResponse(resp,
                                        client.m_host, client, m_dispatcher.getStatsContext(), m_dispatcher.getClusterStats());
                                if (ackResponseSummary.m_status == DRConsumerProtocol.ResponseStatus.SUCCESS) {
                                    if (resp.isEndOfStream()) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("Ack drid=" + DRLogSegmentId.getDebugStringFromDRId(ackDRId) +
                                                      " marked PC" + m_dispatcher.m_drProducerClusterId + "P" + partitionId +
                                                      " ended at host: " + host);
                                        }
                                        // Resubscribes only when removeReplicaFromPartition
                                        // returns true for this host and partition.
                                        if (m_clusterTopology.removeReplicaFromPartition(host, partitionId)) {
                                            m_dispatcher.subscribe();
                                        }
                                    }
                                } else if (ackResponseSummary.m_status == DRConsumerProtocol.ResponseStatus.RESPONSE_UNAVAILABLE) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Ack drid=" + DRLogSegmentId.getDebugStringFromDRId(ackDRId)
                                                + " to PC"  + m_dispatcher.m_drProducerClusterId + "P" + partitionId
                                                + " timeout, mark host down: " + host);
                                    }
                                    // A timed-out ack marks the whole host down, not just this
                                    // partition.
                                    m_clusterTopology.markHostAsDown(host);
                                } else if (ackResponseSummary.m_status == DRConsumerProtocol.ResponseStatus.FAILURE) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Ack drid=" + DRLogSegmentId.getDebugStringFromDRId(ackDRId)
                                                + " to PC"  + m_dispatcher.m_drProducerClusterId + "P" + partitionId
                                                + " receives failure response, this indicates data were sent"
                                                + " to the wrong partition");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public long getLastAckedDRId(int partitionId) {
        // Throws IllegalStateException while no receiver is assigned, the same rule as the next
        // two methods.
        Preconditions.checkState(m_receiver != null);
        return m_receiver.getLastAckedDRId(partitionId);
    }

    @Override
    public long getLastSeenDRId(int partitionId) {
        Preconditions.checkState(m_receiver != null);
        return m_receiver.getLastSeenDRId(partitionId);
    }

    @Override
    public void offer(InvocationBuffer ib) {
        Preconditions.checkState(m_receiver != null);
        m_receiver.offer(ib);
    }

    @Override
    public void cleanup() {
        // Safe to call before a receiver is assigned.
        if (m_receiver != null) {
            m_receiver.shutdown();
        }
    }
}
