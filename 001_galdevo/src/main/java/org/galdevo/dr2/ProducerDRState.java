/*
 * Keeps every producer node of a cluster agreed on one DR state: the status (unassigned, disabled,
 * no snapshot, active snapshot), the conversations with consumer clusters, the clusters that were
 * reset, the latest snapshot generation, a conversations revision and the active protocol version.
 * Local requests are wrapped as DRDistributedTask objects that run one at a time under the
 * distributed lock and wait in a small bounded queue otherwise. A task encodes a proposed
 * StateChange into a ByteBuffer and proposes it; each member decodes it in stateChangeProposed,
 * does its local DRProducer work and votes; proposedStateResolved then adopts the result, writes
 * the conversations file and answers the requester. An UNASSIGNED node first collects conversation
 * summaries from enough members and adopts the one with the highest revision. initialize must run
 * before requests, and requests that arrive before the initial state is known are ignored or
 * failed.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.EvictingQueue;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.SynchronizedStatesManager;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.ProducerDRGateway;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;
import org.galdevo.GaldeVo;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.utils.MiscUtils;

/*
 *  state machine handling to ensure safe DR start
 *
 *  Design Considerations:
 *      Currently all conversation related activities are protected under distributed lock
 *      All the request that should only be executed exclusive of any other conversation
 *      activities are queued and only one request is allowed to be executed at a time.
 *      1) requestSnapshot can only be performed when old snapshot is not active or is discarded
 *      2) discardSnapshot can only be requested when a snapshot is active
 *      3) Changing protocol should also be performed exclusively
 *
 */
public class ProducerDRState extends SynchronizedStatesManager.StateMachineInstance {
    /**
     * Static logger so the static nested StateChange can log from its constructor; instance code
     * logs through the inherited m_log instead.
     */
    private static final VoltLogger drLog = new VoltLogger("DR");

    /**
     * Capacity of m_pendingLockedRequestQueue; when seven requests are already queued, offering an
     * eighth evicts the oldest one, which then never runs.
     */
    private static final int PENDING_LOCKED_REQUEST_LIMIT = 7;

    /**
     * The ordinal of each constant is written as one byte by encodeState and read back by index in
     * decodeBuffer, so the order of the constants is part of the agreed wire format.
     */
    enum DR_STATUS {
        UNASSIGNED,
        DR_DISABLED,
        NO_SNAPSHOT,
        ACTIVE_SNAPSHOT;

        // ACTIVE_SNAPSHOT and NO_SNAPSHOT both have an associated active
        // protocol version and conversation list
        boolean hasConversations() {
            // Relies on declaration order: NO_SNAPSHOT and ACTIVE_SNAPSHOT sort after DR_DISABLED,
            // so both carry conversation maps while UNASSIGNED and DR_DISABLED carry none.
            return ordinal() > DR_DISABLED.ordinal();
        }
    }

    /**
     * Used only as a label: getType of each task returns one of these and debugDistributedTask
     * prints its name in the lock and queue log messages.
     */
    enum DISTRIBUTED_TASK_TYPE {
        REQUEST_SNAPSHOT,
        DISCARD_SNAPSHOT,
        START_CURSOR,
        GET_LATEST_CONVERSATIONS,
        BREAK_REPLICATION,
        CHANGE_STATE;
    }

    /**
     * The ordinal is the first and only byte of a coordinated task buffer; taskRequested,
     * uncorrelatedTaskCompleted and the toString hooks read it back by index.
     */
    private enum TASK_ID {
        REPORT_CONVERSATION
    }

    /**
     * Encapsulation of the state we persisted to zk which is believed by all participating producer clusters
     *
     */
    static class ConversationInfo {
        // snapshot generation where the currently active snapshot it initiated
        final int m_snapshotGeneration;

        /**
         * Creation id of the remote cluster; it tells a cluster that was recreated under the same
         * cluster id from the earlier one and is the value recorded in the reset map.
         */
        final long m_clusterCreationId;
        final int m_clusterProtocolVersion;
        /**
         * Host and port strings of the remote cluster's nodes; they are serialized and printed but
         * take no part in equals or hashCode.
         */
        final List<String> m_clusterNodeInfo;
        final int m_clusterPartitionCount;

        // true for the leader cluster of a StartCursor request
        final boolean m_isSnapshotSource;

        /**
         * Shorthand for conversations that are not the leader of a StartCursor request, as built
         * by RequestSnapshotUnderDistributedLock.
         */
        ConversationInfo(int snapshotGeneration, long clusterCreationId, int clusterProtocolVersion, List<String> clusterNodeInfo, int clusterPartitionCount) {
            this(snapshotGeneration, clusterCreationId, clusterProtocolVersion, clusterNodeInfo, clusterPartitionCount, false);
        }

        ConversationInfo(int snapshotGeneration, long clusterCreationId, int clusterProtocolVersion, List<String> clusterNodeInfo,
                int clusterPartitionCount, boolean isSnapshotSource) {
            m_snapshotGeneration = snapshotGeneration;
            m_clusterCreationId = clusterCreationId;
            m_clusterProtocolVersion = clusterProtocolVersion;
            m_clusterNodeInfo = clusterNodeInfo;
            m_clusterPartitionCount = clusterPartitionCount;
            m_isSnapshotSource = isSnapshotSource;
        }

        /**
         * Reads the four scalar keys that toJSON writes; m_clusterNodeInfo starts as an empty list
         * and no key is read into it here.
         */
        ConversationInfo(JSONObject jsonObj) throws JSONException {
            // snapshot generation is not stored in JSON, using 1 by default
            m_snapshotGeneration = 1;
            m_clusterCreationId = jsonObj.getLong("clusterCreationId");
            m_clusterProtocolVersion = jsonObj.getInt("clusterProtocolVersion");
            m_clusterPartitionCount = jsonObj.getInt("clusterPartitionCount");
            m_isSnapshotSource = jsonObj.getBoolean("isSnapshotSource");
            m_clusterNodeInfo = new ArrayList<>();
        }

        /**
         * Create a object from buffer
         * @param buf buffer
         */
        ConversationInfo(ByteBuffer buf) {
            // Reads fields in exactly the order serialize writes them, advancing the buffer
            // position, so decodeBuffer can read the next cluster id and entry straight after this
            // one.
            m_snapshotGeneration = buf.getInt();
            m_clusterCreationId = buf.getLong();
            m_clusterProtocolVersion = buf.getInt();
            m_clusterPartitionCount = buf.getInt();
            // Any nonzero byte counts as true; serialize only ever writes 1 or 0.
            m_isSnapshotSource = buf.get() != 0;
            int nodeCount = buf.getInt();
            m_clusterNodeInfo = new ArrayList<>(nodeCount);

            for (int i = 0; i < nodeCount; i++) {
                // Each node string is prefixed by its UTF-8 byte length as an int, then that many
                // bytes follow.
                byte[] bytes = new byte[buf.getInt()];
                buf.get(bytes);
                m_clusterNodeInfo.add(new String(bytes, StandardCharsets.UTF_8));
            }
        }

        /**
         * Get space needed for this buffer
         */
        int getSerializedSize() {
            // Fixed part is 25 bytes: generation 4, creation id 8, protocol 4, partition count 4,
            // source flag 1 and node count 4; for one node "h1:21000" the total is 25 + 4 + 8 =
            // 37.
            int size = 4 + 8 + 4 + 4 + 1 + 4;
            for (String node : m_clusterNodeInfo) {
                // Counts UTF-8 bytes rather than characters so the size matches what serialize
                // writes for non-ASCII host names.
                size += 4 + node.getBytes(StandardCharsets.UTF_8).length;
            }
            return size;
        }

        /**
         * Writes exactly getSerializedSize() bytes; the caller must have allocated that much room,
         * as encodeState and encodeLatestLocalConversationsToTaskResult do by summing the sizes
         * first.
         */
        void serialize(ByteBuffer buf) {
            buf.putInt(m_snapshotGeneration);
            buf.putLong(m_clusterCreationId);
            buf.putInt(m_clusterProtocolVersion);
            buf.putInt(m_clusterPartitionCount);
            buf.put(m_isSnapshotSource ? (byte) 1 : 0);
            buf.putInt(m_clusterNodeInfo.size());
            for (String node : m_clusterNodeInfo) {
                byte[] bytes = node.getBytes(StandardCharsets.UTF_8);
                buf.putInt(bytes.length);
                buf.put(bytes);
            }
        }

        @Override
        public int hashCode() {
            // Covers the same five fields as equals, so equal infos hash alike when they sit in
            // the maps that StateChange compares.
            int hash = 7;
            hash = 31 * hash + m_snapshotGeneration;
            hash = 31 * hash + Long.hashCode(m_clusterCreationId);
            hash = 31 * hash + m_clusterProtocolVersion;
            hash = 31 * hash + m_clusterPartitionCount;
            hash = 31 * hash + Boolean.hashCode(m_isSnapshotSource);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Compares generation, creation id, protocol version, partition count and source flag
            // only; two infos that differ only in their node lists are equal, which also governs
            // the RequestSnapshot match and StateChange.equals.
            if (!(obj instanceof ConversationInfo)) {
                return false;
            }
            ConversationInfo that = (ConversationInfo) obj;
            return that.m_snapshotGeneration == this.m_snapshotGeneration &&
                    that.m_clusterCreationId == this.m_clusterCreationId &&
                    that.m_clusterProtocolVersion == this.m_clusterProtocolVersion &&
                    that.m_clusterPartitionCount == this.m_clusterPartitionCount &&
                    that.m_isSnapshotSource == this.m_isSnapshotSource;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Prints as [generation, creationId, protocol, partitions, isSource, [nodes, ]] for
            // the state and task log strings.
            sb.append("[").append(m_snapshotGeneration)
              .append(", ").append(m_clusterCreationId)
              .append(", ").append(m_clusterProtocolVersion)
              .append(", ").append(m_clusterPartitionCount)
              .append(", ").append(m_isSnapshotSource)
              .append(", [");
            for (String nodeInfo : m_clusterNodeInfo) {
                sb.append(nodeInfo)
                  .append(", ");
            }
            sb.append("]]");
            return sb.toString();
        }

        /**
         * Writes keys only, so the caller must already have opened a JSON object on the stringer
         * and close it afterwards; the snapshot generation is not written.
         */
        void toJSON(JSONStringer stringer) throws JSONException {
            stringer.key("clusterCreationId").value(m_clusterCreationId);
            stringer.key("clusterProtocolVersion").value(m_clusterProtocolVersion);
            stringer.key("clusterPartitionCount").value(m_clusterPartitionCount);
            stringer.key("isSnapshotSource").value(m_isSnapshotSource);
            stringer.key("clusterNodeInfo"); {
                stringer.array();
                for (String info : m_clusterNodeInfo) {
                    stringer.value(info);
                }
                stringer.endArray();
            }
        }
    }

    /**
     * Describes how a proposed state was derived; its ordinal is written as one byte after the
     * status and only for statuses that have conversations.
     */
    enum DR_STATE_CHANGE_TYPE {
        NO_CONVERSATION_CHANGE,
        ADD_FOR_SNAPSHOT, // add a conversation and start a sync snapshot
        ADD_FOR_CURSOR_ONLY,
        ADD_FOR_CURSOR_DISPATCHER, // also creates consumer dispatchers
        REMOVE_SINGLE_FOR_RESET, // remove single conversation
        REMOVE_ALL_FOR_RESET, // remove all conversations, should re-initialize
        REMOVE_ALL_FOR_BREAK, // remove all conversations for break
        UPDATE_PROTOCOL; // update the active protocol version

        /**
         * NO_CONVERSATION_CHANGE and UPDATE_PROTOCOL are neither additions nor removals, so they
         * fall outside doAdd and doRemove.
         */
        boolean doAdd() {
            return this.equals(ADD_FOR_SNAPSHOT) ||
                    this.equals(ADD_FOR_CURSOR_ONLY) ||
                    this.equals(ADD_FOR_CURSOR_DISPATCHER);
        }

        /**
         * Cursor additions start no sync snapshot; ADD_FOR_SNAPSHOT is the one addition left out
         * here.
         */
        boolean doAddCursor() {
            return this.equals(ADD_FOR_CURSOR_ONLY) ||
                    this.equals(ADD_FOR_CURSOR_DISPATCHER);
        }

        boolean doRemove() {
            return this.equals(REMOVE_ALL_FOR_BREAK) ||
                    this.equals(REMOVE_SINGLE_FOR_RESET) ||
                    this.equals(REMOVE_ALL_FOR_RESET);
        }

        /**
         * REMOVE_SINGLE_FOR_RESET is a removal but not a remove-all, so only the remove-all types
         * zero the generation and revision in the deriving constructor.
         */
        boolean doRemoveAll() {
            return this.equals(REMOVE_ALL_FOR_BREAK) || this.equals(REMOVE_ALL_FOR_RESET);
        }
    }

    /**
     * One full DR state, either agreed (m_currentState) or proposed; the two maps are null for
     * UNASSIGNED and DR_DISABLED and non-null TreeMaps keyed by cluster id for the statuses with
     * conversations.
     */
    static class StateChange {
        final DR_STATUS m_status;
        final DR_STATE_CHANGE_TYPE m_type;
        final int m_latestSnapshotGeneration;
        final int m_conversationsRevision;
        final int m_activeProtocolVersion;
        /**
         * Cluster id to conversation; m_resetConversations below maps a reset cluster id to the
         * creation id it had when it was reset.
         */
        Map<Byte, ConversationInfo> m_conversations;
        Map<Byte, Long> m_resetConversations;

        /**
         * Status-only state, used for UNASSIGNED and DR_DISABLED; encodeState writes just the
         * status byte for it and revision 0 and protocol -1 are never sent.
         */
        StateChange(DR_STATUS status) {
            m_status = status;
            m_type = DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE;
            m_latestSnapshotGeneration = 0;
            m_conversationsRevision = 0;
            m_activeProtocolVersion = -1;
            m_conversations = null;
            m_resetConversations = null;
        }

        /**
         * Stores the given maps without copying, so states built from m_currentState's maps, as in
         * the discard and protocol updates, share them with the current state.
         */
        StateChange(DR_STATUS status, DR_STATE_CHANGE_TYPE type, int latestSnapshotGeneration, int conversationsRevision,
                int activeProtocolVersion, Map<Byte, ConversationInfo> conversations, Map<Byte, Long> resetConversations) {
            m_status = status;
            m_type = type;
            m_latestSnapshotGeneration = latestSnapshotGeneration;
            m_conversationsRevision = conversationsRevision;
            m_activeProtocolVersion = activeProtocolVersion;
            m_conversations = conversations;
            m_resetConversations = resetConversations;
        }

        // derive a new state by adding/removing conversations
        StateChange(StateChange previousState, DR_STATUS status, DR_STATE_CHANGE_TYPE type, int activeProtocolVersion, Map<Byte, ConversationInfo> changeSet) {
            assert previousState.m_status.hasConversations() && status.hasConversations();
            m_status = status;
            m_type = type;
            m_conversations = new TreeMap<>(previousState.m_conversations);
            m_resetConversations = new TreeMap<>(previousState.m_resetConversations);

            // Example: previous generation 3; a snapshot addition built at 3 + 1 = 4 raises it to
            // 4, while cursor additions built at the current 3 leave it at 3.
            int newLatestSnapshotGeneration = previousState.m_latestSnapshotGeneration;

            if (m_type.doAdd()) {
                assert !changeSet.isEmpty();
                // Takes the generation of the first entry only; change sets built in this class
                // give every entry the same generation, one entry for snapshots and
                // m_latestSnapshotGeneration for all cursor entries.
                int addedSnapshotGeneration = changeSet.values().iterator().next().m_snapshotGeneration;
                if (addedSnapshotGeneration > newLatestSnapshotGeneration) {
                    newLatestSnapshotGeneration = addedSnapshotGeneration;
                }

                m_conversations.putAll(changeSet);

                // clear reset info for re-added clusters
                if (m_resetConversations.keySet().removeAll(changeSet.keySet())) {
                    drLog.info("Reset Conversation with clusters " + changeSet.keySet() + " cleared.");
                }
            } else {
                assert m_type.doRemove();
                // For the remove-all types the change set is the whole current conversation map,
                // so the derived map ends up empty.
                m_conversations.keySet().removeAll(changeSet.keySet());

                // record the creation ids of the reset conversations
                for (Entry<Byte, ConversationInfo> entry : changeSet.entrySet()) {
                    drLog.info("Conversation with cluster " + entry.getKey() + " with cluster creation id " +
                            entry.getValue().m_clusterCreationId + " is reset");
                    m_resetConversations.put(entry.getKey(), entry.getValue().m_clusterCreationId);
                }
            }

            // Example: previous revision 5; removing one conversation gives revision 6, while
            // removing all gives generation 0 and revision 0, as for a fresh NO_SNAPSHOT state.
            if (m_type.doRemoveAll()) {
                // reset generation and revision when all conversations are removed
                m_latestSnapshotGeneration = 0;
                m_conversationsRevision = 0;
            } else {
                m_latestSnapshotGeneration = newLatestSnapshotGeneration;
                // Every addition or removal raises the revision by one; stateChangeProposed
                // asserts this for ACTIVE_SNAPSHOT proposals and the gathering step picks the
                // summary with the highest revision.
                m_conversationsRevision = previousState.m_conversationsRevision + 1;
            }

            // Taken from the caller rather than the previous state; the remove-all path in
            // BreakReplicationUnderDistributedLock passes -1.
            m_activeProtocolVersion = activeProtocolVersion;
        }

        /**
         * Leaves out m_type like equals does, so two states that differ only in how they were
         * derived are equal.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + m_status.ordinal();
            hash = 31 * hash + m_latestSnapshotGeneration;
            hash = 31 * hash + m_conversationsRevision;
            hash = 31 * hash + m_activeProtocolVersion;
            if (m_conversations != null) {
                hash = 31 * hash + m_conversations.hashCode();
            }
            if (m_resetConversations != null) {
                hash = 31 * hash + m_resetConversations.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StateChange)) {
                return false;
            }
            StateChange that = (StateChange) obj;
            return that.m_status == this.m_status &&
                    that.m_latestSnapshotGeneration == this.m_latestSnapshotGeneration &&
                    that.m_conversationsRevision == this.m_conversationsRevision &&
                    that.m_activeProtocolVersion == this.m_activeProtocolVersion &&
                    ((that.m_conversations == null && this.m_conversations == null) ||
                     (that.m_conversations != null && this.m_conversations != null &&
                       that.m_conversations.equals(this.m_conversations))) &&
                    ((that.m_resetConversations == null && this.m_resetConversations == null) ||
                     (that.m_resetConversations != null && this.m_resetConversations != null &&
                         that.m_resetConversations.equals(this.m_resetConversations)));
        }

        @Override
        public String toString() {
            // Maps are printed only when the status has conversations because they are null
            // otherwise.
            StringBuilder sb = new StringBuilder(m_status.name() + ":" + m_type);
            if (m_status.hasConversations()) {
                sb.append(", ").append(m_latestSnapshotGeneration);
                sb.append(", ").append(m_conversationsRevision);
                sb.append(", ").append(m_activeProtocolVersion);
                sb.append(", [");
                for (Entry<Byte, ConversationInfo> entry : m_conversations.entrySet()) {
                    sb.append(entry.getKey())
                      .append('/')
                      .append(entry.getValue())
                      .append(", ");
                }
                sb.append("], [");
                for (Entry<Byte, Long> entry : m_resetConversations.entrySet()) {
                    sb.append(entry.getKey())
                      .append('/')
                      .append(entry.getValue())
                      .append(", ");
                }
                sb.append(']');
            }
            return sb.toString();
        }
    }

    /**
     * Mutable conversation view without status or generation: m_latestLocalConversations is what
     * this node reports when a peer asks, and decodeReportConversationTaskResult fills a fresh one
     * per reply.
     */
    static class ConversationsSummary {
        /**
         * Defaults match a node with no conversations; a reported summary must have a revision
         * above 0 to replace this default during gathering.
         */
        int m_conversationsRevision = 0;
        int m_activeProtocolVersion = -1;
        Map<Byte, ConversationInfo> m_conversations = new TreeMap<>();
        Map<Byte, Long> m_resetConversations = new TreeMap<>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(m_conversationsRevision)
              .append(", ").append(m_activeProtocolVersion)
              .append(", [");
            for (Entry<Byte, ConversationInfo> entry : m_conversations.entrySet()) {
                sb.append(entry.getKey())
                  .append('/')
                  .append(entry.getValue())
                  .append(", ");
            }
            sb.append("], [");
            for (Entry<Byte, Long> entry : m_resetConversations.entrySet()) {
                sb.append(entry.getKey())
                  .append('/')
                  .append(entry.getValue())
                  .append(", ");
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Last agreed state; replaced only in setInitialState, when the manager supplies the agreed
     * buffer, and in proposedStateResolved.
     */
    private StateChange m_currentState = new StateChange(DR_STATUS.UNASSIGNED);

    // true once the latest conversations have been requested
    private boolean m_latestConversationsRequested = false;
    // clusters whose replication is being broken
    private Set<Byte> m_breakingReplicationClusters = new HashSet<>();

    /**
     * FIFO of tasks waiting for the distributed lock; polled by lockRequestCompleted and
     * tryToRunNextPendingRequestIfAny and cleared on reset.
     */
    private EvictingQueue<DRDistributedTask> m_pendingLockedRequestQueue = EvictingQueue.create(PENDING_LOCKED_REQUEST_LIMIT);
    /**
     * Task currently holding the lock, or null; while non-null, new tasks are queued instead of
     * requesting the lock.
     */
    private DRDistributedTask m_currentlyRunningRequest = null;
    /**
     * True while a lock request is outstanding whose grant lockRequestCompleted will use to run
     * the queue head, so tryToRunNextPendingRequestIfAny does not request the lock a second time.
     */
    private boolean m_lockRequestedForPendingLockedRequest = false;

    /**
     * Local producer that does the real work (adding and removing conversations, snapshots,
     * breaking replication); null only in the test constructor.
     */
    private final DRProducer m_server;
    /**
     * Canonical member count needed before conversations are gathered, and the least number of
     * replies that gathering accepts.
     */
    private final int m_minimumHostCount;

    // true during initialization on this node
    private boolean m_serverWaitingToStart = true;

    /**
     * True from setInitialState until notifyOfStateMachineReset; while false, requests are dropped
     * or answered with a failure.
     */
    private boolean m_initialized = false;

    /**
     * Canonical member names, that is member ids with the suffix after the last '_' removed;
     * refreshed on every membership change.
     */
    private Set<String> m_activeMembers = new HashSet<>();

    /**
     * Encoded once and reused: initialize passes one of these three as this node's initial state
     * and notifyOfStateMachineReset returns the disabled one.
     */
    private final ByteBuffer m_unassignedState = encodeState(new StateChange(DR_STATUS.UNASSIGNED));
    private final ByteBuffer m_disabledState = encodeState(new StateChange(DR_STATUS.DR_DISABLED));
    /**
     * NO_SNAPSHOT with no conversations, revision 0 and protocol -1, the same state enableDR
     * proposes.
     */
    private final ByteBuffer m_initialListenState = encodeState(new StateChange(DR_STATUS.NO_SNAPSHOT, DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE,
            0, 0, -1, new TreeMap<>(), new TreeMap<>()));

    /**
     * The single outstanding snapshot request; set by requestSnapshot, which asserts it is empty,
     * and cleared whenever that task sends its response.
     */
    private DRDistributedTask m_requestSnapshotDistributedTask = null;

    /**
     * Local conversation summary sent verbatim to peers in the REPORT_CONVERSATION reply and reset
     * to its defaults on state machine reset.
     */
    final ConversationsSummary m_latestLocalConversations = new ConversationsSummary();
    /**
     * Constructor for tests with a mock SynchronizedStatesManager
     *
     * @param ssm mock SynchronizedStatesManager
     */
    public ProducerDRState(SynchronizedStatesManager ssm) {
        // StateMachineInstance is an inner class of SynchronizedStatesManager, so its constructor
        // is invoked through the manager instance; this one leaves m_server null and needs no
        // minimum host count.
        ssm.super();
        m_server = null;
        m_minimumHostCount = 0;
    }

    /**
     * Constructor to initiate the internal state machine
     *
     * @param ssm               infrastructure
     * @param instanceName      name of instance created
     * @param logger            logger for tracing the initialization and agreement process
     * @param server            DRProducer server that initialized this machine instance
     * @param minHostCount      minumum live host count
     */
    ProducerDRState(SynchronizedStatesManager ssm, String instanceName, VoltLogger logger, DRProducer server,
            int minHostCount) throws RuntimeException {
        // Only constructs the instance; initialize must be called afterwards to register it with
        // the manager.
        ssm.super(instanceName, logger);
        m_server = server;
        m_minimumHostCount = minHostCount;
    }

    /**
     * One-shot hand-off: the first call after construction or reset gives the server the agreed
     * state, and later calls do nothing until notifyOfStateMachineReset sets the flag again.
     */
    private void checkForServerInitializing() {
        if (m_serverWaitingToStart) {
            m_serverWaitingToStart = false;
            m_server.initialStatesConverged(m_currentState);
        }
    }

    /**
     * Layout: status byte, then for statuses with conversations the type byte, generation,
     * revision and protocol ints, a conversation count byte with id and info per entry, and a
     * reset count byte with id and creation id per entry.
     */
    private ByteBuffer encodeState(StateChange state) {
        boolean hasConversations = state.m_status.hasConversations();

        int size = 1;
        if (hasConversations) {
            // 1 + 4 + 4 + 4 + 1 + 1 = 15 bytes, so NO_SNAPSHOT with empty maps encodes to 16 bytes
            // in all.
            size += 1 + 4 + 4 + 4 + 1 + 1; // type + snap gen + conv rev + ver + conversation count + reset count
            for (ConversationInfo info : state.m_conversations.values()) {
                size += 1 + info.getSerializedSize();
            }
            size += (8 + 1) * state.m_resetConversations.size(); // 1 for cluster id, 8 for creation time
        }

        ByteBuffer proposal = ByteBuffer.allocate(size);

        proposal.put((byte) state.m_status.ordinal());

        if (hasConversations) {
            proposal.put((byte) state.m_type.ordinal());
            proposal.putInt(state.m_latestSnapshotGeneration);
            proposal.putInt(state.m_conversationsRevision);
            proposal.putInt(state.m_activeProtocolVersion);
            // Counts are single bytes that decodeBuffer reads as signed, so each map round-trips
            // up to 127 entries.
            proposal.put((byte) state.m_conversations.size());
            for (Entry<Byte, ConversationInfo> entry : state.m_conversations.entrySet()) {
                proposal.put(entry.getKey());
                entry.getValue().serialize(proposal);
            }
            proposal.put((byte) state.m_resetConversations.size());
            for (Entry<Byte, Long> entry : state.m_resetConversations.entrySet()) {
                proposal.put(entry.getKey());
                proposal.putLong(entry.getValue());
            }
        }

        // Flip so the buffer reads from position 0 to the written size when proposed or compared.
        proposal.flip();

        return proposal;
    }

    /**
     * Decode buffer read from the zookeeper
     */
    private StateChange decodeBuffer(ByteBuffer buffer) {
        // Reads in encodeState's order and advances the given buffer's position, so a buffer that
        // has been decoded once must be rewound before it is decoded again.
        DR_STATUS status = DR_STATUS.values()[buffer.get()];
        if (status.hasConversations()) {
            DR_STATE_CHANGE_TYPE type = DR_STATE_CHANGE_TYPE.values()[buffer.get()];
            int latestSnapshotGeneration = buffer.getInt();
            int conversationsRevision = buffer.getInt();
            int activeProtocolVersion = buffer.getInt();

            Map<Byte, ConversationInfo> conversations = new TreeMap<>();
            // Signed byte count, matching the single byte written by encodeState; the loop
            // variable is a byte as well.
            byte conversationsCount = buffer.get();
            for (byte i = 0; i < conversationsCount; i++) {
                byte clusterId = buffer.get();
                ConversationInfo conversationInfo = new ConversationInfo(buffer);
                conversations.put(clusterId, conversationInfo);
            }

            Map<Byte, Long> resetConversations = new TreeMap<>();
            byte resetConversationsCount = buffer.get();
            for (byte i = 0; i < resetConversationsCount; i++) {
                resetConversations.put(buffer.get(), buffer.getLong());
            }
            // The maps are fresh TreeMaps, so the decoded state shares nothing with the buffer or
            // with m_currentState.
            return new StateChange(status, type, latestSnapshotGeneration, conversationsRevision, activeProtocolVersion,
                    conversations, resetConversations);
        } else {
            return new StateChange(status);
        }
    }

    /**
     * Encode m_latestLocalConversations as task result
     *
     */
    private ByteBuffer encodeLatestLocalConversationsToTaskResult() {
        // Same conversation part as encodeState without the status, type and generation: revision
        // 4, protocol 4 and two count bytes, so an empty summary is 10 bytes.
        int size = 4 + 4 + 1 + 1;
        for (ConversationInfo info : m_latestLocalConversations.m_conversations.values()) {
            size += 1 + info.getSerializedSize();
        }
        size += (8 + 1) * m_latestLocalConversations.m_resetConversations.size(); // 1 for cluster id, 8 for creation time
        ByteBuffer result = ByteBuffer.allocate(size);

        result.putInt(m_latestLocalConversations.m_conversationsRevision);
        result.putInt(m_latestLocalConversations.m_activeProtocolVersion);
        result.put((byte) m_latestLocalConversations.m_conversations.size());
        for (Entry<Byte, ConversationInfo> entry : m_latestLocalConversations.m_conversations.entrySet()) {
            result.put(entry.getKey());
            entry.getValue().serialize(result);
        }
        result.put((byte) m_latestLocalConversations.m_resetConversations.size());
        for (Entry<Byte, Long> entry : m_latestLocalConversations.m_resetConversations.entrySet()) {
            result.put(entry.getKey());
            result.putLong(entry.getValue());
        }
        result.flip();

        return result;
    }

    /**
     * Decode result of task complete result
     *
     * @param buffer
     * return result of decoded buffer
     */
    private ConversationsSummary decodeReportConversationTaskResult(ByteBuffer buffer) {
        // Mirrors encodeLatestLocalConversationsToTaskResult field for field; every conversation
        // keeps the generation stored inside its own ConversationInfo.
        ConversationsSummary result = new ConversationsSummary();

        result.m_conversationsRevision = buffer.getInt();
        result.m_activeProtocolVersion = buffer.getInt();

        byte conversationsCount = buffer.get();
        for (int i = 0; i < conversationsCount; i++) {
            byte clusterId = buffer.get();
            ConversationInfo conversationInfo = new ConversationInfo(buffer);
            result.m_conversations.put(clusterId, conversationInfo);
        }

        byte resetConversationCount = buffer.get();
        for (int i = 0; i < resetConversationCount; i++) {
            result.m_resetConversations.put(buffer.get(), buffer.getLong());
        }

        return result;
    }

    /**
     * Registers the state machine with its initial state
     *
     * @param listenEnabled          whether DR listening is enabled
     * @param checkForBestConversation whether best conversation (and active protocol) is asked from the other producers in the group
     */
    public void initialize(boolean listenEnabled, boolean checkForBestConversation) {
        ByteBuffer initialState;
        if (listenEnabled) {
            if (checkForBestConversation) {
                initialState = m_unassignedState;
            } else {
                initialState = m_initialListenState;
            }
        } else {
            initialState = m_disabledState;
        }
        try {
            registerStateMachineWithManager(initialState);
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected String stateToString(ByteBuffer state) {
        StateChange stateChange = decodeBuffer(state);
        return stateChange.toString();
    }

    @Override
    protected String taskToString(ByteBuffer task) {
        // The first byte of a task buffer is its TASK_ID ordinal.
        return TASK_ID.values()[task.get()].name();
    }

    /**
     * Null tasks print as UNKNOWN, which happens when a log line names m_currentlyRunningRequest
     * while nothing runs.
     */
    private synchronized String debugDistributedTask(DRDistributedTask distributedTask) {
        if (distributedTask != null) {
            return distributedTask.getType().name();
        } else {
            return "UNKNOWN";
        }
    }

    @Override
    protected String taskResultToString(ByteBuffer task, ByteBuffer taskResult) {
        // Reads the TASK_ID from the task buffer before decoding the reply that belongs to it.
        TASK_ID taskId = TASK_ID.values()[task.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            ConversationsSummary latestConversations = decodeReportConversationTaskResult(taskResult);
            return latestConversations.toString();
        } else {
            return "Break Replication Complete";
        }
    }

    /**
     * Current members with the suffix after the last '_' stripped
     */
    private Set<String> getCurrentMembersCanonical() {
        // Example: "host3_17" becomes "host3", and two members "a_1" and "a_2" collapse into one;
        // each member name must contain '_', since substring(0, -1) throws otherwise.
        return getCurrentMembers().stream().map(s -> s.substring(0, s.lastIndexOf('_'))).collect(Collectors.toSet());
    }

    /**
     * Called once the initial agreed state is known
     *
     * @param currentAgreedState
     */
    @Override
    protected synchronized void setInitialState(ByteBuffer currentAgreedState) {
        // Set first because getLatestConversations does nothing while m_initialized is false.
        m_initialized = true;
        // only use canonical host id
        m_activeMembers = getCurrentMembersCanonical();

        m_currentState = decodeBuffer(currentAgreedState);

        // An UNASSIGNED cluster gathers conversations only once enough canonical members are
        // present; with fewer, membershipChanged starts the gathering when the count is reached.
        if (m_currentState.m_status == DR_STATUS.UNASSIGNED) {
            if (m_minimumHostCount <= m_activeMembers.size()) {
                getLatestConversations();
            }
        } else {
            // Any other agreed state needs no gathering, so the flag stops membershipChanged from
            // starting one and the server is started with this state.
            m_latestConversationsRequested = true;
            checkForServerInitializing();
        }
    }

    /**
     * Called in membership change
     *
     * @param addedMembers      added to current state
     * @param removedMembers    removed to current state
     */
    @Override
    protected synchronized void membershipChanged(Set<String> addedMembers, Set<String> removedMembers) {
        // Recomputed on each change, so the minimum host check below and isActiveMember see the
        // current canonical set.
        m_activeMembers = getCurrentMembersCanonical();

        // Retries gathering for a node still waiting on enough members; the flag keeps it to one
        // gathering per node until a retry or reset clears it.
        if (!m_latestConversationsRequested && m_minimumHostCount <= m_activeMembers.size()) {
            getLatestConversations();
        }

        // Only after the server has started, and only when a member left, the server may schedule
        // discarding the sync snapshot; just the first callback is given, the other two are null.
        if (!m_serverWaitingToStart && !removedMembers.isEmpty()) {
            m_server.checkIfFirstTriggerToDiscardSnapshot(true, new Runnable() {
                @Override
                public void run() {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("schedule first time in membershipChanged when node went away");
                    }
                    m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                }
            }, null,null);
        }
    }

    /**
     * @param memberName canonical host id
     * @return true if present
     */
    boolean isActiveMember(String memberName) {
        // Expects a canonical name without the '_' suffix, as stored in m_activeMembers.
        return m_activeMembers.contains(memberName);
    }

    /**
     * Drop all queued locked requests
     */
    synchronized void clearPendingLockedRequestQueue() {
        // Does nothing before initialization; the running task, if any, is left to finish and
        // release the lock itself.
        if (m_initialized) {
            m_pendingLockedRequestQueue.clear();
            m_lockRequestedForPendingLockedRequest = false;
        }
    }

    @Override
    protected synchronized void lockRequestCompleted() {
        // With nothing left to run, the granted lock is given back at once.
        if (m_pendingLockedRequestQueue.isEmpty()) {
            cancelLockRequest();
        } else {
            DRDistributedTask nextToRun = m_pendingLockedRequestQueue.poll();
            m_log.info("Producer StateMachine: Running (contended lock available) " + debugDistributedTask(nextToRun));
            // The outstanding lock request is used up by this grant, so the flag is cleared before
            // the head task runs while holding the lock.
            m_lockRequestedForPendingLockedRequest = false;
            m_currentlyRunningRequest = nextToRun;
            m_currentlyRunningRequest.run();
        }
    }

    private synchronized void tryToRunUnderDistributedLock(DRDistributedTask nextRequest) {
        // The lock is requested only when nothing runs and nothing waits, which keeps tasks in
        // arrival order; otherwise the new task simply joins the queue.
        boolean shouldRequestLock = (m_currentlyRunningRequest == null) &&
                m_pendingLockedRequestQueue.isEmpty();

        // If requestLock grants the lock right away the task runs now; if it returns false the
        // lock stays requested and the task is queued below.
        if (shouldRequestLock && requestLock()) {
            m_log.info("Producer StateMachine: Running (no contention) " + debugDistributedTask(nextRequest));
            m_currentlyRunningRequest = nextRequest;
            nextRequest.run();
        } else {
            // queue the locked request
            m_log.info("Queued " + debugDistributedTask(nextRequest));
            // EvictingQueue drops its head when full, so the oldest waiting task is lost without
            // running.
            if (m_pendingLockedRequestQueue.remainingCapacity() == 0) {
                m_log.info("Evicting head of the queue, should not happen");
            }
            // the lock was requested but not granted yet, lockRequestCompleted runs the queue
            if (shouldRequestLock) {
                m_lockRequestedForPendingLockedRequest = true;
            }
            // Example: task A runs and B arrives, so B is queued without a lock request; when A
            // finishes, tryToRunNextPendingRequestIfAny requests the lock for B.
            m_pendingLockedRequestQueue.offer(nextRequest);
        }
    }

    /**
     * Runs after the current task ends, through cancelStaleRequest or checkForNewLockedRequest,
     * and starts the queue head if the lock is granted at once.
     */
    private synchronized void tryToRunNextPendingRequestIfAny() {
        if (!m_pendingLockedRequestQueue.isEmpty()) {
            // No new lock request while one is already outstanding; lockRequestCompleted will run
            // the head when that grant arrives.
            if (!m_lockRequestedForPendingLockedRequest && requestLock()) {
                DRDistributedTask nextToRun = m_pendingLockedRequestQueue.poll();
                m_log.info("Producer StateMachine: Running (next pending) " + debugDistributedTask(nextToRun));
                m_currentlyRunningRequest = nextToRun;
                m_currentlyRunningRequest.run();
            } else {
                // Clearing the marker lets tryToRunUnderDistributedLock see an idle machine,
                // although with the queue non-empty it still queues behind the head.
                m_currentlyRunningRequest = null;
                m_log.info("Producer StateMachine: Still Queued " + debugDistributedTask(m_pendingLockedRequestQueue.peek()));
            }
        } else {
            m_currentlyRunningRequest = null;
        }
    }

    /**
     * Release the lock for the current request and run the next pending one
     */
    private synchronized void cancelStaleRequest() {
        // Used when a task ends without a proposal or its local step failed: the lock is given
        // back before the next task asks for it.
        m_log.info("Producer StateMachine: Canceled stale request " + debugDistributedTask(m_currentlyRunningRequest));
        cancelLockRequest();
        tryToRunNextPendingRequestIfAny();
    }

    private synchronized void checkForNewLockedRequest() {
        // Called by the proposer after its proposal resolved or its coordinated task completed;
        // only moves the queue on and makes no cancelLockRequest call itself.
        m_log.info("Producer StateMachine: Completed request " + debugDistributedTask(m_currentlyRunningRequest));
        tryToRunNextPendingRequestIfAny();
    }

    private void addCursors(final StateChange proposedChange, final StateChange currentState, final boolean doSnapshot,
            final boolean setupForSnapshot, boolean onDRProducerThread) {
        // Proposals only grow the conversation set here; the new ids are the proposed keys minus
        // the current keys, for example current {2, 3} and proposed {2, 3, 5} give {5}.
        assert proposedChange.m_conversations.keySet().containsAll(currentState.m_conversations.keySet());
        final int activeProtocolVersion = proposedChange.m_activeProtocolVersion;
        final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                currentState.m_conversations.keySet());
        // A snapshot proposal adds exactly one consumer, the one the sync snapshot is made for.
        assert !doSnapshot || newClusterIds.size() == 1;
        TreeMap<Byte, ConversationInfo> newConversations = new TreeMap<>();
        for (byte newClusterId : newClusterIds) {
            newConversations.put(newClusterId, proposedChange.m_conversations.get(newClusterId));
        }

        // On the DR producer thread the conversations are added synchronously and the vote is cast
        // here; otherwise the server adds them asynchronously and one of the two callbacks votes.
        if (onDRProducerThread) {
            try {
                m_server.addNewConversationsSync(activeProtocolVersion, newConversations, doSnapshot, setupForSnapshot,
                        false);
                // The vote and protocol change take this object's monitor because this path can
                // run from a server callback that does not hold it.
                synchronized (ProducerDRState.this) {
                    m_server.setActiveProtocolVersion(activeProtocolVersion);
                    requestedStateChangeAcceptable(true);
                }
            } catch (Exception e) {
                // On failure any conversations added locally are removed again before voting no,
                // so a rejected proposal leaves no partial cursors behind.
                m_log.warn(e.getMessage(), e.getCause());
                m_server.removeConversationSync(newClusterIds);
                synchronized (ProducerDRState.this) {
                    requestedStateChangeAcceptable(false);
                }
            }
        } else {
            m_server.addNewConversationsAsync(activeProtocolVersion, newConversations, doSnapshot, setupForSnapshot, false,
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            m_server.setActiveProtocolVersion(activeProtocolVersion);
                            requestedStateChangeAcceptable(true);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            m_server.removeConversationSync(newClusterIds);
                            requestedStateChangeAcceptable(false);
                        }
                    }
                });
        }
    }

    /**
     * When a producer get a state change proposed by other producers, this method is called,
     *  each producer node takes action here and agree or disagree with the state, which in turn call requestStateChangeAcceptable internally
     *
     * @param proposedState buffer contained in the proposal
     */
    @Override
    protected synchronized void stateChangeProposed(final ByteBuffer proposedState) {
        final StateChange proposedChange = decodeBuffer(proposedState);
        if (proposedChange.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
            // An ACTIVE_SNAPSHOT proposal must be exactly one revision above the agreed state, so
            // it was derived from the state this node holds.
            assert proposedChange.m_conversationsRevision == m_currentState.m_conversationsRevision + 1;
            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // There's no snapshot in progress on this replica
                assert proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT;
                // From no snapshot to an active one: add the single new conversation, start the
                // snapshot and set it up, voting from the asynchronous callbacks.
                addCursors(proposedChange, m_currentState, true, true, false);
            } else {
                assert m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT;
                // Cursor additions while a snapshot is active add cursors without starting another
                // snapshot.
                if (proposedChange.m_type.doAddCursor()) {
                    addCursors(proposedChange, m_currentState, false, false, false);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    // The reset cluster is the one present now but missing from the proposal; its
                    // replication is broken locally before the vote.
                    Sets.SetView<Byte> newClusterIds = Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert newClusterIds.size() == 1;
                    m_server.breakReplication(newClusterIds.iterator().next(), () -> {
                        synchronized (ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(false);
                        }
                    });
                } else {
                    // A second consumer joining the active snapshot: the server chooses among the
                    // callbacks, either scheduling a discard and voting no, adding the
                    // conversation to the running snapshot, or voting no.
                    assert proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT;
                    m_server.checkIfFirstTriggerToDiscardSnapshot(false, new Runnable() {
                        @Override
                        public void run() {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("schedule first time in ACTIVE to ACTIVE proposal stage disagree");
                            }
                            m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                            synchronized (ProducerDRState.this) {
                                requestedStateChangeAcceptable(false);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Runs synchronously on the calling thread, without snapshot setup,
                            // since the snapshot already exists.
                            addCursors(proposedChange, m_currentState, true, false, true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ProducerDRState.this) {
                                requestedStateChangeAcceptable(false);
                            }
                        }
                    });
                }
            }
        } else if (proposedChange.m_status == DR_STATUS.NO_SNAPSHOT) {
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                // Removing every conversation while a snapshot is active breaks all local
                // replication and then votes.
                if (proposedChange.m_type.doRemoveAll()) {
                    // tear down all conversations
                    assert proposedChange.m_conversations.isEmpty();
                    m_server.breakReplication(() -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(true);
                        }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(false);
                        }
                    });
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    Sets.SetView<Byte> newClusterIds = Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert newClusterIds.size() == 1;
                    m_server.breakReplication(newClusterIds.iterator().next(), () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(true);
                        }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(false);
                        }
                    });
                } else {
                    // A plain snapshot discard: whichever way the server answers, the first answer
                    // sets the server's reject flag and schedules a discard, then the vote follows
                    // the answer.
                    assert proposedChange.m_type == DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE;
                    m_server.tryToDiscardSyncSnapshot(new Runnable() {
                            @Override
                            public void run() {
                                // The flag check makes the discard schedule happen once while
                                // m_rejectSnapshotRequests stays set.
                                if (! m_server.m_rejectSnapshotRequests) {
                                    m_server.m_rejectSnapshotRequests = true;
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("schedule first time in ACTIVE to NO proposal stage agree");
                                    }
                                    m_server.scheduleToDiscardSyncSnapshotSync(true, true);
                                }
                                synchronized (ProducerDRState.this) {
                                    requestedStateChangeAcceptable(true);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (! m_server.m_rejectSnapshotRequests) {
                                    m_server.m_rejectSnapshotRequests = true;
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("schedule first time in ACTIVE to NO proposal stage disagree");
                                    }
                                    m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                                }
                                synchronized (ProducerDRState.this) {
                                    requestedStateChangeAcceptable(false);
                                }
                            }
                        });
                }
            } else if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // There's no snapshot in progress on this replica
                if (proposedChange.m_type.doAddCursor()) {
                    // With no snapshot, cursor additions are checked locally and protocol updates
                    // or unchanged states are accepted at once.
                    addCursors(proposedChange, m_currentState, false, false, false);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE ||
                        proposedChange.m_type == DR_STATE_CHANGE_TYPE.UPDATE_PROTOCOL) {
                    requestedStateChangeAcceptable(true);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    Sets.SetView<Byte> newClusterIds = Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert newClusterIds.size() == 1;
                    m_server.breakReplication(newClusterIds.iterator().next(), () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(true);
                        }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(false);
                        }
                    });
                } else {
                    // Remaining case is a remove-all, whose proposal holds no conversations.
                    assert proposedChange.m_type.doRemoveAll();
                    assert proposedChange.m_conversations.isEmpty();
                    m_server.breakReplication(() -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(true);
                        }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            requestedStateChangeAcceptable(false);
                        }
                    });
                }
            } else {
                // Enabling DR or adopting the gathered state needs no local work, so the vote is
                // yes.
                assert m_currentState.m_status == DR_STATUS.DR_DISABLED
                        || m_currentState.m_status == DR_STATUS.UNASSIGNED;
                requestedStateChangeAcceptable(true);
            }
        } else {
            // Disabling is accepted from any state.
            assert proposedChange.m_status == DR_STATUS.DR_DISABLED;
            requestedStateChangeAcceptable(true);
        }
    }

    /**
     * When a state change from this node or other nodes finally gets completed, this method is called, state changes are taken actions here accordingly
     *
     * @param ourProposal   true if the proposal was initiated by this node
     * @param proposedState buffer contained in the published state change
     * @param success       whether the stateChangeProposal succeeded or failed
     */
    @Override
    protected synchronized void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success) {
        // Every member applies the outcome here; on success it adopts the proposal and, where
        // conversations changed, writes the conversations file, while on failure it undoes its
        // local additions and the proposer answers its request.
        final StateChange proposedChange = decodeBuffer(proposedState);
        if (proposedChange.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // Moving from no snapshot to an active one always adds a single consumer.
                final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                        m_currentState.m_conversations.keySet());
                assert newClusterIds.size() == 1;
                if (success) {
                    // The file is written with the new revision before the state is replaced, so
                    // the persisted conversations match the agreed state.
                    m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                            proposedChange.m_conversations, proposedChange.m_resetConversations);
                    m_currentState = proposedChange;
                    // The id view was built against the old key set object, so it still yields the
                    // new cluster after m_currentState is replaced.
                    final byte newClusterId = newClusterIds.iterator().next();
                    queueStartCursorsCreateJoinerDispatcher(newClusterId, proposedChange.m_conversations.get(newClusterId));
                    if (ourProposal) {
                        // Only the proposing node starts the snapshot; other members have prepared
                        // their cursors during voting.
                        m_server.initiateSnapshotUnderDistributedLock();
                    }
                } else {
                    // Captured now because checkForNewLockedRequest at the end of this method may
                    // start another task before the asynchronous removal finishes.
                    final DRDistributedTask currentTask = m_currentlyRunningRequest;
                    m_server.removeConversationAsync(newClusterIds, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ProducerDRState.this) {
                                // Only the proposer holds the request task; on other members the
                                // captured task belongs to none of this proposal.
                                if (ourProposal) {
                                    currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                        "Snapshot request failed because conversation cannot be added");
                                }
                            }
                        }
                    });
                }
            } else {
                assert m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT;
                if (proposedChange.m_type.doAdd()) {
                    if (success) {
                        final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        // Cursor additions may add several clusters, while a snapshot addition
                        // adds exactly one.
                        assert proposedChange.m_type.doAddCursor() ? true : newClusterIds.size() == 1;

                        // Dispatchers are created before m_currentState changes, because the new
                        // ids are computed against the old conversation set.
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER) {
                            createDispatchers(newClusterIds, proposedChange.m_conversations);
                        }
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);
                        m_currentState = proposedChange;

                        if (ourProposal) {
                            // Safe to use the running request directly here, since nothing has
                            // replaced it yet in this synchronous path.
                            m_currentlyRunningRequest.notifyOfResponse(ResponseStatus.SUCCESS, null);
                        }
                    } else {
                        // A failure means we already have a snapshot ongoing
                        final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        assert proposedChange.m_type.doAddCursor() ? true : newClusterIds.size() == 1;

                        // schedule discarding the snapshot, then remove the failed conversations
                        m_server.checkIfFirstTriggerToDiscardSnapshot(true, new Runnable() {
                            @Override
                            public void run() {
                                m_log.info("schedule first time in ACTIVE to ACTIVE resolve stage failure");
                                m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                            }
                        }, null, null);

                        final DRDistributedTask currentTask = m_currentlyRunningRequest;
                        m_server.removeConversationAsync(newClusterIds, new Runnable() {
                            @Override
                            public void run() {
                                synchronized (ProducerDRState.this) {
                                    if (ourProposal) {
                                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT) {
                                            m_log.info("Snapshot request rejected because another one is already in progress");
                                            currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                                "Snapshot request rejected because another one is already in progress");
                                        } else {
                                            assert proposedChange.m_type.doAddCursor();
                                            m_log.info("StartCursor request rejected because another one is already in progress");
                                            currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                                "StartCursor request rejected because another one is already in progress");
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    assert proposedChange.m_type.equals(DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET);
                    if (success) {
                        // A single reset while the snapshot stays active is adopted as proposed;
                        // on failure nothing changes locally.
                        m_currentState = proposedChange;
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);
                    }
                }
            }
        } else if (proposedChange.m_status == DR_STATUS.NO_SNAPSHOT) {
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                if (success) {
                    m_currentState = proposedChange;
                    // A plain discard only tells the server the snapshot is gone; removals also
                    // persist the smaller conversation set.
                    if (proposedChange.m_type ==  DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE) {
                        m_server.notifyOfGlobalSnapshotDiscard();
                    } else {
                        assert proposedChange.m_type.doRemove();
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);

                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET) {
                            // After a full reset the producer is activated again, on every member.
                            m_server.activateDRProducer();
                        }
                    }
                } else {
                    // retry discarding the snapshot if our proposal failed
                    if (ourProposal) {
                        // Any failed proposal of ours from ACTIVE_SNAPSHOT to NO_SNAPSHOT,
                        // removals included, leads to another asynchronous discard attempt.
                        m_log.info("schedule ACTIVE to NO state change again because the last one we proposed failed");
                        m_server.scheduleToDiscardSyncSnapshotAsync();
                    }
                }
            } else if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                if (success) {
                    // Every successful change between NO_SNAPSHOT states persists the conversation
                    // set, including protocol updates.
                    m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                            proposedChange.m_conversations, proposedChange.m_resetConversations);
                    if (proposedChange.m_type.doAddCursor()) {
                        final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER) {
                            createDispatchers(newClusterIds, proposedChange.m_conversations);
                        }
                        m_currentState = proposedChange;
                        if (ourProposal) {
                            m_currentlyRunningRequest.notifyOfResponse(ResponseStatus.SUCCESS, null);
                        }
                    } else {
                        // Removals and protocol updates need no extra work beyond the full reset
                        // that reactivates the producer.
                        m_currentState = proposedChange;
                        assert proposedChange.m_type.doRemove()
                                || proposedChange.m_type == DR_STATE_CHANGE_TYPE.UPDATE_PROTOCOL;
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET) {
                            m_server.activateDRProducer();
                        }
                    }
                } else {
                    assert proposedChange.m_type.doAddCursor();

                    // undo the conversations added for the proposal
                    final Sets.SetView<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                            m_currentState.m_conversations.keySet());
                    final DRDistributedTask currentTask = m_currentlyRunningRequest;
                    m_server.removeConversationAsync(newClusterIds, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ProducerDRState.this) {
                                if (ourProposal) {
                                    m_log.info("StartCursor request rejected because another producer node cannot add conversations");
                                    currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                        "StartCursor request rejected because another producer node cannot add conversations");
                                }
                            }
                        }
                    });
                }
            } else if (m_currentState.m_status == DR_STATUS.UNASSIGNED) {
                // The gathered state replaces UNASSIGNED and the server is started with it exactly
                // once through checkForServerInitializing.
                m_currentState = proposedChange;
                checkForServerInitializing();
            } else {
                assert m_currentState.m_status == DR_STATUS.DR_DISABLED;
                // Enabling from DR_DISABLED only adopts the empty NO_SNAPSHOT state; no file is
                // written.
                m_currentState = proposedChange;
            }
        } else {
            assert proposedChange.m_status == DR_STATUS.DR_DISABLED;
            // Disabling is adopted from any state.
            m_currentState = proposedChange;
        }
        // The proposer moves its queue on whatever the outcome, since its task has finished.
        if (ourProposal) {
            checkForNewLockedRequest();
        }
    }

    /**
     * For XDCR, queue start cursors and start a consumer dispatcher for the new cluster
     */
    private void queueStartCursorsCreateJoinerDispatcher(byte clusterId, ConversationInfo convInfo) {
        // Only XDCR clusters replicate back, so other roles need no consumer side for the new
        // cluster.
        if (!DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
            return;
        }
        // The stored node list must not be empty, since the consumer connects to those hosts.
        assert convInfo.m_clusterNodeInfo.size() > 0;
        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
        ProducerDRGateway.MeshMemberInfo newClusterInfo = ProducerDRGateway.MeshMemberInfo.createFromHostStrings(clusterId,
                convInfo.m_clusterCreationId, convInfo.m_clusterPartitionCount, convInfo.m_clusterProtocolVersion,
                convInfo.m_clusterNodeInfo);
        // Start cursors are queued before the dispatcher starts, both built from the same mesh
        // member info.
        consumerGW.queueStartCursors(newClusterInfo);
        consumerGW.startConsumerDispatcher(newClusterInfo);
    }

    /**
     * For XDCR, starts one consumer dispatcher per new cluster id; unlike
     * queueStartCursorsCreateJoinerDispatcher, no start cursors are queued.
     */
    private void createDispatchers(Set<Byte> clusterIds, Map<Byte, ConversationInfo> convMap) {
        if (!DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
            return;
        }
        ConsumerDRGateway consumerGW =  GaldeVo.instance().getConsumerDRGateway();
        for (byte clusterId : clusterIds) {
            ConversationInfo convInfo = convMap.get(clusterId);
            assert convInfo != null;
            ProducerDRGateway.MeshMemberInfo newClusterInfo = ProducerDRGateway.MeshMemberInfo.createFromHostStrings(clusterId,
                    convInfo.m_clusterCreationId, convInfo.m_clusterPartitionCount, convInfo.m_clusterProtocolVersion,
                    convInfo.m_clusterNodeInfo);
            consumerGW.startConsumerDispatcher(newClusterInfo);
        }
    }

    /**
     * A request that runs under the distributed lock; internal tasks pass a null handler, so
     * notifyOfResponse does nothing for them.
     */
    private abstract class DRDistributedTask implements Runnable {
        private final DRStateMachineResponseHandler m_responseHandler;

        DRDistributedTask(DRStateMachineResponseHandler responseHandler) {
            m_responseHandler = responseHandler;
        }

        abstract DISTRIBUTED_TASK_TYPE getType();

        void notifyOfResponse(ResponseStatus status, String failureCause) {
            if (m_responseHandler != null) {
                // The handler is told the result first and then that notification is done.
                m_responseHandler.notifyOfResponse(status, failureCause);
                m_responseHandler.onResponseNotified();
            }
        }
    }

    /**
     * Moves ACTIVE_SNAPSHOT to NO_SNAPSHOT; with executeDirect it proposes at once, otherwise it
     * first asks the server whether the sync snapshot can be discarded.
     */
    private class DiscardSnapshotUnderDistributedLock extends DRDistributedTask {
        private boolean m_executeDirect;

        private DiscardSnapshotUnderDistributedLock(boolean executeDirect) {
            super(null);
            m_executeDirect = executeDirect;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.DISCARD_SNAPSHOT;
        }

        @Override
        public void run() {
            // The lock must be held once the machine is initialized.
            assert !m_initialized || holdingDistributedLock();
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                if (m_executeDirect) {
                    // Keeps generation, revision and both maps unchanged, so only the status
                    // differs from the current state.
                    StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                            DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, m_currentState.m_latestSnapshotGeneration,
                            m_currentState.m_conversationsRevision, m_currentState.m_activeProtocolVersion,
                            m_currentState.m_conversations, m_currentState.m_resetConversations);
                    ByteBuffer proposal = encodeState(newState);
                    proposeStateChange(proposal);
                } else {
                    m_server.tryToDiscardSyncSnapshot(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ProducerDRState.this) {
                                StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                                        DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, m_currentState.m_latestSnapshotGeneration,
                                        m_currentState.m_conversationsRevision, m_currentState.m_activeProtocolVersion,
                                        m_currentState.m_conversations, m_currentState.m_resetConversations);
                                ByteBuffer proposal = encodeState(newState);
                                proposeStateChange(proposal);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // The lock is given back under the monitor, and the retry is scheduled
                            // after leaving it.
                            synchronized (ProducerDRState.this) {
                                cancelStaleRequest();
                            }
                            m_log.info("schedule again in DiscardSnapshotUnderDistributedLock");
                            m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                        }
                    });
                }
            } else {
                // No active snapshot means nothing to discard, so the lock is given back.
                cancelStaleRequest();
            }
        }
    }

    /**
     * Discard the active sync snapshot under the distributed lock
     */
    public synchronized void discardSnapshot(boolean executeDirect) {
        // Ignored before initialization.
        if (m_initialized) {
            tryToRunUnderDistributedLock(new DiscardSnapshotUnderDistributedLock(executeDirect));
        }
    }

    /**
     * Adds one consumer's conversation and starts a sync snapshot for it, or reuses or joins a
     * snapshot already active, under the distributed lock.
     */
    private class RequestSnapshotUnderDistributedLock extends DRDistributedTask {
        private final byte m_clusterId;
        private final long m_clusterCreationId;
        private final int m_clusterProtocolVersion;
        private final List<String> m_clusterNodeInfo;
        private final int m_clusterPartitionCount;
        private final int m_activeProtocolVersion;

        RequestSnapshotUnderDistributedLock(byte clusterId, long clusterCreationId, int clusterProtocolVersion,
                List<String> clusterNodeInfo, int clusterPartitionCount, int activeProtocolVersion,
                DRStateMachineResponseHandler responseHandler) {
            super(responseHandler);
            m_clusterId = clusterId;
            m_clusterCreationId = clusterCreationId;
            m_clusterProtocolVersion = clusterProtocolVersion;
            m_clusterNodeInfo = clusterNodeInfo;
            m_clusterPartitionCount = clusterPartitionCount;
            m_activeProtocolVersion = activeProtocolVersion;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.REQUEST_SNAPSHOT;
        }

        @Override
        void notifyOfResponse(ResponseStatus status, String failureCause) {
            super.notifyOfResponse(status, failureCause);
            // Clears the single-request slot on any response, so the next requestSnapshot passes
            // its assertion.
            m_requestSnapshotDistributedTask = null;
        }

        @Override
        public void run() {
            assert !m_initialized || holdingDistributedLock();

            // The Long from the reset map is unboxed for the comparison; a consumer with the same
            // id and creation id as a reset one is refused.
            if (m_currentState.m_resetConversations.containsKey(m_clusterId)
                    && m_currentState.m_resetConversations.get(m_clusterId) == m_clusterCreationId) {
                // The lock is released before the reply, so a handler that issues a new request
                // finds the lock free.
                cancelStaleRequest();
                m_log.info("Snapshot request failed because the requested conversation " + m_clusterId + "/"
                        + m_clusterCreationId + " has already been reset");
                notifyOfResponse(ResponseStatus.ERROR,
                        "Snapshot request failed because the requested conversation has already been reset");
                return;
            }

            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // A new snapshot takes the next generation, for example latest 2 gives 3, and the
                // derived state raises the revision by one.
                ConversationInfo conversationInfo = new ConversationInfo(m_currentState.m_latestSnapshotGeneration + 1,
                        m_clusterCreationId, m_clusterProtocolVersion, m_clusterNodeInfo, m_clusterPartitionCount);
                final TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
                changeSet.put(m_clusterId, conversationInfo);
                final StateChange newState = new StateChange(m_currentState, DR_STATUS.ACTIVE_SNAPSHOT,
                        DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT, m_activeProtocolVersion, changeSet);
                final ByteBuffer proposal = encodeState(newState);
                // The conversation is added locally first and the proposal goes out only once that
                // succeeded, matching what other members do while voting.
                m_server.addNewConversationsAsync(m_activeProtocolVersion, changeSet, true, true, true,
                    () -> {
                        synchronized (ProducerDRState.this) {
                            proposeStateChange(proposal);
                        }
                    },
                    () -> {
                        synchronized (ProducerDRState.this) {
                            try {
                                // The finally block releases the lock even if removal throws,
                                // keeping later requests from waiting behind this one.
                                m_server.removeConversationSync(changeSet.keySet());
                            } finally {
                                cancelStaleRequest();
                            }
                            m_log.info("Snapshot request failed because conversation failed to be added during state change.");
                            notifyOfResponse(ResponseStatus.ERROR,
                                "Snapshot request failed because conversation failed to be added");
                        }
                    });
            } else if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT &&
                    m_currentState.m_conversations.containsKey(m_clusterId) &&
                    m_currentState.m_conversations.get(m_clusterId).equals(new ConversationInfo(
                            m_currentState.m_latestSnapshotGeneration,
                            m_clusterCreationId, m_clusterProtocolVersion,
                            m_clusterNodeInfo, m_clusterPartitionCount))) {
                // The same consumer already owns the active snapshot, so the snapshot is started
                // again and no state change is proposed.
                m_server.initiateSnapshotUnderDistributedLock();
                cancelStaleRequest();
            } else if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT
                    && !m_currentState.m_conversations.containsKey(m_clusterId)) {
                // Another consumer owns the active snapshot: the server decides whether to expire
                // it, let this consumer join it, or reject the request.
                m_server.checkIfFirstTriggerToDiscardSnapshot(false, new Runnable() {
                    @Override
                    public void run() {
                        // If the snapshot can be discarded now, NO_SNAPSHOT is proposed and the
                        // lock goes back when that proposal resolves; otherwise a discard is
                        // scheduled and the lock given back.
                        if (m_server.canDiscardSyncSnapshot()) {
                            synchronized (ProducerDRState.this) {
                                StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                                        DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, m_currentState.m_latestSnapshotGeneration,
                                        m_currentState.m_conversationsRevision, m_currentState.m_activeProtocolVersion,
                                        m_currentState.m_conversations, m_currentState.m_resetConversations);
                                ByteBuffer proposal = encodeState(newState);
                                proposeStateChange(proposal);
                            }
                        } else {
                            m_log.info("schedule first time in RequestSnapshot local snapshot discard condition met");
                            m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                            synchronized (ProducerDRState.this) {
                                cancelStaleRequest();
                            }
                        }
                        // Both cases reply FAILURE, so the consumer must ask again once the
                        // snapshot is gone.
                        m_log.info("Snapshot request rejected because the node has been set to reject snapshot request");
                        notifyOfResponse(ResponseStatus.FAILURE,
                            "At least one producer node has expired current sync snapshot");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            // add the conversation to the active snapshot
                            ConversationInfo conversationInfo = new ConversationInfo(
                                    m_currentState.m_latestSnapshotGeneration, m_clusterCreationId,
                                    m_clusterProtocolVersion, m_clusterNodeInfo, m_clusterPartitionCount);
                            TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
                            changeSet.put(m_clusterId, conversationInfo);
                            StateChange newState = new StateChange(m_currentState, DR_STATUS.ACTIVE_SNAPSHOT,
                                    DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT, m_activeProtocolVersion, changeSet);
                            ByteBuffer proposal = encodeState(newState);
                            try {
                                // Added synchronously before proposing because this callback
                                // already runs on the server's thread.
                                m_server.addNewConversationsSync(m_activeProtocolVersion, changeSet, true, false, false);
                                proposeStateChange(proposal);
                            } catch (Exception e) {
                                m_log.warn(e.getMessage(), e.getCause());
                                try {
                                    m_server.removeConversationSync(changeSet.keySet());
                                } finally {
                                    cancelStaleRequest();
                                }
                                m_log.info("Snapshot request failed because conversation failed to be added", e);
                                notifyOfResponse(ResponseStatus.ERROR,
                                    "Snapshot request failed because conversation failed to be added");
                            }
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            cancelStaleRequest();
                            m_log.info("Snapshot request rejected because the node has been set to reject snapshot request");
                            notifyOfResponse(ResponseStatus.FAILURE,
                                "At least one producer node has expired current sync snapshot");
                        }
                    }
                });
            } else {
                // The cluster id is in the active snapshot with different details, so the request
                // is refused and the lock released.
                cancelStaleRequest();
                // a different conversation with the same cluster id exists, abort
                m_log.info("Snapshot request failed because producer cluster is logging for a consumer cluster that has the same cluster ID");
                notifyOfResponse(ResponseStatus.ERROR,
                    "Snapshot request failed because producer cluster is logging for a consumer cluster that has the same cluster ID");
            }
        }
    }

    /**
     * Request a sync snapshot for a consumer cluster under the distributed lock.
     *
     * @param consumerClusterId cluster id of requestor
     * @param consumerCreationId cluster creation id of requestor
     * @param consumerProtocolVersion protocol version of client
     */
    synchronized void requestSnapshot(byte consumerClusterId, long consumerCreationId, int consumerProtocolVersion,
            List<String> consumerNodeInfo, int consumerPartitionCount, int activeProtocolVersion,
            DRStateMachineResponseHandler responseHandler) {
        if (m_initialized) {
            // Only one snapshot request may be outstanding at a time.
            assert m_requestSnapshotDistributedTask == null;
            m_requestSnapshotDistributedTask = new RequestSnapshotUnderDistributedLock(consumerClusterId,
                    consumerCreationId, consumerProtocolVersion, consumerNodeInfo, consumerPartitionCount,
                    activeProtocolVersion, responseHandler);
            tryToRunUnderDistributedLock(m_requestSnapshotDistributedTask);
        } else {
            if (responseHandler != null) {
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Snapshot request rejected because the producer state machine hasn't been initialized yet");
                }
                // Before initialization the consumer gets a not-ready failure and the server
                // records it as the last failure for that cluster.
                responseHandler.notifyOfResponse(ResponseStatus.FAILURE,
                    DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.STATE_MACHINE_NOT_READY));
                m_server.updateLastFailure(consumerClusterId, DRCtrlRespFailure.STATE_MACHINE_NOT_READY);
            }
        }
    }

    synchronized void notifyOfSnapshotRequestResponse(ResponseStatus responseStatus, String failureCause) {
        // There must be an outstanding snapshot request; the slot is cleared after its reply.
        m_requestSnapshotDistributedTask.notifyOfResponse(responseStatus, failureCause);
        m_requestSnapshotDistributedTask = null;
    }

    /**
     * Adds conversations for several clusters without a snapshot, marking the leader cluster as
     * snapshot source, under the distributed lock.
     */
    private class StartCursorUnderDistributedLock extends DRDistributedTask {
        private final Map<Byte, MeshMemberInfo> m_requestedCursors;
        private final int m_activeProtocolVersion;
        private final boolean m_addDispatchers;
        private final byte m_leaderClusterId;

        StartCursorUnderDistributedLock(Map<Byte, MeshMemberInfo> requestedCursors, int activeProtocolVersion,
                boolean addDispatchers, byte leaderClusterId, DRStateMachineResponseHandler responseHandler) {
            super(responseHandler);
            m_requestedCursors = requestedCursors;
            m_activeProtocolVersion = activeProtocolVersion;
            m_addDispatchers = addDispatchers;
            m_leaderClusterId = leaderClusterId;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.START_CURSOR;
        }

        @Override
        public void run() {
            assert !m_initialized || holdingDistributedLock();
            // Every requested cursor is checked before anything is added, so one conflict fails
            // the whole request and changes nothing.
            for (Entry<Byte, MeshMemberInfo> requestedCursor : m_requestedCursors.entrySet()) {
                byte clusterId = requestedCursor.getKey();
                long clusterCreationId = requestedCursor.getValue().m_creationTime;
                ConversationInfo conversationInfo = m_currentState.m_conversations.get(clusterId);
                // fail the request if there is an active one with the same cluster id but with a different creation time
                if (conversationInfo != null && conversationInfo.m_clusterCreationId != clusterCreationId) {
                    cancelStaleRequest();
                    m_log.info("StartCursor request failed because there is an active conversation " + clusterId
                            + "/" + conversationInfo.m_clusterCreationId
                            + " with the same cluster id but different creation time for one requested conversation "
                            + clusterId + "/" + clusterCreationId);
                    notifyOfResponse(ResponseStatus.FAILURE,
                        "StartCursor request failed because there is an active conversation with the same cluster id but different creation time for one requested conversation");
                    return;
                }
                Long resetConversationCreationId = m_currentState.m_resetConversations.get(clusterId);
                // The boxed creation id is unboxed for comparison; an incarnation that was reset
                // cannot start a cursor again.
                if (resetConversationCreationId != null && resetConversationCreationId == clusterCreationId) {
                    cancelStaleRequest();
                    m_log.info("StartCursor request failed because one requested conversation " + clusterId + "/"
                            + clusterCreationId + " has already been reset");
                    notifyOfResponse(ResponseStatus.FAILURE,
                        "StartCursor request failed because one requested conversation has already been reset");
                    return;
                }
            }

            // only add conversations that are not present yet
            Sets.SetView<Byte> cursorsToAdd = Sets.difference(m_requestedCursors.keySet(),
                    m_currentState.m_conversations.keySet());

            // All requested cursors exist, so the request succeeds without a proposal and the lock
            // is released.
            if (cursorsToAdd.isEmpty()) {
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("StartCursor request succeeded as all requested cursors are already added");
                }
                notifyOfResponse(ResponseStatus.SUCCESS, null);
                return;
            }

            TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
            for (byte clusterId : cursorsToAdd) {
                MeshMemberInfo clusterInfo = m_requestedCursors.get(clusterId);
                assert clusterInfo.m_partitionCount != -1;
                List<String> nodeInfoList = new ArrayList<>(clusterInfo.m_nodes.size());
                for (HostAndPort hp : clusterInfo.m_nodes) {
                    // Node entries are stored as host:port strings.
                    nodeInfoList.add(MiscUtils.getHostnameColonPortString(hp.getHost(), hp.getPort()));
                }
                // Cursor conversations take the current generation, so the derived state's latest
                // generation stays the same.
                ConversationInfo conversationInfo = new ConversationInfo(m_currentState.m_latestSnapshotGeneration,
                        clusterInfo.m_creationTime, clusterInfo.m_protocolVersion, nodeInfoList,
                        clusterInfo.m_partitionCount, m_leaderClusterId == clusterId);
                changeSet.put(clusterId, conversationInfo);
            }

            // The status is kept, so cursors may be added with or without an active snapshot.
            final StateChange newState = new StateChange(m_currentState, m_currentState.m_status,
                m_addDispatchers ? DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER
                                        : DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_ONLY,
                m_activeProtocolVersion, changeSet);
            final ByteBuffer proposal = encodeState(newState);
            m_server.addNewConversationsAsync(m_activeProtocolVersion, changeSet, false, false, false,
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            proposeStateChange(proposal);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProducerDRState.this) {
                            try {
                                m_server.removeConversationSync(changeSet.keySet());
                            } finally {
                                cancelStaleRequest();
                            }
                            m_log.info("StartCursor request failed because conversations failed to be added");
                            notifyOfResponse(ResponseStatus.ERROR,
                                    "StartCursor request failed because conversations failed to be added");
                        }
                    }
                });
        }
    }

    /**
     * Unsynchronized read; the null check covers statuses without conversations, and equals
     * compares the boxed creation id by value.
     */
    public boolean isClusterReset(byte clusterId, long clusterCreationId) {
        return m_currentState.m_resetConversations != null
                && m_currentState.m_resetConversations.containsKey(clusterId)
                && m_currentState.m_resetConversations.get(clusterId).equals(clusterCreationId);
    }

    /**
     * Start cursors for the requested clusters under the distributed lock
     */
    synchronized void startCursor(Map<Byte, MeshMemberInfo> requestedCursors, int activeProtocolVersion, boolean addDispatchers,
            byte leaderClusterId, DRStateMachineResponseHandler responseHandler) {
        // Before initialization the requester gets a FAILURE reply.
        if (m_initialized) {
            tryToRunUnderDistributedLock(new StartCursorUnderDistributedLock(requestedCursors, activeProtocolVersion,
                    addDispatchers, leaderClusterId, responseHandler));
        } else {
            if (responseHandler != null) {
                m_log.info("StartCursor request rejected because the producer state machine hasn't been initialized yet");
                responseHandler.notifyOfResponse(ResponseStatus.FAILURE, "Producer state machine hasn't been initialized yet");
            }
        }
    }

    /**
     * Proposes an already built state, or releases the lock if the state is already current; its
     * proposal is not a derived StateChange.
     */
    private class ChangeStateUnderDistributedLock extends DRDistributedTask {
        StateChange m_newState;

        ChangeStateUnderDistributedLock(StateChange newState) {
            super(null);
            m_newState = newState;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.CHANGE_STATE;
        }

        @Override
        public void run() {
            // Equality ignores the change type, so a state that differs from the current one only
            // in type is not proposed.
            if (!m_currentState.equals(m_newState)) {
                ByteBuffer proposal = encodeState(m_newState);
                proposeStateChange(proposal);
            } else {
                cancelStaleRequest();
            }
        }
    }

    synchronized void updateStateProtocol(Map<Byte, ConversationInfo> conversations, int activeProtocol) {
        // Keeps status, generation and reset map, takes the given conversations and protocol and
        // raises the revision by one.
        StateChange change = new StateChange(m_currentState.m_status, DR_STATE_CHANGE_TYPE.UPDATE_PROTOCOL,
                m_currentState.m_latestSnapshotGeneration, m_currentState.m_conversationsRevision + 1,
                activeProtocol, conversations, m_currentState.m_resetConversations);
        changeState(change);
    }

    void changeState(StateChange stateChange) {
        // Ignored before initialization; otherwise queued like any other locked request.
        if (m_initialized) {
            tryToRunUnderDistributedLock(new ChangeStateUnderDistributedLock(stateChange));
        }
    }

    synchronized void disableDR() {
        // Disabling carries no maps, and every member accepts it.
        changeState(new StateChange(DR_STATUS.DR_DISABLED));
    }

    synchronized void enableDR() {
        // Re-enables with an empty NO_SNAPSHOT state at revision 0 and protocol -1.
        changeState(new StateChange(DR_STATUS.NO_SNAPSHOT, DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, 0, 0, -1,
                new TreeMap<>(), new TreeMap<>()));
    }

    /**
     * @param proposedTask buffer contained in the proposal
     */
    @Override
    synchronized protected void taskRequested(final ByteBuffer proposedTask) {
        // Every member answers REPORT_CONVERSATION with its local summary.
        TASK_ID taskId = TASK_ID.values()[proposedTask.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            // mark the latest conversations as requested and report the local ones
            m_latestConversationsRequested = true;

            ByteBuffer result = encodeLatestLocalConversationsToTaskResult();
            requestedTaskComplete(result);
        }
    }

    /**
     * Pick the reported conversations with the highest revision
     *
     * @param ourTask       whether this node is the originator of the task request
     * @param taskRequest   buffer contained in the task
     * @param results       list of buffers returned by the members
     */
    @Override
    synchronized protected void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest,
            List<ByteBuffer> results) {
        TASK_ID taskId = TASK_ID.values()[taskRequest.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            // Fewer replies than the minimum host count start the gathering again, queued behind
            // the still-running task and started by checkForNewLockedRequest below.
            if (results.size() < m_minimumHostCount) {
                // If we don't have required amount of results, fetch them again
                m_latestConversationsRequested = false;
                getLatestConversations();
            } else {
                ConversationsSummary bestConv = new ConversationsSummary();
                for (ByteBuffer result : results) {
                    ConversationsSummary decodedResult = decodeReportConversationTaskResult(result);
                    // Strictly greater, so among equal revisions the first reply wins; example:
                    // revisions 3, 5, 5 choose the first 5, and all 0 keep the empty default.
                    if (bestConv.m_conversationsRevision < decodedResult.m_conversationsRevision) {
                        bestConv = decodedResult;
                    }
                }
                // The chosen conversations are proposed as NO_SNAPSHOT with generation 1, so any
                // snapshot that was active is not carried over.
                StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                        DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER, 1, bestConv.m_conversationsRevision,
                        bestConv.m_activeProtocolVersion, bestConv.m_conversations, bestConv.m_resetConversations);
                changeState(newState);
            }
        }
        // Only the originator finishes its locked task and starts the next queued one.
        if (ourTask) {
            checkForNewLockedRequest();
        }
    }

    private class GetLatestConversationsUnderDistributedLock extends DRDistributedTask {
        GetLatestConversationsUnderDistributedLock() {
            super(null);
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.GET_LATEST_CONVERSATIONS;
        }

        @Override
        public void run() {
            // Starts the coordinated report task only once; when the flag is already set the lock
            // is just released.
            if (!m_latestConversationsRequested) {
                m_latestConversationsRequested = true;

                // The one-byte task buffer holds the REPORT_CONVERSATION ordinal.
                ByteBuffer proposedTask = ByteBuffer.allocate(1);
                proposedTask.put((byte) TASK_ID.REPORT_CONVERSATION.ordinal());
                proposedTask.flip();

                initiateCoordinatedTask(false, proposedTask);
            } else {
                cancelStaleRequest();
            }
        }
    }

    private void getLatestConversations() {
        // Ignored before initialization, which is why setInitialState sets m_initialized first.
        if (m_initialized) {
            tryToRunUnderDistributedLock(new GetLatestConversationsUnderDistributedLock());
        }
    }

    /**
     * Breaks replication for all clusters or for one, proposing the matching removal once the
     * server has broken it locally.
     */
    private class BreakReplicationUnderDistributedLock extends DRDistributedTask {
        private byte m_clusterId;
        private final long m_clusterCreationId;
        private boolean m_discardSnapshot = false;
        private boolean m_forResetAll;

        BreakReplicationUnderDistributedLock(boolean forReset) {
            super(null);
            // Cluster id -1 selects every conversation; forReset chooses REMOVE_ALL_FOR_RESET over
            // REMOVE_ALL_FOR_BREAK.
            m_clusterId = -1;
            m_clusterCreationId = 0;
            m_forResetAll = forReset;
        };

        BreakReplicationUnderDistributedLock(byte clusterId, long clusterCreationId) {
            super(null);
            m_clusterId = clusterId;
            m_clusterCreationId = clusterCreationId;
            m_forResetAll = false;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.BREAK_REPLICATION;
        }

        @Override
        public void run() {
            // cancel if already doing nothing
            if (!m_currentState.m_status.hasConversations()) {
                m_log.info("Current state doesn't involve conversations. Cancelled.");
                cancelStaleRequest();
                return;
            }

            // With no conversations only a full reset goes on, so the producer is still
            // reactivated when the proposal resolves.
            if (!m_forResetAll && m_currentState.m_conversations.isEmpty()) {
                m_log.info("Current state doesn't have any conversations. Cancelled.");
                cancelStaleRequest();
                return;
            }

            if (m_clusterId != -1) {
                ConversationInfo conversationInfo = m_currentState.m_conversations.get(m_clusterId);
                // A request for a cluster that is gone, or for an older incarnation of it, is
                // dropped.
                if (conversationInfo == null || conversationInfo.m_clusterCreationId != m_clusterCreationId) {
                    m_log.info("Doesn't contain conversation for " + m_clusterId + "/" + m_clusterCreationId + ". Cancelled.");
                    cancelStaleRequest();
                    return;
                }

                // Breaking the last conversation becomes a full reset, so generation and revision
                // drop to 0 and the producer is reactivated; example: conversations {4},
                // breakReplication(4, id) takes the remove-all path.
                if (m_currentState.m_conversations.size() == 1) {
                    m_clusterId = -1;
                    m_forResetAll = true;
                }
            }

            if (m_clusterId == -1) {
                m_breakingReplicationClusters.addAll(m_currentState.m_conversations.keySet());
                // The change set is the whole conversation map, so the proposal is an empty
                // NO_SNAPSHOT with protocol -1 and every cluster is recorded as reset.
                StateChange newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                        m_forResetAll ? DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET
                                : DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_BREAK, -1,
                        m_currentState.m_conversations);

                ByteBuffer proposal = encodeState(newState);
                // Replication is broken locally first; the proposal goes out on success and the
                // lock is released on failure.
                m_server.breakReplication(() -> {
                        synchronized (ProducerDRState.this) {
                            proposeStateChange(proposal);
                        }
                    }, () -> {
                        synchronized (ProducerDRState.this) {
                            cancelStaleRequest();
                        }
                    });
            } else {
                m_breakingReplicationClusters.add(m_clusterId);

                StateChange newState = null;
                if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                    // Without an active snapshot the single conversation is simply removed.
                    m_log.info("target cluster " + m_clusterId + " *may* already received sync snapshot, resetting may cause divergence (ungraceful)");
                    newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                            DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET, m_currentState.m_activeProtocolVersion,
                            Collections.singletonMap(m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                } else {
                    assert m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT;
                    // If the snapshot was being made for this cluster, it is discarded and the
                    // state goes back to NO_SNAPSHOT.
                    if (m_clusterId == m_server.getSnapshotConsumerClusterId()) {
                        m_log.info("resetting cluster " + m_clusterId + " haven't received sync snapshot, safe to remove");
                        m_discardSnapshot = true;
                        newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                                DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET, m_currentState.m_activeProtocolVersion,
                                Collections.singletonMap(m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                    } else {
                        m_log.info("was creating sync snapshot for other cluster " + m_server.getSnapshotConsumerClusterId()
                                + " resetting target cluster " + m_clusterId + " may cause divergence (ungraceful)");
                        // A snapshot for another cluster keeps running, so the state stays
                        // ACTIVE_SNAPSHOT.
                        newState = new StateChange(m_currentState, DR_STATUS.ACTIVE_SNAPSHOT,
                                DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET, m_currentState.m_activeProtocolVersion,
                                Collections.singletonMap(m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                    }
                }
                ByteBuffer proposal = encodeState(newState);
                m_server.breakReplication(m_clusterId, () -> {
                    synchronized (ProducerDRState.this) {
                        // Set only when the reset cluster owned the active snapshot; the discard
                        // is requested without callbacks before proposing.
                        if (m_discardSnapshot) {
                            // discard the sync snapshot made for the reset cluster
                            m_server.tryToDiscardSyncSnapshot(null, null);
                        }
                        proposeStateChange(proposal);
                    }
                }, () -> {
                    synchronized (ProducerDRState.this) {
                        cancelStaleRequest();
                    }
                });
            }
        }
    }

    synchronized void resetAllReplication() {
        if (m_initialized) {
            // Full reset: REMOVE_ALL_FOR_RESET, after which the producer is activated again.
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(true));
        }
    }

    public synchronized void breakAllReplication() {
        if (m_initialized) {
            // Breaks all replication with REMOVE_ALL_FOR_BREAK, unless only the last conversation
            // is left.
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(false));
        }
    }

    public synchronized void breakReplication(byte clusterId, long clusterCreationId) {
        if (m_initialized) {
            // Breaks one conversation, given by cluster id and creation id, so a stale request for
            // an older incarnation is dropped.
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(clusterId, clusterCreationId));
        }
    }

    /**
     * Reset the local bookkeeping, drop all pending work and fall back to the disabled state
     */
    @Override
    synchronized protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
        // Clears all local bookkeeping so a later setInitialState starts fresh, drops queued and
        // running tasks, and returns the disabled state to restart from; m_currentState is not
        // changed here.
        if (isDirectVictim) {
            m_log.error("DR Producer state is being reset because of unexpected exceptions in callback, breaking replication afterwards");
        }
        m_initialized = false;
        m_serverWaitingToStart = true;
        m_latestConversationsRequested = false;
        m_breakingReplicationClusters.clear();
        m_pendingLockedRequestQueue.clear();
        m_lockRequestedForPendingLockedRequest = false;
        m_currentlyRunningRequest = null;

        m_latestLocalConversations.m_conversationsRevision = 0;
        m_latestLocalConversations.m_activeProtocolVersion = -1;
        // New maps are installed rather than the old ones cleared.
        m_latestLocalConversations.m_conversations = new TreeMap<>();
        m_latestLocalConversations.m_resetConversations = new TreeMap<>();

        m_requestSnapshotDistributedTask = null;

        return m_disabledState;
    }

    /**
     * Callback for the requester of a locked task; DRDistributedTask calls notifyOfResponse and
     * then onResponseNotified, while the not-initialized path of requestSnapshot calls only
     * notifyOfResponse.
     */
    interface DRStateMachineResponseHandler {
        void notifyOfResponse(ResponseStatus status, String failureCause);
        void onResponseNotified();
    }
}
