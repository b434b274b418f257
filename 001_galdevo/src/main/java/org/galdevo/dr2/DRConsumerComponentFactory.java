/*
 * Builds each part a consumer dispatcher needs. The implementation keeps a dispatcher, a response
 * handler and stats, and passes them into the constructors it calls. The methods that use them
 * therefore see whatever configure last set, and null before that. configureResponseHandler sets
 * only the handler, which is all createClient needs besides stats. INITIALIZE and DISABLE get
 * placeholder states, RECEIVE gets a data state bound to the normal receiver, and sync gets its
 * own state built from the coordinator and the initial mesh members.
 */
package org.galdevo.dr2;

import java.util.List;
import java.util.Set;

import org.voltcore.network.VoltNetworkPool;
import org.galdevo.ProducerDRGateway;
import org.galdevo.metrics.recorder.NetworkMetricRecorder;

import io.netty.handler.ssl.SslContext;

/**
 * Makes the parts of a consumer dispatcher: its states, network pool, topology, connection
 * service, receivers and clients. The gateway's factory only makes clients and pools; a
 * dispatcher's factory is configured with the dispatcher once it exists.
 */
public interface DRConsumerComponentFactory {

    DRConsumerState createInitializeState();

    DRConsumerSyncState createSyncState(ClusterTopology clusterTopology, DRConsumerCoordinator coordinator,
            Set<Integer> locallyLedPartitions, List<ProducerDRGateway.MeshMemberInfo> initialClusters)
            throws DRConsumerException;

    DRConsumerState createReceiveState(DRNormalBufferReceiver receiver, ClusterTopology clusterTopology);

    DRConsumerState createDRDisableState();

    VoltNetworkPool createNetworkPool();

    ClusterTopology createClusterTopology(byte producerClusterId, Set<Integer> locallyLedProducerPartitions);

    DRConnectionService createConnectionService(ClusterTopology clusterTopology);

    DRNormalBufferReceiver createNormalReceiver();

    DrClientResult createClient(VoltNetworkPool network, String hostname, int port, int consumerClusterId,
            long consumerCreationId, long consumerRecoveryId, String drInterface, int drPort, SslContext sslContext,
            boolean sslHostCheck, DRConsumerClusterStats clusterStats) throws DRConsumerException;

    class DRConsumerComponentFactoryImpl implements DRConsumerComponentFactory {
        /**
         * These three fields are null until configure runs; configureResponseHandler fills only
         * the handler.
         */
        private DRConsumerDispatcher m_dispatcher;
        private AbstractDRClient.DRClientResponseHandler m_responseHandler;
        private DRConsumerStats m_stats;

        /**
         * Leaves the dispatcher and stats as they were, so the states, topology, service and
         * receiver built afterwards still use the earlier values.
         */
        public void configureResponseHandler(AbstractDRClient.DRClientResponseHandler responseHandler) {
            m_responseHandler = responseHandler;
        }

        public void configure(DRConsumerDispatcher dispatcher, AbstractDRClient.DRClientResponseHandler responseHandler,
                DRConsumerStats stats) {
            m_dispatcher = dispatcher;
            m_responseHandler = responseHandler;
            m_stats = stats;
        }

        @Override
        public DRConsumerState createInitializeState() {
            return new DRConsumerDummyState(DRStateMachine.State.INITIALIZE);
        }

        @Override
        public DRConsumerSyncState createSyncState(ClusterTopology clusterTopology, DRConsumerCoordinator coordinator,
                Set<Integer> locallyLedPartitions, List<ProducerDRGateway.MeshMemberInfo> initialClusters)
                throws DRConsumerException {
            return new DRConsumerSyncState(m_dispatcher, m_stats, clusterTopology, coordinator, locallyLedPartitions,
                    initialClusters);
        }

        @Override
        public DRConsumerState createReceiveState(DRNormalBufferReceiver receiver, ClusterTopology clusterTopology) {
            // The receiver is set on the field after construction rather than through the
            // constructor.
            DRConsumerDataState<DRNormalBufferReceiver> state =
                    new DRConsumerDataState<>(DRStateMachine.State.RECEIVE, m_dispatcher, m_stats, clusterTopology);
            state.m_receiver = receiver;
            return state;
        }

        @Override
        public DRConsumerState createDRDisableState() {
            return new DRConsumerDummyState(DRStateMachine.State.DISABLE);
        }

        @Override
        public VoltNetworkPool createNetworkPool() {
            return new VoltNetworkPool(1, 1, "DRConsumer", NetworkMetricRecorder::externalNetworkCollector);
        }

        @Override
        public ClusterTopology createClusterTopology(byte producerClusterId, Set<Integer> locallyLedProducerPartitions) {
            // The topology shares the factory's stats with the states and receivers it builds.
            return new ClusterTopology(producerClusterId, locallyLedProducerPartitions, m_stats);
        }

        @Override
        public DRConnectionService createConnectionService(ClusterTopology clusterTopology) {
            return new DRConnectionService(m_dispatcher, clusterTopology);
        }

        @Override
        public DRNormalBufferReceiver createNormalReceiver() {
            return new DRNormalBufferReceiver(m_stats, m_dispatcher);
        }

        @Override
        public DrClientResult createClient(VoltNetworkPool network, String hostname, int port, int consumerClusterId,
                long consumerCreationId, long consumerRecoveryId, String drInterface, int drPort,
                SslContext sslContext, boolean sslHostCheck, DRConsumerClusterStats clusterStats)
                throws DRConsumerException {
            // The client is given the fixed producer protocol version to offer when it connects.
            // Network pool, TLS context and host check are passed through unchanged, and the
            // client reports to the configured response handler and stats.
            return DRClient.create(network, hostname, port, sslContext, sslHostCheck, consumerClusterId,
                    consumerCreationId, consumerRecoveryId, DRProducerProtocol.PROTOCOL_VERSION, m_stats, clusterStats,
                    drInterface, drPort, m_responseHandler);
        }
    }
}
