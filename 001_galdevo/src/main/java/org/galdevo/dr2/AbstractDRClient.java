package org.galdevo.dr2;

import java.util.List;
import java.util.concurrent.Future;

import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.pmsg.DRAgent;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

/**
 * A consumer's connection to one producer host: it sends control requests and hands what the
 * producer sends to its response handler. Request ids are this client's instance id and a unique
 * id carrying the time the request was made, which timeouts are measured from.
 */
public abstract class AbstractDRClient {

    /** Work run on the consumer's response threads. */
    public interface DRClientResponseTask extends Runnable {
        String getTaskName();
    }

    /** Receives what the producer sends and runs the client's tasks. */
    public interface DRClientResponseHandler {
        void offer(InvocationBuffer ib);

        Future<?> submitTask(DRClientResponseTask task);

        Future<?> submitAsyncTask(DRClientResponseTask task);

        /** Runs the task once the future is done. */
        void addListener(ListenableFuture<?> fut, DRClientResponseTask task);

        /** The client for the host (of the given instance) lost its connection. */
        void connectionLost(String hostname, Long instance);

        void disconnectClient(String reason);
    }

    /** A request sent and the future its response completes (null on timeout or close). */
    abstract class ResponseFuture {
        final DRConsumerProtocol.CtrlRequest m_request;
        final SettableFuture<DRConsumerProtocol.CtrlResponse> m_future = SettableFuture.create();

        ResponseFuture(DRConsumerProtocol.CtrlRequest request, boolean expectResponse) {
            m_request = request;
            if (!expectResponse) {
                m_future.set(null);
            }
        }

        /** Waits for the response; null when none came. */
        abstract DRConsumerProtocol.CtrlResponse get();

        void addListener(DRClientResponseTask task) {
            m_responseHandler.addListener(m_future, task);
        }
    }

    /** A response whose get() gives its own type. */
    interface TypedResponse<T extends DRConsumerProtocol.CtrlResponse> {
        T get();
    }

    /** The status and failure cause of a response; a missing response is RESPONSE_UNAVAILABLE. */
    static class ResponseSummary {
        final DRConsumerProtocol.ResponseStatus m_status;
        final String m_failureCause;

        ResponseSummary(DRConsumerProtocol.ResponseStatus status, String failureCause) {
            m_status = status;
            m_failureCause = failureCause;
        }
    }

    private static final UniqueIdGenerator s_requestIds = new UniqueIdGenerator(0, 0);

    final String m_host;
    final Long m_instance;
    final DRClientResponseHandler m_responseHandler;
    final DRConsumerStats m_stats;
    final DRConsumerClusterStats m_clusterStats;

    AbstractDRClient(DRClientResponseHandler responseHandler, String host, DRConsumerStats stats,
            DRConsumerClusterStats clusterStats) {
        m_responseHandler = responseHandler;
        m_host = host;
        m_stats = stats;
        m_clusterStats = clusterStats;
        m_instance = s_requestIds.getNextUniqueId();
    }

    abstract ResponseFuture send(DRConsumerProtocol.CtrlRequest request);

    /** Closes the client if its oldest request has waited too long; true if it did. */
    abstract boolean checkForTimeout(long currentTimeMillis);

    abstract void close();

    public abstract boolean isClosed();

    public abstract int getAgreedProtocolVersion();

    public abstract List<DRAgent.ClusterInfo> getClustersAtConnectionTime();

    public abstract DRAgent.ClusterInfo getActualProducerClusterInfo();

    /** "host:port" of the producer host. */
    public String getProducerClusterHost() {
        return m_host;
    }

    /** Whether a response was meant for this client instance. */
    boolean checkInstance(long instance) {
        return m_instance == instance;
    }

    DRAgent.UUID nextRequestId() {
        return DRConsumerProtocol.makeId(m_instance, s_requestIds.getNextUniqueId());
    }

    DRConsumerProtocol.CtrlRequest connectRequest(int consumerClusterId, long consumerCreationId,
            long consumerRecoveryId, int protocolVersion, String drInterface, int drPort) {
        return new DRConsumerProtocol.ConnectRequest(nextRequestId(), consumerClusterId, consumerCreationId,
                consumerRecoveryId, protocolVersion, drInterface, drPort);
    }

    TypedResponse<DRConsumerProtocol.QueryResponse> query() {
        return query(false);
    }

    /** A query of the producer cluster; with includeMesh, of the clusters it replicates with too. */
    TypedResponse<DRConsumerProtocol.QueryResponse> query(boolean includeMesh) {
        ResponseFuture fut = send(new DRConsumerProtocol.QueryRequest(nextRequestId(), includeMesh));
        return () -> (DRConsumerProtocol.QueryResponse) fut.get();
    }

    ResponseFuture subscribe(int partitionId, long ackedDRId, boolean isCovering, boolean isSyncingSnapshot,
            boolean usePermits, int consumerBufferMax, int consumerBufferBytesMax) {
        return send(new DRConsumerProtocol.SubscribeRequest(nextRequestId(), partitionId, ackedDRId, isCovering,
                isSyncingSnapshot, usePermits, consumerBufferMax, consumerBufferBytesMax));
    }

    ResponseFuture ack(int partitionId, long ackDRId, long averageRowLatencyNanos, int consumerBufferUsed,
            int consumerBufferBytesUsed) {
        return send(new DRConsumerProtocol.AckRequest(nextRequestId(), partitionId, ackDRId, averageRowLatencyNanos,
                consumerBufferUsed, consumerBufferBytesUsed));
    }

    /** Asks the producer to start streams for the clusters, and waits for its answer. */
    ResponseSummary startCursor(List<DRAgent.ClusterInfo> clusters) {
        ResponseFuture fut = send(new DRConsumerProtocol.StartCursorRequest(nextRequestId(), clusters));
        return summaryForResponse(fut.get(), m_host, this, m_stats, m_clusterStats);
    }

    /** Asks the producer for a sync snapshot, and waits for its answer. */
    ResponseSummary requestSnapshot(int globalPartitionCount) {
        ResponseFuture fut = send(new DRConsumerProtocol.SnapshotRequest(nextRequestId(), globalPartitionCount));
        return summaryForResponse(fut.get(), m_host, this, m_stats, m_clusterStats);
    }

    static ResponseSummary summaryForResponse(DRConsumerProtocol.CtrlResponse response, String host,
            AbstractDRClient client, DRConsumerStats stats, DRConsumerClusterStats clusterStats) {
        if (response == null) {
            return new ResponseSummary(DRConsumerProtocol.ResponseStatus.RESPONSE_UNAVAILABLE,
                    "No response from DR producer host " + host);
        }
        return new ResponseSummary(response.getStatus(),
                response.hasFailureCause() ? response.getFailureCause() : null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + m_host + ")";
    }
}
