/*
 * Runs one consumer group's membership protocol as a state machine. Synchronized entry points
 * validate join, sync, leave, heartbeat and offset-commit requests, then hand them to the current
 * GroupState: empty, preparing rebalance, completing rebalance, stable or dead. State changes go
 * through the transitionTo methods, which cancel the pending rebalance and sync timers before
 * swapping state. Timers on the shared executor call back into the same lock: heartbeat timers
 * force a leave, the rebalance timer evicts members that never rejoined, and the sync timeout
 * restarts the rebalance. Group metadata is persisted through @StoreTopicsGroup and offsets
 * through @CommitTopicsGroupOffsets.
 */
package org.galdevo.e3.topics;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.net.HostAndPort;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.ConsumerGroupState;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.voltcore.logging.VoltLogger;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.e3.topics.message.HeartbeatResponse;
import org.galdevo.e3.topics.message.JoinGroupResponse;
import org.galdevo.e3.topics.message.LeaveGroupResponse;
import org.galdevo.e3.topics.message.OpaqueGroupResponse;
import org.galdevo.e3.topics.message.SyncGroupResponse;
import org.galdevo.e3.topics.message.TranslucentGroupRequests.OffsetCommitRequest;
import org.galdevo.utils.SerializationHelper;

/**
 * Mutable state is guarded by the Group monitor. The request entry points, the rebalance timer and
 * the sync store callback all take it before reading or changing members or state.
 */
class Group {

    static final VoltLogger s_logger = new VoltLogger("TOPIC_GROUPS");

    private final String m_id;
    /**
     * Incremented once per completed join phase in transitionToComplete. Sync, heartbeat and
     * offset-commit requests carrying another value are rejected with ILLEGAL_GENERATION.
     */
    private int m_generationId;
    /**
     * Sorted by member id so firstEntry is the leader. With members "a-1" and "b-2", "a-1" leads,
     * and removing "a-1" promotes "b-2".
     */
    private final NavigableMap<String, Member> m_members = new TreeMap<>();
    /**
     * Index of static members by group instance id. It is created lazily when the first member
     * with an instance id is added and is null until then, which isStaticMemberFenced and
     * isInstanceIdNotRegistered treat as having no static members.
     */
    private Map<String, Member> m_membersByInstanceId;
    /**
     * Previous-generation members that have not yet rejoined the current rebalance. It is filled
     * with a copy of m_members on entering preparation and drained as members rejoin, leave or are
     * evicted by the rebalance timer.
     */
    private Map<String, Member> m_waitingMembers = new HashMap<>();
    /**
     * Protocol names offered by every member that joined this rebalance, kept in the order of the
     * first joiner's list; the first entry becomes m_protocol. Set to null when the group empties.
     */
    private List<String> m_commonProtocols;
    /**
     * Empty until the first completed join phase; persisted with the group and restored by
     * deserialize.
     */
    private String m_protocol = "";
    private GroupState m_state;
    private final GroupCoordinator.GroupPartitionCoordinator m_gpc;
    private final ScheduledExecutorService m_timeoutEs;
    /**
     * Pending preparation deadline. When it is an InitialRebalanceTimer it is replaced on each
     * member add, and killTimeouts clears it.
     */
    private RebalanceTimer m_rebalanceTimeout;
    /**
     * Set once the first delayed rebalance timer has been created; later rebalances of a non-empty
     * group use a plain RebalanceTimer.
     */
    private boolean m_initialRebalance = false;
    /**
     * Fires if the leader's sync has not finished within the longest member session timeout,
     * sending the group back to preparation.
     */
    private ScheduledFuture<?> m_syncTimeout;
    /**
     * At most one pending session-timeout future per member id. It is rescheduled on each
     * heartbeat and cancelled on add, remove and reschedule.
     */
    private final Map<String, ScheduledFuture<?>> m_hbFutures = new HashMap<>();
    private final Supplier<TopicsConfiguration> m_configuration;
    /**
     * Offset commits queued while the first store of a standalone group is outstanding. Null once
     * that store succeeds, and null for groups rebuilt from storage.
     */
    private ArrayDeque<RequestContext<OffsetCommitRequest>> m_deferredCommits;
    /**
     * True only for a group built by the public constructor with standalone set, until its first
     * standalone offset commit triggers a store.
     */
    private boolean m_storeOnCommit;
    /**
     * Time of the last state change or successful offset commit, in milliseconds. It is persisted
     * in microseconds and compared against the retention cutoff.
     */
    private long m_lastUpdatedMs;

    /**
     * Reads the layout written by serialize: id, last-update time in microseconds, generation,
     * leader, protocol and member count, then each member followed by its assignment. The leader
     * string is consumed from the buffer, but the rebuilt group takes its leader from getLeader
     * over the sorted member map.
     */
    static Group deserialize(ByteBuf buffer, GroupCoordinator.GroupPartitionCoordinator gpc, ScheduledExecutorService timeoutEs,
            Supplier<TopicsConfiguration> configuration) throws IOException {
        String groupId = SerializationHelper.getString(buffer);
        long lastUpdatedMicro = buffer.readLong();
        int generationId = buffer.readInt();
        String leader = SerializationHelper.getString(buffer);
        String protocol = SerializationHelper.getString(buffer);
        int memberCount = buffer.readInt();
        List<Member> members;
        // Zero members yields an immutable empty list, which the constructor sends down the
        // EmptyState branch.
        if (memberCount == 0) {
            members = ImmutableList.of();
        } else {
            members = new ArrayList<>(memberCount);
            for (int i = 0; i < memberCount; i++) {
                // Member.deserialize also consumes the assignment that Group.serialize writes
                // after each member, and seeds the member's protocol list with the group protocol.
                members.add(Member.deserialize(buffer, protocol));
            }
        }
        return new Group(groupId, lastUpdatedMicro, generationId, leader, protocol, members, gpc, timeoutEs, configuration);
    }

    /**
     * Creates a new group in the empty state at generation 0. When standalone is true, the first
     * standalone offset commit stores the group before any commit proceeds, and commits arriving
     * in the meantime queue in m_deferredCommits.
     */
    public Group(String id, GroupCoordinator.GroupPartitionCoordinator gpc, ScheduledExecutorService timeoutEs, Supplier<TopicsConfiguration> configuration,
            boolean standalone) {
        m_id = id;
        m_gpc = gpc;
        m_timeoutEs = timeoutEs;
        m_configuration = configuration;
        m_state = new EmptyState();
        m_lastUpdatedMs = System.currentTimeMillis();
        m_storeOnCommit = standalone;
        m_deferredCommits = standalone ? new ArrayDeque<>() : null;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Created new group: " + this);
        }
    }

    /**
     * Rebuilds a group from storage. A member count above GROUP_MAX_SIZE starts the group in
     * preparing rebalance with every member waiting, so each must rejoin and validateJoinRequest
     * can turn the surplus away; otherwise the group resumes as stable. No timers run until
     * startAllTimers is called.
     */
    Group(String id, long lastUpdatedMicro, int generationId, String leader, String protocol, Collection<Member> members, GroupCoordinator.GroupPartitionCoordinator gpc, ScheduledExecutorService timeoutEs,
            Supplier<TopicsConfiguration> configuration) {
        m_id = id;
        // The stored time is in microseconds; for example, 2,500,000 becomes 2,500 ms.
        m_lastUpdatedMs = TimeUnit.MICROSECONDS.toMillis(lastUpdatedMicro);
        m_generationId = generationId;
        m_protocol = protocol;
        m_gpc = gpc;
        m_timeoutEs = timeoutEs;
        m_configuration = configuration;
        if (members.isEmpty()) {
            m_state = new EmptyState();
        } else {
            int maxSize = configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_SIZE).intValue();
            if (members.size() > maxSize) {
                s_logger.info(String.format("Forcing group \"%s\" into rebalance because it is over max size. current %d, max %d ",
                        id, members.size(), maxSize));
                m_state = new RebalancePrepState();
                members.forEach(m -> {
                    Member member = m_waitingMembers.put(m.memberId(), m);
                });
            } else {
                m_state = new StableState();
            }
            // addMember runs while m_rebalanceTimeout is still null, so no timer is touched here;
            // it also fills the instance-id index for static members.
            members.forEach(this::addMember);
            // Only the stored protocol is known after a reload. Joiners handled in the completing
            // or stable state must offer it, because setCommonProtocols intersects with this list
            // before any new rebalance resets it.
            m_commonProtocols = ImmutableList.of(protocol);
        }
        // Rebuilt groups commit offsets directly, with no pending store to wait for.
        m_storeOnCommit = false;
        m_deferredCommits = null;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Recreated existing group: " + this);
        }
    }

    String getId() {
        return m_id;
    }

    public ConsumerGroupState getConsumerGroupState() {
        return m_state.getConsumerGroupState();
    }

    int getGenerationId() {
        return m_generationId;
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes.
     */
    NavigableMap<String, Member> getMembers() {
        return m_members;
    }

    Map<String, Member> getWaitingMembers() {
        return m_waitingMembers;
    }

    /**
     * Retires an empty group whose last update is older than the cutoff. A last update at 1,000 ms
     * with a cutoff of 5,000 ms marks the group dead and returns true; a group that has members is
     * kept regardless of age.
     */
    synchronized boolean markDeadIfPastRetention(long deleteOlderThan) {
        if (m_lastUpdatedMs < deleteOlderThan && m_state.getConsumerGroupState() == ConsumerGroupState.EMPTY) {
            markDead();
            return true;
        }
        return false;
    }

    /**
     * Idempotent. Pending join and sync requests of the remaining members are answered
     * NOT_COORDINATOR, and DeadState answers every later request the same way.
     */
    synchronized void markDead() {
        if (m_state.getConsumerGroupState() != ConsumerGroupState.DEAD) {
            m_state = new DeadState();
            m_members.values().forEach(Member::groupMarkedDead);
        }
    }

    String getProtocol() {
        return m_protocol;
    }

    /**
     * Each entry point validates first. A failed check has already responded, so the state handler
     * runs only for requests that passed.
     */
    synchronized void join(RequestContext<JoinGroupRequestData> context) {
        if (validateJoinRequest(context)) {
            m_state.handleJoin(context);
        }
    }

    synchronized void sync(RequestContext<SyncGroupRequestData> context) {
        if (validateSyncRequest(context)) {
            m_state.handleSync(context);
        }
    }

    synchronized void leaveGroup(RequestContext<LeaveGroupRequestData> context) {
        if (validateLeaveRequest(context)) {
            m_state.handleLeave(context);
        }
    }

    /**
     * Heartbeat-timeout path: a timer that fires after its member was removed finds no entry and
     * does nothing.
     */
    synchronized void leaveGroup(String memberId) {
        if (m_members.get(memberId) == null) {
            return;
        }
        m_state.handleLeave(memberId);
    }

    synchronized void heartbeat(RequestContext<HeartbeatRequestData> context) {
        if (validateHeartbeatRequest(context)) {
            m_state.handleHeartbeat(context);
        }
    }

    /**
     * Called on a group rebuilt from storage. It gives each member a fresh session-timeout timer
     * and, for a group forced into preparation by the size check, arms the rebalance deadline.
     */
    synchronized void startAllTimers() {
        m_members.values().forEach(this::startHeartbeatTimer);
        if (m_state.getConsumerGroupState() == ConsumerGroupState.PREPARING_REBALANCE) {
            m_rebalanceTimeout = createRebalanceTimer(null);
        }
    }

    /**
     * Reuses the current state's scheduler, so leaveGroup is called if the session timeout passes
     * without a heartbeat.
     */
    private void startHeartbeatTimer(Member member) {
        m_state.handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
    }

    /**
     * Longest rebalance timeout among the waiting members and the optional new member, falling
     * back to GROUP_INITIAL_REBALANCE_DELAY_MS when that is zero or less. Waiting members at
     * 30,000 and 60,000 ms plus a new member at 45,000 ms give 60,000 ms.
     */
    private long getRebalanceTimeout(Member newMember) {

        long timeout = 0;
        for (Member member : m_waitingMembers.values()) {
            timeout = Math.max(timeout, member.rebalanceTimeoutMs());
        }
        timeout = newMember == null ? timeout : Math.max(timeout, newMember.rebalanceTimeoutMs());
        if (timeout <= 0) {
            return m_configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_INITIAL_REBALANCE_DELAY_MS).intValue();
        }
        return timeout;
    }

    /**
     * The first rebalance, and any rebalance started while the group has no members, gets an
     * InitialRebalanceTimer. It waits min(initial delay, timeout) and is bounded by now plus the
     * full timeout; a 60,000 ms timeout with a 3,000 ms delay schedules 3 s against a deadline 60
     * s away. Other rebalances wait the full timeout once.
     */
    private RebalanceTimer createRebalanceTimer(Member newMember) {

        long timeout = TimeUnit.MILLISECONDS.toNanos(getRebalanceTimeout(newMember));
        if (m_members.isEmpty() || !m_initialRebalance) {
            m_initialRebalance = true;
            int initialDelay = (Integer) m_configuration.get().getProperty(TopicsConfiguration.Entry.GROUP_INITIAL_REBALANCE_DELAY_MS);
            long rebalanceDelay = Math.min(TimeUnit.MILLISECONDS.toNanos(initialDelay), timeout);
            long absoluteTimeout = System.nanoTime() + timeout;
            return new InitialRebalanceTimer(rebalanceDelay, rebalanceDelay, absoluteTimeout);
        }
        return new RebalanceTimer(timeout);
    }

    /**
     * Largest session timeout among current members; 10,000 and 45,000 ms give 45,000 ms, and no
     * members give 0.
     */
    private long getSyncRequestTimeout() {
        long timeout = 0;
        for (Member member : m_members.values()) {
            timeout = Math.max(timeout, member.sessionTimeoutMs());
        }
        return timeout;
    }

    /**
     * Checks run in order: static-member fencing, then a supplied member id that is unknown or
     * whose instance id is unregistered, then the size limit. An empty member id marks a new
     * member and skips the second check. Returns true only when no response was sent.
     */
    private boolean validateJoinRequest(RequestContext<JoinGroupRequestData> context) {

        JoinGroupRequestData joinRequest = context.getRequest();
        String memberId = joinRequest.memberId();
        String groupInstanceId = joinRequest.groupInstanceId();
        boolean hasMemberId = isNotEmpty(memberId);
        if (isStaticMemberFenced(memberId, groupInstanceId)) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s cannot join fenced member %s (instanceId %s)", m_id,
                        joinRequest.memberId(), joinRequest.groupInstanceId()));
            }
            context.respond(Errors.FENCED_INSTANCE_ID);
        }
        else if (hasMemberId && (!m_members.containsKey(memberId) || isInstanceIdNotRegistered(groupInstanceId))) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        }
        else if (rejectOverGroupMax(hasMemberId, memberId)) {
            if (hasMemberId) {
                // A known member refused for size is dropped, so it no longer counts toward the
                // limit or the waiting set.
                removeMember(memberId);
            }
            context.respond(Errors.GROUP_MAX_SIZE_REACHED);
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * New members are refused once the group holds GROUP_MAX_SIZE members. A rejoining member is
     * refused only if it is still waiting and the already-rejoined members fill the limit. With
     * max 5 and 7 members of which 2 are waiting, 5 have rejoined, so either waiting member is
     * refused; with 3 waiting, 4 have rejoined and the member is accepted.
     */
    private boolean rejectOverGroupMax(boolean hasMemberId, String memberId) {
        int maxSize = m_configuration.get().getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_SIZE).intValue();
        if (hasMemberId) {
            return (m_members.size() - m_waitingMembers.size() >= maxSize) && m_waitingMembers.containsKey(memberId);
        }
        return m_members.size() >= maxSize;
    }

    /**
     * Same fencing and membership checks as a join, plus a generation match, so a sync from an
     * earlier generation gets ILLEGAL_GENERATION.
     */
    private boolean validateSyncRequest(RequestContext<SyncGroupRequestData> context) {
        SyncGroupRequestData syncRequest = context.getRequest();
        if (isStaticMemberFenced(syncRequest.memberId(), syncRequest.groupInstanceId())) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s cannot sync fenced member %s (instanceId %s)", m_id,
                        syncRequest.memberId(), syncRequest.groupInstanceId()));
            }
            context.respond(Errors.FENCED_INSTANCE_ID);
        } else if (isEmpty(syncRequest.memberId()) || !m_members.containsKey(syncRequest.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        } else if (m_generationId != syncRequest.generationId()) {
            context.respond(Errors.ILLEGAL_GENERATION);
        } else {
            return true;
        }
        return false;
    }

    /**
     * A leave needs only a known member id; fencing and generation are not checked.
     */
    private boolean validateLeaveRequest(RequestContext<LeaveGroupRequestData> context) {
        LeaveGroupRequestData leaveRequest = context.getRequest();
        if (isEmpty(leaveRequest.memberId()) || !m_members.containsKey(leaveRequest.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
            return false;
        }
        return true;
    }

    /**
     * Heartbeats pass the same fencing, membership and generation checks as a sync before reaching
     * the state handler.
     */
    private boolean validateHeartbeatRequest(RequestContext<HeartbeatRequestData> context) {
        HeartbeatRequestData request = context.getRequest();
        if (isStaticMemberFenced(request.memberId(), request.groupInstanceId())) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s cannot heartbeat fenced member %s (instanceId %s)", m_id,
                        request.memberId(), request.groupInstanceId()));
            }
            context.respond(Errors.FENCED_INSTANCE_ID);
        } else if (isEmpty(request.memberId()) || !m_members.containsKey(request.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        } else if (m_generationId != request.generationId()) {
            context.respond(Errors.ILLEGAL_GENERATION);
        } else {
            return true;
        }
        return false;
    }

    /**
     * A request is fenced when it names a registered instance id together with a different
     * non-empty member id; instance "i" held by "m1" fences "m2" sending "i". An empty member id
     * is a fresh join and is not fenced here; it may later replace the holder through
     * possiblyReplaceStaticMember.
     */
    private boolean isStaticMemberFenced(String memberId, String groupInstanceId) {
        if (m_membersByInstanceId == null || isEmpty(groupInstanceId)) {
            return false;
        }
        if (isNotEmpty(memberId)) {
            Member member = m_membersByInstanceId.get(groupInstanceId);
            return member != null && !member.memberId().equals(memberId);
        }
        return false;
    }

    /**
     * Cancels the rebalance and sync timers armed for the previous state and refreshes the update
     * time; per-member heartbeat timers keep running.
     */
    private void updateState(GroupState state) {
        killTimeouts();
        m_lastUpdatedMs = System.currentTimeMillis();
        m_state = state;
    }

    /**
     * Moves to empty only from the expected state, so a caller acting on a stale view does
     * nothing. It persists the group with an empty assignment map, matching the empty member set
     * that serialize asserts against.
     */
    synchronized void transitionToEmpty(ConsumerGroupState expectedState) {
        if (m_state.getConsumerGroupState() == ConsumerGroupState.EMPTY) {
            return;
        }
        if (m_state.getConsumerGroupState() != expectedState) {
            return;
        }
        assert m_members.isEmpty();
        assert m_waitingMembers.isEmpty();
        assert m_membersByInstanceId == null || m_membersByInstanceId.isEmpty();
        updateState(new EmptyState());
        m_commonProtocols = null;
        // A failed store is only logged; the in-memory group is already empty.
        storeGroup(c -> {
            if (c.getStatus() != ClientResponse.SUCCESS) {
                s_logger.warn("Failed to store empty group " + m_id + ": " + c.getStatusString());
            }
        }, ImmutableMap.of());
    }

    /**
     * Persists the image built by serialize; assignments must hold exactly one entry per current
     * member id.
     */
    void storeGroup(ProcedureCallback callback, Map<String, byte[]> assignments) {
        callProcedure(callback, "@StoreTopicsGroup", m_id, serialize(assignments));
    }

    /**
     * Starts a rebalance from expectedPrev. Pending syncs are answered REBALANCE_IN_PROGRESS and
     * every current member becomes waiting. If the group is already preparing, the new member is
     * only added; from any other unexpected state the call does nothing.
     */
    synchronized void transitionToPrepare(ConsumerGroupState expectedPrev, Member newMember) {
        if (m_state.getConsumerGroupState() == ConsumerGroupState.PREPARING_REBALANCE) {
            if (newMember != null) {
                addMember(newMember);
            }
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group " + m_id + " is already in " + ConsumerGroupState.PREPARING_REBALANCE);
            }
            return;
        }
        if (m_state.getConsumerGroupState() != expectedPrev) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group " + m_id + " is already in " + ConsumerGroupState.PREPARING_REBALANCE);
            }
            return;
        }
        m_members.values().forEach(m -> m.respondtoSyncRequest(Errors.REBALANCE_IN_PROGRESS));
        // A copy, so removing entries as members rejoin leaves m_members intact.
        m_waitingMembers = new HashMap<>(m_members);
        updateState(new RebalancePrepState());
        // Armed while m_members still lacks the new member, so a group leaving the empty state
        // sees no members and gets the delayed initial timer; the new member's rebalance timeout
        // is passed in explicitly.
        m_rebalanceTimeout = createRebalanceTimer(newMember);
        if (newMember != null) {
            addMember(newMember);
            // The joiner's protocol list seeds the common set, and later joiners narrow it through
            // setCommonProtocols. A rebalance started without a new member, after a leave or a
            // sync timeout, keeps the previous common set.
            m_commonProtocols = newMember.getProtocols().stream().map(JoinGroupRequestData.JoinGroupRequestProtocol::name).collect(Collectors.toList());
        }
    }

    /**
     * Rebalance deadline reached: members still waiting are evicted, then the group completes with
     * whoever rejoined, or empties if nobody did. The ids are copied because removeMember changes
     * m_waitingMembers during the loop.
     */
    private synchronized void rebalancePrepTimeoutTask() {
        if (m_state.getConsumerGroupState() != ConsumerGroupState.PREPARING_REBALANCE) {
            return;
        }
        Set<String> memberIds = new HashSet<>(m_waitingMembers.keySet());
        memberIds.forEach(id -> removeMember(id));
        assert m_waitingMembers.isEmpty();
        if (m_members.isEmpty()) {
            transitionToEmpty(ConsumerGroupState.PREPARING_REBALANCE);
        } else {
            transitionToComplete();
        }
    }

    /**
     * Ends the join phase: the generation goes up by one (for example 4 to 5), the first common
     * protocol is chosen, and each member gets its metadata for that protocol and an answer to its
     * pending join. Members are answered in descending id order, so the leader, which has the
     * smallest id, is answered last. The sync timeout is armed after updateState so the state
     * change does not cancel it.
     */
    synchronized void transitionToComplete() {
        m_generationId++;
        assert !m_commonProtocols.isEmpty();
        m_protocol = m_commonProtocols.get(0);
        final String leader = getLeader();
        for (Member member : m_members.descendingMap().values()) {
            member.setMetadata(m_protocol);
            member.respondToJoinRequest(buildResponseToJoinRequest(member, leader));
            // m_state is still the preparing state here; this calls the shared base-class
            // scheduler to restart each session timer.
            m_state.handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
        }
        updateState(new RebalanceCompleteState());
        long syncRequestTimeout = getSyncRequestTimeout();
        if (s_logger.isDebugEnabled()) {
            s_logger.debug(String.format("Group %s scheduling sync timeout for %d ms", m_id, syncRequestTimeout));
        }
        // If the leader's sync has not completed in time, the group returns to preparation.
        // transitionToPrepare ignores the call once the state has moved on from completing.
        m_syncTimeout = m_timeoutEs.schedule(() -> {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s elapsed sync timeout after %d ms", m_id, syncRequestTimeout));
            }
            transitionToPrepare(ConsumerGroupState.COMPLETING_REBALANCE, null);
        }, syncRequestTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Every member learns the leader, generation and protocol. Only the leader's response also
     * lists the members, which works because Member extends the response member type.
     */
    private JoinGroupResponse buildResponseToJoinRequest(Member member, String leader) {
        JoinGroupResponse response = new JoinGroupResponse();
        response.setMemberId(member.memberId())
                .setLeader(leader)
                .setGenerationId(m_generationId)
                .setProtocolName(m_protocol);
        if (member.memberId().equals(leader)) {
            response.setMembers(ImmutableList.copyOf(m_members.values()));
        }
        return response;
    }

    /**
     * Idempotent; re-entering stable does not cancel timers again.
     */
    synchronized void transitionToStable() {
        if (m_state.getConsumerGroupState() == ConsumerGroupState.STABLE) {
            return;
        }
        updateState(new StableState());
    }

    private void killTimeouts() {
        if (m_rebalanceTimeout != null) {
            m_rebalanceTimeout.cancel();
            m_rebalanceTimeout = null;
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s killed rebalance timeout", m_id));
            }
        }
        if (m_syncTimeout != null) {
            m_syncTimeout.cancel(false);
            m_syncTimeout = null;
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s killed sync timeout", m_id));
            }
        }
    }

    /**
     * Offset commits are accepted differently by state: empty accepts only standalone commits,
     * completing refuses them, dead answers NOT_COORDINATOR, and the others check member and
     * generation.
     */
    synchronized void commitOffsets(RequestContext<OffsetCommitRequest> context) {
        m_state.handleOffsetCommit(context);
    }

    void doCommitOffsets(RequestContext<OffsetCommitRequest> context) {
        OffsetCommitRequest request = context.getRequest();
        final short version = context.getRequestHeader().requestApiVersion();
        callProcedure(new ProcedureCallback() {
            @Override
            public void clientCallback(ClientResponse clientResponse) throws Exception {
                if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                    m_lastUpdatedMs = System.currentTimeMillis();
                    context.respond(new OpaqueGroupResponse(ApiKeys.OFFSET_COMMIT, version, clientResponse.getResults()[0]));
                } else if (clientResponse.getStatus() == -3) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("Error committing offsets: " + clientResponse.getStatusString());
                    }
                    context.abort();
                } else {
                    s_logger.warn("Failed to store offsets: " + clientResponse.getStatusString());
                    context.respond(TopicUtils.translateClientError(clientResponse, true));
                }
            }
        }, "@CommitTopicsGroupOffsets", request.groupId(), version, request.remainder());
    }

    synchronized Member getMember(String memberId) {
        return m_members.get(memberId);
    }

    /**
     * Every stored-procedure call made by the group goes through the partition coordinator.
     */
    void callProcedure(ProcedureCallback callback, String procedureName, Object ... parameters) {
        m_gpc.callProcedure(callback, procedureName, parameters);
    }

    /**
     * Intersects the common protocols with the joiner's offer, keeping the existing order; common
     * [range, roundrobin] and an offer of [roundrobin, sticky] leave [roundrobin]. An empty
     * intersection answers INCONSISTENT_GROUP_PROTOCOL and leaves the list unchanged. It works on
     * a copy because the constructor can set m_commonProtocols to an immutable list.
     */
    private boolean setCommonProtocols(RequestContext<JoinGroupRequestData> context) {
        assert m_commonProtocols != null;
        LinkedList<String> copy = new LinkedList<>(m_commonProtocols);
        Iterator<String> itr = copy.iterator();
        JoinGroupRequestData.JoinGroupRequestProtocolCollection protocols = context.getRequest().protocols();
        while (itr.hasNext()) {
            if (protocols.find(itr.next()) == null) {
                itr.remove();
            }
        }
        if (copy.isEmpty()) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debugFmt("Inconsistent protocols: common = %s, joining = %s", m_commonProtocols, protocols);
            }
            context.respond(Errors.INCONSISTENT_GROUP_PROTOCOL);
            return false;
        }
        m_commonProtocols = copy;
        return true;
    }

    /**
     * Byte count for serialize: id, a long timestamp, an int generation, leader, protocol, an int
     * member count, each member's fields and each assignment. It must stay in step with serialize,
     * or the fixed-size ByteBuffer overflows.
     */
    private int serializedSize(Map<String, byte[]> assignments) {
        return SerializationHelper.calculateSerializedSize(m_id)
                + Long.BYTES
                + Integer.BYTES
                + SerializationHelper.calculateSerializedSize(getLeader())
                + SerializationHelper.calculateSerializedSize(m_protocol)
                + Integer.BYTES
                + m_members.values().stream().mapToInt(Member::serializedSize).sum()
                + assignments.values().stream().mapToInt(SerializationHelper::calculateSerializedSize).sum()
                ;
    }

    /**
     * Writes the image that deserialize reads back. The assertion requires assignments to hold
     * exactly the current member ids, since each member's assignment is looked up and written
     * right after that member.
     */
    private byte[] serialize(Map<String, byte[]> assignments) {
        assert m_members.keySet().equals(assignments.keySet());
        ByteBuffer buffer = ByteBuffer.allocate(serializedSize(assignments));
        SerializationHelper.writeString(m_id, buffer);
        // Milliseconds become microseconds; 2,500 ms is stored as 2,500,000.
        buffer.putLong(TimeUnit.MILLISECONDS.toMicros(m_lastUpdatedMs));
        buffer.putInt(m_generationId);
        SerializationHelper.writeString(getLeader(), buffer);
        SerializationHelper.writeString(m_protocol, buffer);
        buffer.putInt(m_members.size());
        for (Member member : m_members.values()) {
            member.serialize(buffer);
            SerializationHelper.writeVarbinary(assignments.get(member.memberId()), buffer);
        }
        return buffer.array();
    }

    /**
     * Inserts or replaces the member by id and indexes it by instance id. An InitialRebalanceTimer
     * restarts its delay on each add; memberAdded returns null if that timer already fired,
     * leaving no rebalance timer. The member's heartbeat timer is cancelled, so a rejoining member
     * is not timed out while its join is pending.
     */
    private void addMember(Member member) {
        if (m_rebalanceTimeout != null) {
            m_rebalanceTimeout = m_rebalanceTimeout.memberAdded();
        }
        m_members.put(member.memberId(), member);
        if (member.hasGroupInstanceId()) {
            if (m_membersByInstanceId == null) {
                m_membersByInstanceId = new HashMap<>();
            }
            m_membersByInstanceId.put(member.groupInstanceId(), member);
        }
        cancelHeartbeat(member.memberId());
        if (s_logger.isDebugEnabled()) {
            s_logger.debugFmt("Group %s added member %s (instanceId %s)", m_id, member.memberId(), member.groupInstanceId());
        }
    }

    /**
     * Reverse of addMember: drops the member from all three maps and cancels its heartbeat timer.
     * An unknown id returns null and changes nothing.
     */
    private Member removeMember(String memberId) {
        Member member = m_members.remove(memberId);
        if (member != null) {
            m_waitingMembers.remove(memberId);
            cancelHeartbeat(memberId);
            if (member.hasGroupInstanceId()) {
                m_membersByInstanceId.remove(member.groupInstanceId());
            }
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s removed member %s (instanceId %s)", m_id, member.memberId(), member.groupInstanceId()));
            }
        }
        return member;
    }

    private void cancelHeartbeat(String memberId) {
        ScheduledFuture<?> hbTimeout = m_hbFutures.remove(memberId);
        if (hbTimeout != null) {
            hbTimeout.cancel(false);
            if (s_logger.isTraceEnabled()) {
                s_logger.trace(String.format("Group %s canceled heartbeat for member %s", m_id, memberId));
            }
        }
    }

    /**
     * True only when static members exist and the given non-empty instance id is not among them.
     */
    private boolean isInstanceIdNotRegistered(String groupInstanceId) {
        if (isEmpty(groupInstanceId)) {
            return false;
        }
        return m_membersByInstanceId != null && !m_membersByInstanceId.containsKey(groupInstanceId);
    }

    /**
     * If another member id holds the new member's instance id, that member is removed, its pending
     * join and sync are answered FENCED_INSTANCE_ID, its assignment moves to the new member, and
     * the new member is added. Returns false and changes nothing when the instance id is free or
     * held by the same member id.
     */
    boolean possiblyReplaceStaticMember(Member newMember) {
        Member currentMember = null;
        if (m_membersByInstanceId != null && newMember.hasGroupInstanceId()) {
            currentMember = m_membersByInstanceId.get(newMember.groupInstanceId());
        }
        if (currentMember != null && !currentMember.memberId().equals(newMember.memberId())) {
            s_logger.info("Replacing current static member " + currentMember.memberId() + " with new member "
                    + newMember.memberId() + " for instanceId " + newMember.groupInstanceId());
            removeMember(currentMember.memberId());
            currentMember.fenceAndReassign(newMember);
            addMember(newMember);
            return true;
        }
        return false;
    }

    /**
     * Smallest member id, or null when there are no members.
     */
    private String getLeader() {
        Map.Entry<String, Member> leader = m_members.firstEntry();
        return leader == null ? null : leader.getKey();
    }

    @Override
    public String toString() {
        return "Group [id=" + m_id + ", generationId=" + m_generationId + ", members=" + m_members
                + ", waitingMembers=" + m_waitingMembers.size() + ", commonProtocols=" + m_commonProtocols + ", protocol=" + m_protocol
                + ", state=" + m_state + ", lastUpdated=" + m_lastUpdatedMs + "]";
    }


    /**
     * Base state behaviour: syncs get REBALANCE_IN_PROGRESS, leaves remove the member and then
     * empty the group or start a rebalance, heartbeats restart the session timer, and offset
     * commits need a known member in the current generation. Subclasses override what differs.
     */
    private abstract class GroupState {
        GroupState() {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s creating state %s", m_id, this));
            }
        }

        protected abstract ConsumerGroupState getConsumerGroupState();

        protected abstract void handleJoin(RequestContext<JoinGroupRequestData> joinRequest);

        protected void handleSync(RequestContext<SyncGroupRequestData> syncRequest) {
            syncRequest.respond(Errors.REBALANCE_IN_PROGRESS);
        }

        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveRequest) {
            // The member is removed and the group may move to empty or preparing before the
            // response is sent.
            handleLeave(leaveRequest.getRequest().memberId());
            leaveRequest.respond(new LeaveGroupResponse());
        }

        protected void handleLeave(String memberId) {
            removeMember(memberId);
            if (m_members.isEmpty()) {
                transitionToEmpty(getConsumerGroupState());
            } else {
                transitionToPrepare(getConsumerGroupState(), null);
            }
        }

        /**
         * Preparing and stable groups restart the member's session timer, while completing groups
         * keep the timer set in transitionToComplete. During either rebalance phase the member is
         * answered REBALANCE_IN_PROGRESS; otherwise it gets a plain heartbeat response.
         */
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            String memberId = hbContext.getRequest().memberId();
            if (getConsumerGroupState() == ConsumerGroupState.PREPARING_REBALANCE ||
                    getConsumerGroupState() == ConsumerGroupState.STABLE) {
                handleHeartbeat(memberId, m_members.get(memberId).sessionTimeoutMs());
            }
            if (getConsumerGroupState() == ConsumerGroupState.PREPARING_REBALANCE ||
                    getConsumerGroupState() == ConsumerGroupState.COMPLETING_REBALANCE) {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Group %s heartbeat from member %s, reply REBALANCE_IN_PROGRESS", m_id, memberId));
                }
                hbContext.respond(Errors.REBALANCE_IN_PROGRESS);
            } else {
                hbContext.respond(new HeartbeatResponse());
            }
        }

        /**
         * Replaces any pending session timer for the member with one that calls leaveGroup after
         * timeoutMs. A 10,000 ms timeout with heartbeats every 3,000 ms keeps pushing the deadline
         * out.
         */
        protected void handleHeartbeat(String memberId, long timeoutMs) {
            cancelHeartbeat(memberId);
            m_hbFutures.put(
                    memberId,
                    m_timeoutEs.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (s_logger.isDebugEnabled()) {
                                s_logger.debug(String.format("Group %s heartbeat timeout from member %s", m_id,
                                        memberId));
                            }
                            leaveGroup(memberId);
                        }
                    }, timeoutMs, TimeUnit.MILLISECONDS));
        }

        /**
         * Handles a join while completing or stable. After the common protocols are narrowed, a
         * known member with identical protocols gets the current join response at once, unless it
         * leads a stable group. Otherwise any known entry is removed and the request becomes a new
         * member: a static member taking over another member's instance id replaces it without a
         * rebalance, and any other joiner starts a rebalance with its request held.
         */
        protected void handleJoinAfterRebalanceComplete(RequestContext<JoinGroupRequestData> context) {
            if (!setCommonProtocols(context)) {
                return;
            }
            JoinGroupRequestData request = context.getRequest();
            Member currentMember = null;
            boolean isNewMember = isEmpty(request.memberId());
            if (!isNewMember) {
                currentMember = m_members.get(request.memberId());
                if (s_logger.isDebugEnabled()) {
                    if (currentMember != null) {
                        s_logger.debug(String.format("Group %s existing member %s joining after rebalance", m_id, currentMember.memberId()));
                    } else {
                        s_logger.debug(String.format("Group %s unknown member %s joining after rebalance", m_id, request.memberId()));
                    }
                }
            } else if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Group %s new member joining after rebalance", m_id));
            }
            if (currentMember != null) {
                if (!getConsumerGroupState().equals(ConsumerGroupState.STABLE) || !getLeader().equals(currentMember.memberId())) {
                    if (currentMember.protocolsMatch(request.protocols())) {
                        context.respond(buildResponseToJoinRequest(currentMember, getLeader()));
                        return;
                    }
                }
                // if we fall out here, then the protocols don't match, or this is the leader of a stable group
                removeMember(request.memberId());
            }
            Member newMember = Member.create(context);
            String origLeader = getLeader();
            // Applies only when the request's member id was not already in the group, such as a
            // static consumer joining again with an empty id.
            if (currentMember == null && possiblyReplaceStaticMember(newMember)) {
                newMember.setMetadata(m_protocol);
                // A stable group persists the swap at once using the members' current assignments,
                // which now include the assignment moved to the new member.
                if (getConsumerGroupState() == ConsumerGroupState.STABLE) {
                    storeGroup(r -> {
                        if (r.getStatus() != ClientResponse.SUCCESS) {
                            s_logger.warn("Failed to store group \"" + m_id + "\" with new static member: " + newMember);
                        }
                    }, m_members.values().stream().collect(Collectors.toMap(Member::memberId, Member::getAssignments)));
                }
                // In a stable group the response names the leader from before the swap, even if
                // the new member's id now sorts first.
                newMember.respondToJoinRequest(buildResponseToJoinRequest(newMember, getConsumerGroupState() == ConsumerGroupState.STABLE ? origLeader : getLeader()));
            } else {
                transitionToPrepare(getConsumerGroupState(), newMember);
                // The join response is sent later, from transitionToComplete.
                context.processingPaused();
            }
        }

        /**
         * A commit needs an unfenced, known member at the current generation. It also counts as a
         * heartbeat, restarting the session timer before the offsets are written.
         */
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            OffsetCommitRequest request = context.getRequest();
            String memberId = request.memberId();
            if (isStaticMemberFenced(memberId, request.groupInstanceId())) {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Group %s cannot commit offsets for fenced member %s (instanceId %s)", m_id,
                            memberId, request.groupInstanceId()));
                }
                context.respond(Errors.FENCED_INSTANCE_ID);
                return;
            }
            Member member;
            if ((member = m_members.get(memberId)) == null) {
                context.respond(Errors.UNKNOWN_MEMBER_ID);
            } else if (request.generationId() != m_generationId) {
                context.respond(Errors.ILLEGAL_GENERATION);
            } else {
                handleHeartbeat(memberId, member.sessionTimeoutMs());
                doCommitOffsets(context);
            }
        }

        @Override
        public String toString() {
            return getConsumerGroupState().name();
        }
    }

    /**
     * A group with no members; a join creates the first member and starts a rebalance.
     */
    private class EmptyState extends GroupState {
        EmptyState() {
            super();
        }

        @Override
        protected ConsumerGroupState getConsumerGroupState() {
            return ConsumerGroupState.EMPTY;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            // With m_waitingMembers empty, the join phase started here ends on the rebalance timer
            // rather than on a later join.
            assert m_members.isEmpty();
            Member member = Member.create(joinRequest);
            transitionToPrepare(ConsumerGroupState.EMPTY, member);
        }

        @Override
        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveRequest) {
            // Validation requires a known member, and an empty group has none, so the entry points
            // do not reach these handlers.
            assert false;
        }

        @Override
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            assert false;
        }

        /**
         * An empty group accepts only standalone commits, with generation -1 and an empty member
         * id. For a standalone group, the first such commit stores the group and commits queue
         * until that store answers. Success sends every queued commit and stops queueing; failure
         * fails them all and re-arms the store for the next commit.
         */
        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            OffsetCommitRequest request = context.getRequest();
            // Generation 3, member id "m1" or a null member id each get UNKNOWN_MEMBER_ID.
            if (request.generationId() != -1 || request.memberId() == null || !request.memberId().isEmpty()) {
                context.respond(Errors.UNKNOWN_MEMBER_ID);
                return;
            } else if (m_deferredCommits == null) {
                doCommitOffsets(context);
            } else {
                m_deferredCommits.add(context);
            }
            if (m_storeOnCommit) {
                m_storeOnCommit = false;
                storeGroup(r -> {
                    // Takes the group lock before touching the queue and the flag, which
                    // commitOffsets also uses under that lock.
                    synchronized (Group.this) {
                        if (r.getStatus() == ClientResponse.SUCCESS) {
                            m_deferredCommits.forEach(Group.this::doCommitOffsets);
                            m_deferredCommits = null;
                        } else {
                            m_storeOnCommit = true;
                            Errors error = TopicUtils.translateClientError(r, true);
                            for (RequestContext<OffsetCommitRequest> c = m_deferredCommits.poll(); c != null; c = m_deferredCommits.poll()) {
                                c.respond(error);
                            }
                        }
                    }
                }, ImmutableMap.of());
            }
        }
    }

    /**
     * Join phase: each join narrows the common protocols, takes the member out of the waiting set
     * and adds it or swaps it in. The phase ends here only when this join empties a waiting set
     * that was non-empty; otherwise the rebalance timer ends it.
     */
    private class RebalancePrepState extends GroupState {
        RebalancePrepState() {
            super();
        }

        @Override
        protected ConsumerGroupState getConsumerGroupState() {
            return ConsumerGroupState.PREPARING_REBALANCE;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            if (!setCommonProtocols(joinRequest)) {
                return;
            }
            Member member = Member.create(joinRequest);
            // With waiting {a, b}, a's join leaves {b} and b's join leaves {} and completes. A
            // group that started empty had nothing waiting and relies on the timer.
            boolean wasWaiting = !m_waitingMembers.isEmpty();
            m_waitingMembers.remove(member.memberId());
            if (!possiblyReplaceStaticMember(member)) {
                addMember(member);
            }
            if (wasWaiting && m_waitingMembers.isEmpty()) {
                transitionToComplete();
            }
        }
    }

    /**
     * Join done, waiting for the leader's sync. Offset commits are refused with
     * REBALANCE_IN_PROGRESS.
     */
    private class RebalanceCompleteState extends GroupState {
        RebalanceCompleteState() {
            super();
        }

        @Override
        protected ConsumerGroupState getConsumerGroupState() {
            return ConsumerGroupState.COMPLETING_REBALANCE;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            handleJoinAfterRebalanceComplete(joinRequest);
        }

        /**
         * Every sync is parked on its member; a member that already holds an assignment from an
         * earlier generation is answered with it at once by setOutstandingSync. The leader's sync
         * resumes every parked request and stores the group with the new assignments, while other
         * syncs pause until then.
         */
        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> context) {
            SyncGroupRequestData request = context.getRequest();
            Member member = m_members.get(request.memberId());
            member.setOutstandingSync(context);
            if (request.memberId().equals(getLeader())) {
                m_members.values().forEach(Member::resumeRequestTimer);
                Map<String, byte[]> assignments = getAssignments(request.assignments());
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Received sync request for %s from %s with assignments: %s", m_id, request.memberId(), assignments));
                }
                // Captured so a store callback that arrives after another rebalance, or after the
                // group has left completing, does nothing.
                final int currentGenerationId = m_generationId;
                storeGroup(r -> {
                    synchronized (Group.this) {
                        if (m_state.getConsumerGroupState() != ConsumerGroupState.COMPLETING_REBALANCE
                                || currentGenerationId != m_generationId) {
                            return;
                        }
                        // The store succeeded: each member receives its assignment through its
                        // pending sync and a fresh session timer, then the group becomes stable.
                        if (r.getStatus() == ClientResponse.SUCCESS) {
                            for (Member m : m_members.values()) {
                                byte[] assignment = assignments.get(m.memberId());
                                m.notifyOfAssignment(assignment);
                                handleHeartbeat(m.memberId(), m.sessionTimeoutMs());
                            }
                            transitionToStable();
                        } else {
                            // The store failed: every pending sync gets the translated error and
                            // the group goes back to preparation.
                            m_members.values().forEach(m -> {
                                m.respondtoSyncRequest(TopicUtils.translateClientError(r, true));
                            });
                            transitionToPrepare(getConsumerGroupState(), null);
                        }
                    }
                }, assignments);
            } else {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Received sync request for %s from %s, waiting for leader", m_id, request.memberId()));
                }
                // The response comes from notifyOfAssignment once the leader's assignments are
                // stored.
                context.processingPaused();
            }
        }

        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            context.respond(Errors.REBALANCE_IN_PROGRESS);
        }

        /**
         * Maps the leader's assignments by member id and gives each member the leader left out an
         * empty assignment, so storeGroup and serialize see one entry per member. Collectors.toMap
         * throws IllegalStateException if the leader lists a member id twice.
         */
        private Map<String, byte[]> getAssignments(List<SyncGroupRequestData.SyncGroupRequestAssignment> requestAssignments) {
            Map<String, byte[]> assignments = requestAssignments.stream().collect(
                    Collectors.toMap(
                            SyncGroupRequestData.SyncGroupRequestAssignment::memberId,
                            SyncGroupRequestData.SyncGroupRequestAssignment::assignment));
            m_members.keySet().stream().filter(e -> !assignments.containsKey(e)).forEach(e -> {
                assignments.put(e, new byte[] {});
            });
            return assignments;
        }

    }

    /**
     * Settled generation: joins go through handleJoinAfterRebalanceComplete, and heartbeats and
     * commits use the base handling.
     */
    private class StableState extends GroupState {
        StableState() {
            super();
        }

        @Override
        protected ConsumerGroupState getConsumerGroupState() {
            return ConsumerGroupState.STABLE;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            handleJoinAfterRebalanceComplete(joinRequest);
        }

        /**
         * A stable member's sync is answered at once with its stored assignment and counts as a
         * heartbeat.
         */
        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> context) {
            SyncGroupRequestData request = context.getRequest();
            Member member = m_members.get(request.memberId());
            member.setOutstandingSync(context);
            assert member.m_assignment != null;
            handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
        }
    }

    /**
     * Terminal state set by markDead: every request is answered NOT_COORDINATOR.
     */
    private class DeadState extends GroupState {
        DeadState() {
            super();
        }

        @Override
        protected ConsumerGroupState getConsumerGroupState() {
            return ConsumerGroupState.DEAD;
        }

        @Override
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            hbContext.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            joinRequest.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> syncRequest) {
            syncRequest.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveContext) {
            leaveContext.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            context.respond(Errors.NOT_COORDINATOR);
        }
    }

    /**
     * Member record that doubles as the join-response entry, so the leader's response can list
     * Member objects directly. It holds at most one pending join and one pending sync context,
     * each answered once and then cleared, plus the offered protocols, timeouts and latest
     * assignment.
     */
    static class Member extends JoinGroupResponseData.JoinGroupResponseMember {
        private RequestContext<SyncGroupRequestData> m_outstandingSync;
        private RequestContext<JoinGroupRequestData> m_outstandingJoin;
        private JoinGroupRequestData.JoinGroupRequestProtocolCollection m_protocols;
        private String m_clientId;
        private String m_clientHost;
        private byte[] m_assignment;
        private int m_sessionTimeoutMs;
        private int m_rebalanceTimeoutMs;

        /**
         * Reads the fields in the order Member.serialize writes them, then the assignment that
         * Group.serialize appends after each member.
         */
        static Member deserialize(ByteBuf buffer, String protocol) throws IOException {
            String memberId = SerializationHelper.getString(buffer);
            String clientId = SerializationHelper.getString(buffer);
            String clientHost = SerializationHelper.getString(buffer);
            int sessionTimeout = buffer.readInt();
            int rebalanceTimeout = buffer.readInt();
            String groupInstanceId = SerializationHelper.getString(buffer);
            byte[] metadata = SerializationHelper.getVarbinary(buffer);
            byte[] assignment = SerializationHelper.getVarbinary(buffer);
            // The original join offer is not stored, so setCommonProtocolName rebuilds a
            // one-protocol offer from the stored metadata.
            return create(memberId, clientId, clientHost, sessionTimeout, rebalanceTimeout, groupInstanceId, metadata, assignment).setCommonProtocolName(protocol);
        }

        /**
         * Builds a member from a join request. An empty member id gets a random UUID, so every
         * member has an id before it is added. The client host is the host part of the requester
         * address, without the port.
         */
        static Member create(RequestContext<JoinGroupRequestData> context) {
            Member member = new Member();
            JoinGroupRequestData request = context.getRequest();
            String memberId = request.memberId();
            String clientId = context.getRequestHeader().clientId();
            String clientHost = HostAndPort.fromString(context.getRequesterInfo()).getHost();
            member.setClientId(clientId)
                .setClientHost(clientHost)
                .setSessionTimeoutMs(request.sessionTimeoutMs())
                .setRebalanceTimeoutMs(request.rebalanceTimeoutMs())
                .setOutstandingJoin(context)
                .setMemberId(isEmpty(memberId) ? UUID.randomUUID().toString() : memberId)
                .setGroupInstanceId(request.groupInstanceId());
            return member;
        }

        static Member create(String memberId, String clientId, String clientHost, int sessionTimeout, int rebalanceTimeout,
                String groupInstanceId, byte[] metadata, byte[] assignment) {
            Member member = new Member();
            member.setClientId(clientId)
                  .setClientHost(clientHost)
                  .setSessionTimeoutMs(sessionTimeout)
                  .setRebalanceTimeoutMs(rebalanceTimeout)
                  .setAssignment(assignment)
                  .setGroupInstanceId(groupInstanceId)
                  .setMetadata(metadata)
                  .setMemberId(memberId);
            return member;
        }

        /**
         * Only valid on a member that has no protocol list yet. It gives the member a single
         * protocol named commonProtocol, carrying the metadata read from storage.
         */
        Member setCommonProtocolName(String commonProtocol) {
            Preconditions.checkState(m_protocols == null);
            m_protocols = new JoinGroupRequestData.JoinGroupRequestProtocolCollection(1);
            m_protocols.add(new JoinGroupRequestData.JoinGroupRequestProtocol().setName(commonProtocol).setMetadata(metadata()));
            return this;
        }

        String clientId() {
            return m_clientId;
        }

        Member setClientId(String clientId) {
            m_clientId = clientId;
            return this;
        }

        String clientHost() {
            return m_clientHost;
        }

        Member setClientHost(String clientHost) {
            m_clientHost = clientHost;
            return this;
        }

        /**
         * Copies the metadata the member offered for the named protocol into the response field.
         * The member must have offered that name, since find returns null otherwise.
         */
        Member setMetadata(String name) {
            setMetadata(m_protocols.find(name).metadata());
            return this;
        }

        int sessionTimeoutMs() {
            return m_sessionTimeoutMs;
        }

        int rebalanceTimeoutMs() {
            return m_rebalanceTimeoutMs;
        }

        Member setSessionTimeoutMs(int sessionTimeoutMs) {
            m_sessionTimeoutMs = sessionTimeoutMs;
            return this;
        }

        Member setRebalanceTimeoutMs(int rebalanceTimeoutMs) {
            m_rebalanceTimeoutMs = rebalanceTimeoutMs;
            return this;
        }

        /**
         * Also adopts the request's protocol list as the member's offer.
         */
        Member setOutstandingJoin(RequestContext<JoinGroupRequestData> outstandingJoin) {
            m_outstandingJoin = outstandingJoin;
            m_protocols = outstandingJoin.getRequest().protocols();
            return this;
        }

        /**
         * Records the pending sync and answers it at once when an assignment is already held;
         * otherwise it stays pending until notifyOfAssignment or an error.
         */
        Member setOutstandingSync(RequestContext<SyncGroupRequestData> outstandingSync) {
            m_outstandingSync = outstandingSync;
            respondtoSyncRequest(Errors.NONE);
            return this;
        }

        byte[] getAssignments() {
            return m_assignment;
        }

        JoinGroupRequestData.JoinGroupRequestProtocolCollection getProtocols() {
            return m_protocols;
        }

        boolean hasGroupInstanceId() {
            return isNotEmpty(groupInstanceId());
        }

        /**
         * Any pending join or sync is told the group moved away.
         */
        void groupMarkedDead() {
            respondToJoinRequest(Errors.NOT_COORDINATOR);
            respondtoSyncRequest(Errors.NOT_COORDINATOR);
        }

        /**
         * Both join-response overloads answer at most once, because the context is cleared after
         * responding and later calls find nothing pending.
         */
        void respondToJoinRequest(Errors error) {
            if (m_outstandingJoin != null) {
                if (s_logger.isDebugEnabled() && Errors.FENCED_INSTANCE_ID == error) {
                    s_logger.debug(String.format("Member %s responds fenced to outstanding join (instanceId %s)",
                            memberId(), groupInstanceId()));
                }
                m_outstandingJoin.respond(error);
                m_outstandingJoin = null;
            }
        }

        void respondToJoinRequest(JoinGroupResponse response) {
            if (m_outstandingJoin != null) {
                m_outstandingJoin.respond(response);
                m_outstandingJoin = null;
            }
        }

        /**
         * An error goes to a pending sync whenever one exists. NONE is delivered only when an
         * assignment exists, since the success response carries it.
         */
        void respondtoSyncRequest(Errors error) {
            if (m_assignment != null || error != Errors.NONE) {
                respondWithAssignmentInternal(error);
            }
        }

        /**
         * Stores the assignment, then delivers it to any pending sync.
         */
        void notifyOfAssignment(byte[] assignment) {
            setAssignment(assignment);
            respondWithAssignmentInternal(Errors.NONE);
        }

        /**
         * The assignment is copied first so the replacing member keeps it; then this member's
         * pending join and sync are fenced.
         */
        void fenceAndReassign(Member newMember) {
            newMember.setAssignment(m_assignment);
            respondToJoinRequest(Errors.FENCED_INSTANCE_ID);
            respondtoSyncRequest(Errors.FENCED_INSTANCE_ID);
        }

        private Member setAssignment(byte[] assignment) {
            m_assignment = assignment;
            return this;
        }

        /**
         * Sends the assignment or the error to the pending sync, if any, then clears it.
         */
        private void respondWithAssignmentInternal(Errors error) {
            if (m_outstandingSync != null) {
                if (error == Errors.NONE) {
                    SyncGroupResponse response = new SyncGroupResponse();
                    response.setAssignment(m_assignment);
                    m_outstandingSync.respond(response);
                } else {
                    if (Errors.FENCED_INSTANCE_ID == error) {
                        s_logger.debug(String.format("Member %s responds fenced to outstanding sync (instanceId %s)",
                                memberId(), groupInstanceId()));
                    }
                    m_outstandingSync.respond(error);
                }
                m_outstandingSync = null;
            }
        }

        boolean protocolsMatch(JoinGroupRequestData.JoinGroupRequestProtocolCollection protocols) {
            return m_protocols.equals(protocols);
        }

        /**
         * Size of this member's serialize output; Group.serializedSize counts the assignment
         * separately.
         */
        int serializedSize() {
            return SerializationHelper.calculateSerializedSize(memberId())
                    + SerializationHelper.calculateSerializedSize(clientId())
                    + SerializationHelper.calculateSerializedSize(clientHost())
                    + Integer.BYTES
                    + Integer.BYTES
                    + SerializationHelper.calculateSerializedSize(groupInstanceId())
                    + SerializationHelper.calculateSerializedSize(metadata());
        }

        /**
         * The field order must match Member.deserialize.
         */
        void serialize(ByteBuffer buffer) {
            SerializationHelper.writeString(memberId(), buffer);
            SerializationHelper.writeString(clientId(), buffer);
            SerializationHelper.writeString(clientHost(), buffer);
            buffer.putInt(m_sessionTimeoutMs);
            buffer.putInt(m_rebalanceTimeoutMs);
            SerializationHelper.writeString(groupInstanceId(), buffer);
            SerializationHelper.writeVarbinary(metadata(), buffer);
        }

        @Override
        public String toString() {
            return super.toString() + " [clientId=" + clientId()
                + ", clientHost=" + clientHost()
                + ", hasOutstandingSync=" + (m_outstandingSync != null)
                + ", hasOutstandingJoin=" + (m_outstandingJoin != null)
                + ", protocols=" + m_protocols
                + ", hasAssignment=" + (m_assignment != null)
                + ", sessionTimeoutMs=" + m_sessionTimeoutMs
                + ", rebalanceTimeoutMs=" + m_rebalanceTimeoutMs
                + "]";
        }

        /**
         * Resumes processing of the pending join and sync contexts. The leader's sync calls it on
         * every member, ending the pause set by processingPaused.
         */
        void resumeRequestTimer() {
            resumeRequestTimer(m_outstandingJoin);
            resumeRequestTimer(m_outstandingSync);
        }

        private void resumeRequestTimer(RequestContext<?> context) {
            if (context != null) {
                context.processingResumed();
            }
        }
    }

    /**
     * Preparation deadline, scheduled when the timer is constructed. When it fires without having
     * been cancelled, it runs rebalancePrepTimeoutTask under the group lock.
     */
    private class RebalanceTimer implements Runnable {

        final ScheduledFuture<?> m_future;

        RebalanceTimer(long timeoutNs) {
            if (s_logger.isDebugEnabled()) {
                long timeoutMs = TimeUnit.NANOSECONDS.toMillis(timeoutNs);
                s_logger.debug(String.format("Group %s scheduling %s for %d ms", m_id, this.getClass().getSimpleName(), timeoutMs));
            }
            m_future = m_timeoutEs.schedule(this, timeoutNs, TimeUnit.NANOSECONDS);
        }

        @Override
        public void run() {
            // run checks cancellation under the group lock, and cancel is only called while the
            // group lock is held, so a timer cancelled before it runs does nothing.
            synchronized (Group.this) {
                if (!m_future.isCancelled()) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug(String.format("Group %s elapsed %s", m_id, this.getClass().getSimpleName()));
                    }
                    rebalancePrepTimeoutTask();
                }
            }
        }

        /**
         * Plain timers ignore joins, so the deadline stays where it was set.
         */
        RebalanceTimer memberAdded() {
            return this;
        }

        /**
         * cancel(false) does not interrupt a run in progress, and it returns false if the task
         * already ran or was cancelled.
         */
        synchronized boolean cancel() {
            return m_future.cancel(false);
        }
    }

    /**
     * Timer for the first rebalance. It waits a short delay that is restarted on each join.
     */
    private class InitialRebalanceTimer extends RebalanceTimer {

        /**
         * Delay restarted on each join.
         */
        private final long m_rebalanceDelayNs;
        /**
         * System.nanoTime deadline that no restart may pass.
         */
        private final long m_absoluteTimeoutNs;

        InitialRebalanceTimer(long timeoutNs, long rebalanceDelayNs, long absoluteTimeoutNs) {
            super(timeoutNs);
            m_rebalanceDelayNs = rebalanceDelayNs;
            m_absoluteTimeoutNs = absoluteTimeoutNs;
        }

        // Each added member restarts the delay, but never past the absolute deadline
        @Override
        InitialRebalanceTimer memberAdded() {
            // A failed cancel means the timer already fired or was cancelled; returning null
            // leaves addMember with no rebalance timer.
            if (!cancel()) {
                return null;
            }
            // A 3 s delay with 1.5 s left before the deadline schedules 1.5 s. Past the deadline
            // the value clamps to 0, and the timer fires at once.
            long timeoutNs = Math.max(Math.min(m_absoluteTimeoutNs - System.nanoTime(), m_rebalanceDelayNs), 0L);
            return new InitialRebalanceTimer(timeoutNs, m_rebalanceDelayNs, m_absoluteTimeoutNs);
        }

    }

}
