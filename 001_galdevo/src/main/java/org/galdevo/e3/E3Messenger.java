package org.galdevo.e3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;

/**
 * Carries gap fill messages and forwarded acks between the export managers of the replicas of a
 * partition. Each manager has one mailbox per local partition, addressed by the HSId made of its
 * host id and the partition id; the managers of this process find each other's mailboxes in a
 * shared registry. Messages are delivered on the receiving messenger's own thread.
 */
public class E3Messenger {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    private static final Map<Long, E3Messenger> s_mailboxes = new ConcurrentHashMap<>();

    private final HostMessenger m_hostMessenger;
    private final int m_hostId;
    private final Consumer<GapFillMessage> m_handler;
    private final Set<Integer> m_partitions = ConcurrentHashMap.newKeySet();
    private final Map<String, E3MessengerEndPoint> m_endPoints = new ConcurrentHashMap<>();
    private final ExecutorService m_deliverer;

    public E3Messenger(HostMessenger hostMessenger, Consumer<GapFillMessage> handler) {
        m_hostMessenger = hostMessenger;
        m_hostId = hostMessenger == null ? 0 : hostMessenger.getHostId();
        m_handler = handler;
        m_deliverer = Executors.newSingleThreadExecutor(
                CoreUtils.getThreadFactory("E3 Messenger " + m_hostId));
    }

    public ZooKeeper getZK() {
        return m_hostMessenger == null ? null : m_hostMessenger.getZK();
    }

    public int getHostId() {
        return m_hostId;
    }

    private long hsIdFor(int partitionId) {
        return CoreUtils.getHSIdFromHostAndSite(m_hostId, partitionId);
    }

    private static String endPointKey(String id, int partitionId) {
        return id + ":" + partitionId;
    }

    /** Opens a mailbox for each partition. */
    public void updatePartitions(Set<Integer> partitions) {
        for (Integer partition : partitions) {
            m_partitions.add(partition);
            s_mailboxes.put(hsIdFor(partition), this);
        }
    }

    public void removeMailbox(int partitionId) {
        m_partitions.remove(partitionId);
        s_mailboxes.remove(hsIdFor(partitionId), this);
    }

    /** The HSIds of the mailboxes of the partition, this host's included. */
    public List<Long> getReplicasFor(int partitionId) {
        List<Long> hsIds = new ArrayList<>();
        for (Map.Entry<Long, E3Messenger> e : s_mailboxes.entrySet()) {
            if (CoreUtils.getSiteIdFromHSId(e.getKey()) == partitionId) {
                hsIds.add(e.getKey());
            }
        }
        return hsIds;
    }

    /** Sends the message to a mailbox, from this host's mailbox of the message's partition. */
    public void send(long destinationHSId, GapFillMessage message) {
        message.m_sourceHSId = hsIdFor(message.getPartitionId());
        E3Messenger destination = s_mailboxes.get(destinationHSId);
        if (destination == null) {
            exportLog.warn("No mailbox " + CoreUtils.hsIdToString(destinationHSId) + " for " + message);
            return;
        }
        destination.deliver(() -> destination.m_handler.accept(message));
    }

    private void deliver(Runnable r) {
        try {
            m_deliverer.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // shut down
        }
    }

    public void registerEndPoint(E3MessengerEndPoint endPoint) {
        m_endPoints.put(endPointKey(endPoint.getId(), endPoint.getPartitionId()), endPoint);
    }

    public void unRegisterEndPoint(E3MessengerEndPoint endPoint) {
        m_endPoints.remove(endPointKey(endPoint.getId(), endPoint.getPartitionId()), endPoint);
    }

    /** Passes an ack to the end points of the same id on the other replicas of the partition. */
    public void forwardAck(E3MessengerEndPoint endPoint, long seqNo, long ackedTimestamp, long generation) {
        String key = endPointKey(endPoint.getId(), endPoint.getPartitionId());
        for (long hsId : getReplicasFor(endPoint.getPartitionId())) {
            E3Messenger replica = s_mailboxes.get(hsId);
            if (replica == null || replica == this) {
                continue;
            }
            replica.deliver(() -> {
                E3MessengerEndPoint remote = replica.m_endPoints.get(key);
                if (remote != null) {
                    remote.onRemoteAck(generation, seqNo, ackedTimestamp);
                }
            });
        }
    }

    public void shutdown() {
        for (Integer partition : m_partitions) {
            s_mailboxes.remove(hsIdFor(partition), this);
        }
        m_partitions.clear();
        m_endPoints.clear();
        m_deliverer.shutdown();
    }
}
