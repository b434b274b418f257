/* Stands in for the server core: the host's handle on the DR producer, and the description of a
 * cluster of a DR mesh. */
package org.galdevo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.voltcore.utils.Pair;

import com.google_voltpatches.common.net.HostAndPort;

public interface ProducerDRGateway {

    /** How the producer starts: empty, from its files after a recover, or joining a running cluster. */
    enum Mode {
        NEW, RECOVER, REJOIN
    }

    /** Told whether a start-cursor request succeeded, and why not. */
    interface DRProducerResponseHandler {
        void notifyOfResponse(boolean success, String failureCause);
    }

    /** One cluster of a DR mesh: its id, creation time, partition count, protocol and hosts. */
    class MeshMemberInfo {
        public final byte m_clusterId;
        public final long m_creationTime;
        /** -1 when not known. */
        public final int m_partitionCount;
        public final int m_protocolVersion;
        public final List<HostAndPort> m_nodes;

        public MeshMemberInfo(byte clusterId, long creationTime, int partitionCount, int protocolVersion,
                List<HostAndPort> nodes) {
            m_clusterId = clusterId;
            m_creationTime = creationTime;
            m_partitionCount = partitionCount;
            m_protocolVersion = protocolVersion;
            m_nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
        }

        public MeshMemberInfo(byte clusterId, long creationTime, List<HostAndPort> nodes, int protocolVersion) {
            this(clusterId, creationTime, -1, protocolVersion, nodes);
        }

        public MeshMemberInfo(byte clusterId, long creationTime, List<HostAndPort> nodes) {
            this(clusterId, creationTime, -1, 0, nodes);
        }

        /** The same member with other hosts. */
        public MeshMemberInfo(MeshMemberInfo other, List<HostAndPort> nodes) {
            this(other.m_clusterId, other.m_creationTime, other.m_partitionCount, other.m_protocolVersion, nodes);
        }

        public static MeshMemberInfo createFromHostStrings(byte clusterId, long creationTime, int partitionCount,
                int protocolVersion, List<String> hosts) {
            List<HostAndPort> nodes = new ArrayList<>();
            if (hosts != null) {
                for (String host : hosts) {
                    nodes.add(HostAndPort.fromString(host));
                }
            }
            return new MeshMemberInfo(clusterId, creationTime, partitionCount, protocolVersion, nodes);
        }

        public byte getClusterId() {
            return m_clusterId;
        }

        @Override
        public String toString() {
            return "MeshMemberInfo[" + m_clusterId + "/" + m_creationTime + " partitions " + m_partitionCount
                    + " version " + m_protocolVersion + " " + m_nodes + "]";
        }
    }

    Object getProducerDRState();

    Pair<Byte, List<MeshMemberInfo>> getInitialConversations();

    Map<Long, String> getSignatureToTableNames();

    boolean setDRProtocolVersion(int drVersion);

    int getActiveDRProtocolVersion();

    void setDRStreamProtocolVersion(int version);

    void startAndWaitForGlobalAgreement() throws IOException;

    void completeInitialization();

    void startListening(boolean drProducerEnabled, int listenPort, String portInterface);

    boolean isStarted();

    void logActiveConversations();

    void updateCatalog(CatalogContext catalog, int listenPort);

    Map<Byte, DRProducerNodeStats> getNodeDRStats();

    void deactivateDR(boolean forReset);

    void deactivateDR(byte clusterId);

    void activateDRProducer();

    int getMinMeshDRProtocol();

    void resetProtocolVersion(int drVersion);

    void updateDRStateProtocol();

    void startCursor(List<MeshMemberInfo> requestedCursors, int activeProtocolVersion, byte leaderClusterId,
            DRProducerResponseHandler handler);

    void shutdown() throws InterruptedException;

    void notifyDecommissionPartitions(List<Integer> decommissionPartitions);

    boolean isActive();

    void setActive(boolean active);

    void forceAllBuffersToDisk(boolean nofsync);

    byte getDRClusterId();

    void cacheSnapshotRestoreTruncationPoint(Map<Integer, Long> sequenceNumbers);

    void cacheRejoinStartDRSNs(Map<Integer, Long> sequenceNumbers);

    void resumeAllReadersAsync();

    void pauseAllReadersAsync();

    void blockOnSyncSnapshotGeneration(byte forClusterId);

    void dropLocal();

    void elasticChangeUpdatesPartitionCount(int newPartitionCnt);

    int getSupportedDRVersion(byte clusterId);
}
