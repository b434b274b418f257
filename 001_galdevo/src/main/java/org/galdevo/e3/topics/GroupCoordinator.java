/*
 * Routes consumer-group protocol requests to per-partition coordinators, each holding the groups
 * whose ids hash to a partition this host currently leads. Leadership events from the client
 * interface add or remove coordinators in a shared concurrent map. Each coordinator loads its
 * groups in batches through @FetchTopicsGroups and turns requests away while loading or after
 * demotion. During partition rebalancing, a listener moves group rows from source to destination
 * coordinators through paired contexts. A periodic system task per partition deletes expired
 * groups and offsets; loads begin only once start has supplied a configuration.
 */
package org.galdevo.e3.topics;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.DeleteGroupsRequestData;
import org.apache.kafka.common.message.DeleteGroupsResponseData;
import org.apache.kafka.common.message.DescribeGroupsRequestData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.InternalConnectionHandler;
import org.galdevo.OperationMode;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.VoltTableRow;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.e3.topics.message.DeleteGroupsResponse;
import org.galdevo.e3.topics.message.DescribeGroupsResponse;
import org.galdevo.e3.topics.message.HeartbeatResponse;
import org.galdevo.e3.topics.message.JoinGroupResponse;
import org.galdevo.e3.topics.message.LeaveGroupResponse;
import org.galdevo.e3.topics.message.ListGroupsResponse;
import org.galdevo.e3.topics.message.OffsetCommitResponse;
import org.galdevo.e3.topics.message.OffsetFetchResponse;
import org.galdevo.e3.topics.message.OpaqueGroupResponse;
import org.galdevo.e3.topics.message.SyncGroupResponse;
import org.galdevo.e3.topics.message.TranslucentGroupRequests;
import org.galdevo.elastic.BalancePartitionsListener;
import org.galdevo.elastic.ElasticService;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.BalancePartitionsRequest;
import org.galdevo.sysprocs.saverestore.SystemTable;
import org.galdevo.task.ActionResult;
import org.galdevo.task.ActionScheduler;
import org.galdevo.task.ScheduledAction;
import org.galdevo.task.TaskHelper;
import org.galdevo.task.TaskManager;
import org.galdevo.task.TaskScope;
import org.galdevo.types.TimestampType;
import org.galdevo.utils.VoltTableUtil;

/**
 * Partitions can arrive through startListeners callbacks before or after start runs. Whichever
 * comes second begins the load: addPartition starts a load only when m_configuration is already
 * set, and start calls startLoad on every coordinator present. startLoad returns at once unless
 * the coordinator is still in NEEDS_LOAD, so calling it from both paths issues a single load.
 */
public class GroupCoordinator implements org.galdevo.e3.topics.Component {

    static final VoltLogger s_logger = new VoltLogger("TOPIC_GROUPS");
    /**
     * One scheduler thread is shared by every group on this host: it is handed to
     * Group.deserialize, createGroup and GroupBuilder.build for group timers. It also runs
     * deferred group removals outside the load callback's lock. Uncaught errors from its tasks are
     * logged rather than ending the thread.
     */
    static final ScheduledExecutorService s_timeoutEs = new CoreUtils.ErrorHandlingScheduledThreadPool(1, r -> new Thread(r, "GroupCoordinator Timeout Thread"))
                .setConsumer(t -> s_logger.error("Unexpected error from executor service thread pool", t));

    /**
     * Volatile because start writes it while request threads and the pruner read it, both directly
     * and through the getConfiguration supplier given to each partition coordinator. It stays null
     * until start runs.
     */
    private volatile TopicsConfiguration m_configuration;
    /**
     * Keyed by partition id and holding only partitions this host leads. It is concurrent because
     * leadership callbacks add and remove entries while request threads and the rebalance listener
     * read it.
     */
    private final Map<Integer, GroupPartitionCoordinator> m_partitions = new ConcurrentHashMap<>();
    private final TopicPartitionInfo m_topicPartitionInfo;
    private int m_hostId;
    private SimpleClientResponseAdapter m_migratePartitionAdapter = null;
    private ClientInterface m_clientInterface = null;
    /**
     * Cleared after the first start, so a later start with a new configuration does not register a
     * second rebalance listener or a second pruning task.
     */
    private boolean m_performDelayedInit = true;

    public GroupCoordinator(TopicPartitionInfo topicPartitionInfo) {
        m_topicPartitionInfo = topicPartitionInfo;
    }

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {

        // Each registration pairs an API key with a request constructor, the handler below, and a
        // factory that builds an error response when the request cannot be handled.
        registry.register(
                ApiVersions.of(ApiKeys.JOIN_GROUP),
                JoinGroupRequestData::new,
                this::handleJoinGroupRequest,
                (e, m) -> new JoinGroupResponse(e));

        registry.register(
                ApiVersions.of(ApiKeys.SYNC_GROUP),
                SyncGroupRequestData::new,
                this::handleSyncGroupRequest,
                (e, m) -> new SyncGroupResponse(e));

        registry.register(
                ApiVersions.of(ApiKeys.LEAVE_GROUP),
                LeaveGroupRequestData::new,
                this::handleLeaveGroupRequest,
                (e, m) -> new LeaveGroupResponse(e));

        registry.register(
                ApiVersions.of(ApiKeys.HEARTBEAT),
                HeartbeatRequestData::new,
                this::handleHeartbeatRequest,
                (e, m) -> new HeartbeatResponse(e));

        registry.register(
                ApiVersions.of(ApiKeys.OFFSET_FETCH),
                TranslucentGroupRequests.OffsetFetchRequest::new,
                this::handleOffsetFetchRequest,
                (e, m) -> new OffsetFetchResponse(e));

        // Offset commit error responses repeat every topic and partition of the request with one
        // shared error code. For example, a request for topic t with partitions 0 and 1 that fails
        // with NOT_COORDINATOR yields topic t with two partition entries, each carrying that code.
        registry.register(
                ApiVersions.of(ApiKeys.OFFSET_COMMIT),
                TranslucentGroupRequests.OffsetCommitRequest::new,
                this::handleOffsetCommitRequest,
                new ErrorResponseFactory<TranslucentGroupRequests.OffsetCommitRequest, OffsetCommitResponse>() {
                    @Override
                    public OffsetCommitResponse apply(Errors error, String message) {
                        return null;
                    }

                    @Override
                    public OffsetCommitResponse apply(TranslucentGroupRequests.OffsetCommitRequest request, Errors error) {

                        final short errorCode = error.code();
                        final OffsetCommitResponse response = new OffsetCommitResponse();

                        final List<OffsetCommitResponseData.OffsetCommitResponseTopic> topicResponses = response.topics();
                        for (OffsetCommitRequestData.OffsetCommitRequestTopic topicRequest : request.topics()) {
                            OffsetCommitResponseData.OffsetCommitResponseTopic topicResponse = new OffsetCommitResponseData.OffsetCommitResponseTopic()
                                    .setName(topicRequest.name());
                            topicResponses.add(topicResponse);

                            List<OffsetCommitResponseData.OffsetCommitResponsePartition> partitionResponses = topicResponse.partitions();
                            for (OffsetCommitRequestData.OffsetCommitRequestPartition partitionRequest : topicRequest.partitions()) {
                                partitionResponses.add(new OffsetCommitResponseData.OffsetCommitResponsePartition()
                                        .setPartitionIndex(partitionRequest.partitionIndex())
                                        .setErrorCode(errorCode));
                            }
                        }

                        return response;
                    }
                });

        registry.register(
                ApiVersions.of(ApiKeys.LIST_GROUPS),
                ListGroupsRequestData::new,
                this::handleListGroupsRequest,
                (e, m) -> new ListGroupsResponse(e));

        // A describe failure returns one DescribedGroup per requested id, each with the same error
        // code and no other fields set.
        registry.register(
                ApiVersions.of(ApiKeys.DESCRIBE_GROUPS),
                DescribeGroupsRequestData::new,
                this::handleDescribeGroupsRequest,
                new ErrorResponseFactory<DescribeGroupsRequestData, DescribeGroupsResponse>() {
                    @Override
                    public DescribeGroupsResponse apply(Errors error, String message) {
                        return null;
                    }

                    @Override
                    public DescribeGroupsResponse apply(DescribeGroupsRequestData request, Errors error) {

                        short errorCode = error.code();
                        DescribeGroupsResponse response = new DescribeGroupsResponse();
                        for (String groupId : request.groups()) {
                            DescribeGroupsResponseData.DescribedGroup describedGroup = new DescribeGroupsResponseData.DescribedGroup();
                            describedGroup.setGroupId(groupId);
                            describedGroup.setErrorCode(errorCode);
                            response.groups().add(describedGroup);
                        }
                        return response;
                    }
                });

        // A delete failure returns one result per requested group name, all carrying the same
        // error code.
        registry.register(
                ApiVersions.of(ApiKeys.DELETE_GROUPS),
                DeleteGroupsRequestData::new,
                this::handleDeleteGroupsRequest,
                new ErrorResponseFactory<DeleteGroupsRequestData, DeleteGroupsResponse>() {
                    @Override
                    public DeleteGroupsResponse apply(Errors error, String message) {
                        return null;
                    }

                    @Override
                    public DeleteGroupsResponse apply(DeleteGroupsRequestData request, Errors error) {

                        short errorCode = error.code();
                        DeleteGroupsResponse response = new DeleteGroupsResponse();
                        for (String groupId : request.groupsNames()) {
                            DeleteGroupsResponseData.DeletableGroupResult deletedGroup = new DeleteGroupsResponseData.DeletableGroupResult();
                            deletedGroup.setGroupId(groupId);
                            deletedGroup.setErrorCode(errorCode);
                            response.results().add(deletedGroup);
                        }
                        return response;
                    }
                });
    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {

        m_configuration = configuration;

        if (m_performDelayedInit) {

            // Subscribe to partition rebalancing
            final GaldeVoInterface galdeVo = GaldeVo.instance();
            registerBalancePartitionsListener(galdeVo);

            // Add system tasks
            addSystemTask(galdeVo);

            m_performDelayedInit = false;
        }

        // Begins loading for partitions whose leadership arrived before any configuration existed.
        // Coordinators that are already loading, loaded or demoted ignore the call.
        m_partitions.values().forEach(GroupPartitionCoordinator::startLoad);

        return CompletableFuture.completedFuture(null);
    }

    /**
     * The anonymous listener holds at most one source context and one destination context for the
     * current rebalance. hashinatorUpdated creates them, the tuple callbacks fill them, and
     * release or undo finishes them and clears both fields. When the node has no elastic service,
     * no listener is registered.
     */
    private void registerBalancePartitionsListener(final GaldeVoInterface galdeVo) {

        final ElasticService es = galdeVo.getElasticService();
        if (es == null) {
            return;
        }

        es.addBalancePartitionsListener(new BalancePartitionsListener() {

            GroupPartitionCoordinator.SourceBalancePartitionsContext m_source;
            GroupPartitionCoordinator.DestinationBalancePartitionsContext m_destination;

            @Override
            public void undo() {

                // Undo leaves migrated groups in place on the source. On the destination it clears
                // the recorded range, so isLoading stops reporting those hash tokens as in
                // progress.
                if (m_source != null) {
                    m_source.undo();
                    m_source = null;
                }

                if (m_destination != null) {
                    m_destination.undo();
                    m_destination = null;
                }
            }

            @Override
            public void release() {

                // Release commits the move: the source context removes its collected group ids,
                // and the destination context installs the groups it built.
                if (m_source != null) {
                    m_source.release();
                    m_source = null;
                }

                if (m_destination != null) {
                    m_destination.release();
                    m_destination = null;
                }
            }

            @Override
            public void onTuplesRemoved(VoltTable tuples) {
                m_source.remove(tuples);
            }

            @Override
            public void onTuplesAdded(VoltTable tuples) {
                m_destination.add(tuples);
            }

            @Override
            public boolean isInterested(int tableId, boolean isSource) {

                // Interest is reported only when a context exists for the requested side and that
                // context accepts the table id. The destination context also records which table
                // the following rows belong to.
                if (isSource) {
                    return m_source != null && m_source.isInterested(tableId);
                } else {
                    return m_destination != null && m_destination.isInterested(tableId);
                }
            }

            @Override
            public void hashinatorUpdated(BalancePartitionsRequest.PartitionPair range) {

                // Only partitions this host leads receive a context, so a host may act as source,
                // destination, both or neither. Creating the destination context records the
                // moving hash range. From then on, requests for group ids whose tokens fall in
                // that range get COORDINATOR_LOAD_IN_PROGRESS until release or undo.
                final Map<Integer, GroupPartitionCoordinator> partitions = m_partitions;

                GroupPartitionCoordinator gpc = partitions.get(range.srcPartition);
                if (gpc != null) {
                    m_source = gpc.createSourceContext();
                }

                gpc = partitions.get(range.destPartition);
                if (gpc != null) {
                    m_destination = gpc.createDestinationContext(range);
                }
            }
        });
    }

    /**
     * The task is scoped to partitions. The factory builds one GroupOffsetPruner per helper, and
     * that helper's scope id selects which partition's groups the pruner walks.
     */
    private void addSystemTask(GaldeVoInterface galdeVo) {

        final TaskManager tm = galdeVo.getTaskManager();
        if (tm != null) {

            tm.addSystemTask(
                    GroupOffsetPruner.class.getSimpleName(),
                    TaskScope.PARTITIONS,
                    helper -> new GroupOffsetPruner(helper));
        }
    }

    @Override
    public void startListeners(ClientInterface cif, int myHostId) {

        m_hostId = myHostId;
        m_clientInterface = cif;

        // Monitor partition leaders
        m_migratePartitionAdapter = new SimpleClientResponseAdapter(-9223372036854775804L, getClass().getSimpleName());
        // Binding the adapter lets the client interface deliver repair and leader-migration events
        // to the callbacks below. Each event is reduced to a call to onPartitionLeaderMigrated for
        // the partition.
        m_clientInterface.bindAdapter(m_migratePartitionAdapter, new ClientInterfaceRepairCallback() {

            @Override
            public void repairCompleted(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            @Override
            public void leaderMigrated(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            @Override
            public void leaderMigrationStarted(int partitionId, long initiatorHSId) {
                // A migration that is starting toward another host is treated as losing leadership
                // right away, because the new initiator's host id does not match this host.
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            // A failed migration leaves leadership here, so the partition is re-added. If it was
            // removed when the migration started, a new coordinator is created and reloads its
            // groups from the database.
            @Override
            public void leaderMigrationFailed(int partitionId, long initiatorHSId) {
                // Skip the multi-partition initiator
                if (partitionId == MpInitiator.MP_INIT_PID)
                    return;

                onPartitionLeaderMigrated(true, partitionId);
            }

            private void handlePartitionLeader(int partitionId, long initiatorHSId) {
                // Skip the multi-partition initiator
                if (partitionId == MpInitiator.MP_INIT_PID)
                    return;

                onPartitionLeaderMigrated(isLocalHost(initiatorHSId), partitionId);
            }

            // The host id is taken from the initiator's HSId and compared with the id stored by
            // startListeners, so leadership is decided per host, not per site.
            private boolean isLocalHost(long hsId) {
                return CoreUtils.getHostIdFromHSId(hsId) == m_hostId;
            }
        });
    }

    /**
     * Gaining leadership creates and possibly loads a coordinator for the partition. Losing it
     * removes and demotes that coordinator.
     */
    void onPartitionLeaderMigrated(boolean isLeader, int partitionId) {

        if (isLeader) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group coordinator acquired leadership of partition " + partitionId);
            }
            addPartition(partitionId);
        }
        else {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group coordinator lost leadership of partition " + partitionId);
            }
            removePartition(partitionId);
        }
    }

    /**
     * The coordinator reads configuration through a supplier, so it always sees the latest value
     * set by start. putIfAbsent keeps an existing coordinator when leadership is reported again,
     * and the newly built one is then discarded without loading.
     */
    void addPartition(int partitionId) {

        final GroupPartitionCoordinator gpc = new GroupPartitionCoordinator(
                partitionId,
                this::getConfiguration,
                m_clientInterface);

        if (m_partitions.putIfAbsent(partitionId, gpc) == null) {
            if (m_configuration != null) {
                gpc.startLoad();
            }
        }
    }

    /**
     * Removing the entry first means new requests for the partition immediately get
     * NOT_COORDINATOR. Demotion then marks the old coordinator's groups dead and makes any load
     * callback still in flight stop.
     */
    void removePartition(int partitionId) {

        final GroupPartitionCoordinator gpc = m_partitions.remove(partitionId);
        if (gpc != null) {
            gpc.notifyOfDemotion();
        }
    }

    @Override
    public void shutdown() {

    }

    TopicsConfiguration getConfiguration() {
        return m_configuration;
    }

    /**
     * Builds a new merged map from every local coordinator, including coordinators still loading.
     * Collectors.toMap throws IllegalStateException on a duplicate key, so each group id must be
     * held by only one partition coordinator.
     */
    Map<String, Group> getGroups() {

        return m_partitions.values().stream()
                .flatMap(p -> p.getGroups().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Each group handler resolves the owning coordinator first. A null result means the helper has
     * already answered the request with the routing error.
     */
    void handleJoinGroupRequest(final RequestContext<JoinGroupRequestData> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
        if (gpc != null) {
            gpc.handleJoinGroupRequest(context, groupId);
        }
    }

    void handleSyncGroupRequest(final RequestContext<SyncGroupRequestData> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
        if (gpc != null) {
            gpc.handleSyncGroupRequest(context, groupId);
        }
    }

    void handleLeaveGroupRequest(final RequestContext<LeaveGroupRequestData> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
        if (gpc != null) {
            gpc.handleLeaveGroupRequest(context, groupId);
        }
    }

    void handleHeartbeatRequest(final RequestContext<HeartbeatRequestData> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId);
        if (gpc != null) {
            gpc.handleHeartbeatRequest(context, groupId);
        }
    }

    /**
     * Offset fetch and commit allow an empty group id, while the other group requests reject it
     * with INVALID_GROUP_ID.
     */
    void handleOffsetFetchRequest(final RequestContext<TranslucentGroupRequests.OffsetFetchRequest> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId, true);
        if (gpc != null) {
            gpc.handleOffsetFetchRequest(context, groupId);
        }
    }

    void handleOffsetCommitRequest(final RequestContext<TranslucentGroupRequests.OffsetCommitRequest> context) {

        final String groupId = context.getRequest().groupId();

        GroupPartitionCoordinator gpc = getPartitionCoordinator(context, groupId, true);
        if (gpc != null) {
            gpc.handleOffsetCommitRequest(context, groupId);
        }
    }

    /**
     * Lists every group known to the local coordinators, giving only the group id for each.
     */
    void handleListGroupsRequest(final RequestContext<ListGroupsRequestData> context) {

        Map<String, Group> groups = getGroups();
        ListGroupsResponse listGroupResponse = new ListGroupsResponse();
        for (final String groupId : groups.keySet()) {
            ListGroupsResponseData.ListedGroup listedGroup = new ListGroupsResponseData.ListedGroup();
            listedGroup.setGroupId(groupId);
            listGroupResponse.groups().add(listedGroup);
        }
        context.respond(listGroupResponse);
    }

    /**
     * Each requested id is answered independently: an unknown id gets GROUP_ID_NOT_FOUND, and a
     * known one gets its state, protocol and members. The authorized operations are always READ
     * and DESCRIBE when the client asks for them. A member with no assignment yet is reported with
     * an empty byte array.
     */
    void handleDescribeGroupsRequest(final RequestContext<DescribeGroupsRequestData> context) {

        final DescribeGroupsRequestData request = context.getRequest();
        final DescribeGroupsResponse response = new DescribeGroupsResponse();

        final Map<String, Group> groups = getGroups();

        for (String groupId : request.groups()) {

            DescribeGroupsResponseData.DescribedGroup describedGroup = new DescribeGroupsResponseData.DescribedGroup();
            final Group group = groups.get(groupId);

            describedGroup.setGroupId(groupId);
            if (group == null) {
                describedGroup.setErrorCode(Errors.GROUP_ID_NOT_FOUND.code());
            }
            else {
                describedGroup.setGroupState(group.getConsumerGroupState().toString());
                describedGroup.setProtocolData(group.getProtocol());
                if (request.includeAuthorizedOperations()) {
                    final EnumSet<AclOperation> validAclOperations =
                            EnumSet.of(AclOperation.READ, AclOperation.DESCRIBE);
                    describedGroup.setAuthorizedOperations(TopicUtils.validAclOperationsToBits(validAclOperations));
                }
                final Map<String, Group.Member> members = group.getMembers();
                for (Group.Member member : members.values()) {
                    DescribeGroupsResponseData.DescribedGroupMember describedGroupMember =
                            new DescribeGroupsResponseData.DescribedGroupMember();
                    describedGroupMember
                            .setMemberId(member.memberId())
                            .setClientId(member.clientId())
                            .setClientHost(member.clientHost())
                            .setMemberAssignment(member.getAssignments() == null ? new byte[0] : member.getAssignments())
                            .setMemberMetadata(member.metadata());
                    describedGroup.members().add(describedGroupMember);
                }
            }
            response.groups().add(describedGroup);
        }

        context.respond(response);
    }

    void handleDeleteGroupsRequest(final RequestContext<DeleteGroupsRequestData> context) {

        final DeleteGroupsRequestData request = context.getRequest();
        final DeleteGroupsResponse response = new DeleteGroupsResponse();

        for (String groupId : request.groupsNames()) {

            handleDeleteGroupRequest(groupId, e -> {

                DeleteGroupsResponseData.DeletableGroupResult deletedGroup = new DeleteGroupsResponseData.DeletableGroupResult();
                deletedGroup.setGroupId(groupId);
                deletedGroup.setErrorCode(e.code());
                synchronized (response) {
                    response.results().add(deletedGroup);
                    if (response.results().size() == request.groupsNames().size()) {
                        context.respond(response);
                    }
                }
            });
        }
    }

    /**
     * Empty group ids are rejected here. Routing errors go to the callback instead of the request
     * context, so they join the batched delete response.
     */
    void handleDeleteGroupRequest(final String groupId, final Consumer<Errors> callback) {

        Pair<GroupPartitionCoordinator, Errors> gpc = getPartitionCoordinator(groupId, false);
        Errors error = gpc.getSecond();
        if (error != Errors.NONE) {
            callback.accept(error);
        }
        else {
            gpc.getFirst().handleDeleteGroupRequest(groupId, callback);
        }
    }

    private GroupPartitionCoordinator getPartitionCoordinator(RequestContext<?> context, String groupId) {
        return getPartitionCoordinator(context, groupId, false);
    }

    /**
     * Answers the request with the routing error and returns null, so callers only need a null
     * check.
     */
    private GroupPartitionCoordinator getPartitionCoordinator(RequestContext<?> context, String groupId, boolean allowEmptyGroupId) {

        Pair<GroupPartitionCoordinator, Errors> gpc = getPartitionCoordinator(groupId, allowEmptyGroupId);
        Errors error = gpc.getSecond();
        if (error != Errors.NONE) {
            context.respond(error);
            return null;
        }

        assert gpc.getFirst() != null;
        return gpc.getFirst();
    }

    /**
     * Checks run in this order. A null id, or an empty one when empty ids are not allowed, gives
     * INVALID_GROUP_ID; because && binds tighter than ||, an empty id with allowEmptyGroupId true
     * passes. A missing coordinator gives NOT_COORDINATOR. A coordinator that is loading, or whose
     * incoming rebalance range covers the hash token, gives COORDINATOR_LOAD_IN_PROGRESS. A
     * demoted coordinator gives NOT_COORDINATOR.
     */
    private Pair<GroupPartitionCoordinator, Errors> getPartitionCoordinator(
            String groupId,
            boolean allowEmptyGroupId) {

        if (groupId == null || !allowEmptyGroupId && groupId.isEmpty()) {
            return Pair.of(null, Errors.INVALID_GROUP_ID);
        }

        int hashToken = m_topicPartitionInfo.getHashTokenOfGroupId(groupId);
        int partitionId = m_topicPartitionInfo.getPartitionForHashToken(hashToken);

        GroupPartitionCoordinator gpc = m_partitions.get(partitionId);
        if (gpc == null) {
            return Pair.of(null, Errors.NOT_COORDINATOR);
        }

        if (gpc.isLoading(hashToken)) {
            return Pair.of(null, Errors.COORDINATOR_LOAD_IN_PROGRESS);
        }

        if (gpc.isDemoted()) {
            return Pair.of(null, Errors.NOT_COORDINATOR);
        }

        return Pair.of(gpc, Errors.NONE);
    }

    /**
     * Replaces any existing entry without demoting it and does not start a load, unlike
     * addPartition.
     */
    void addGroupPartitionCoordinator(int partitionId, GroupPartitionCoordinator gpc) {
        m_partitions.put(partitionId, gpc);
    }

    /**
     * A partition not led here yields an empty iterator. A coordinator that has not finished
     * loading also yields an empty iterator, because of its own iterator method.
     */
    Iterator<Group> getGroupIterator(int partition) {
        GroupPartitionCoordinator gpc = m_partitions.get(partition);
        return gpc == null ? Collections.emptyIterator() : gpc.iterator();
    }

    /**
     * Runs one repeating cycle per partition. It waits the retention-check interval, then deletes
     * expired groups one procedure call at a time, then deletes expired offsets, then waits again.
     * m_groupIterator and m_deleteOlderThan hold the pass's progress between callbacks, and a null
     * iterator marks the start of a new pass.
     */
    private class GroupOffsetPruner implements ActionScheduler {

        private final TaskHelper m_helper;
        private Iterator<Group> m_groupIterator;
        private long m_deleteOlderThan;

        GroupOffsetPruner(TaskHelper helper) {
            m_helper = helper;
        }

        @Override
        public ScheduledAction getFirstScheduledAction() {
            return schedulePrune(null);
        }

        private ScheduledAction pruneGroupsAndOffsets(ActionResult result) {

            // A null iterator means this call came from the scheduling callback, so there is no
            // procedure result to check. The cutoff and the group walk are then fixed for the
            // whole pass.
            if (m_groupIterator == null) {
                m_deleteOlderThan = calculateDeleteOlderThan();
                m_groupIterator = getGroupIterator(m_helper.getScopeId());
            }
            else if (result.getResponse().getStatus() != ClientResponse.SUCCESS) {
                // Retry the failed procedure call
                return ScheduledAction.procedureCall(
                        0, TimeUnit.NANOSECONDS, this::pruneGroupsAndOffsets,
                        result.getProcedure(), result.getProcedureParameters());
            }

            // The method returns after each expired group, so only one deletion runs at a time and
            // the next callback resumes the walk. Removing through the iterator removes that group
            // from the coordinator's concurrent map.
            while (m_groupIterator.hasNext()) {
                Group group = m_groupIterator.next();
                if (group.markDeadIfPastRetention(m_deleteOlderThan)) {
                    m_groupIterator.remove();
                    return ScheduledAction.procedureCall(
                            0, TimeUnit.NANOSECONDS, this::pruneGroupsAndOffsets,
                            "@DeleteTopicsGroup", (Object) group.getId());
                }
            }

            // With the walk finished, the iterator is reset for the next pass. Offsets older than
            // the same cutoff are then deleted, and the result goes to schedulePrune, which
            // ignores it and waits for the next interval.
            m_groupIterator = null;
            return ScheduledAction.procedureCall(
                    0, TimeUnit.NANOSECONDS, this::schedulePrune,
                    "@DeleteExpiredTopicsOffsets", new TimestampType(new Date(m_deleteOlderThan)));
        }

        private ScheduledAction schedulePrune(ActionResult result) {

            // The interval is read in milliseconds on every pass, so a configuration change takes
            // effect on the next scheduling.
            int interval = getConfiguration().getConfigValue(TopicsConfiguration.Entry.OFFSET_RETENTION_CHECK).intValue();
            return ScheduledAction.callback(interval, TimeUnit.MILLISECONDS, this::pruneGroupsAndOffsets);
        }

        /**
         * The cutoff is the current time minus the retention in minutes. For example, a retention
         * of 1440 gives a cutoff exactly 24 hours before now.
         */
        private long calculateDeleteOlderThan() {

            int retention = getConfiguration().getConfigValue(TopicsConfiguration.Entry.OFFSET_RETENTION).intValue();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -retention);
            return cal.getTimeInMillis();
        }
    }

    /**
     * Holds one partition's groups and moves through NEEDS_LOAD, then LOADING, then LOADED.
     * DEMOTED can be entered from any state and never left. State changes and the deferred-removal
     * list are guarded by this object's lock, while the group map is concurrent and read without
     * it.
     */
    static class GroupPartitionCoordinator implements Iterable<Group> {

        private final Integer m_partitionId;
        private final Supplier<TopicsConfiguration> m_configuration;
        private final Map<String, Group> m_groups = new ConcurrentHashMap<>();
        private final ClientInterface m_clientInterface;

        private volatile State m_state = State.NEEDS_LOAD;
        /**
         * Group ids removed by a rebalance while a load was in progress. They are applied once the
         * final batch has loaded.
         */
        private List<String> m_deferredRemovals;
        /**
         * Hash-token range being migrated into this partition, set by createDestinationContext and
         * cleared by that context's release or undo.
         */
        private volatile BalancePartitionsRequest.PartitionPair m_balancePartitionRange;

        GroupPartitionCoordinator(
                Integer partitionId,
                Supplier<TopicsConfiguration> config,
                ClientInterface clientInterface) {

            m_partitionId = partitionId;
            m_configuration = config;
            m_clientInterface = clientInterface;
        }

        @Override
        public Iterator<Group> iterator() {
            // Until loading completes, callers see no groups, so the pruner never walks a partial
            // set.
            return m_state == State.LOADED ? m_groups.values().iterator() : Collections.emptyIterator();
        }

        boolean isDemoted() {
            return m_state == State.DEMOTED;
        }

        /**
         * The state is set under the lock so that load callbacks, which check under the same lock,
         * stop after demotion. Groups are marked dead afterwards, outside the lock.
         */
        void notifyOfDemotion() {

            synchronized (this) {
                m_state = State.DEMOTED;
            }

            for (final Group group : m_groups.values()) {
                group.markDead();
            }
        }

        void callProcedure(ProcedureCallback callback, String procedureName, Object...parameters) {
            callProcedure(null, callback, procedureName, parameters);
        }

        /**
         * Invokes the procedure as the internal user through the internal connection handler. When
         * a partition is given, the invocation is sent to that partition; otherwise no partition
         * destination is set.
         */
        void callProcedure(
                Integer partition,
                ProcedureCallback callback,
                String procedureName,
                Object...params) {

            AuthUser user = m_clientInterface.getInternalUser();
            InternalConnectionHandler ich = m_clientInterface.getInternalConnectionHandler();
            Procedure procedure = m_clientInterface.getProcedureFromName(procedureName);
            StoredProcedureInvocation spi = new StoredProcedureInvocation();

            spi.setProcName(procedureName);
            spi.setParams(params);
            if (partition != null) {
                spi.setPartitionDestination(partition);
            }

            ich.callProcedure(null, user, false, spi, procedure, callback, false, null);
        }

        Map<String, Group> getGroups() {
            return m_groups;
        }

        /**
         * The check and the move to LOADING happen under the lock, so concurrent calls from start
         * and addPartition issue a single load. The first batch passes a null starting group id.
         */
        void startLoad() {

            synchronized (this) {
                if (m_state != State.NEEDS_LOAD) {
                    return;
                }
                m_state = State.LOADING;
            }

            s_logger.info("Starting load of groups for partition " + m_partitionId);

            callProcedure(
                    m_partitionId,
                    r -> groupLoadCallback(r, null),
                    "@FetchTopicsGroups",
                    new Object[] {
                            m_configuration.get().getConfigValue(
                                    TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE),
                            null
                    });
        }

        /**
         * Each successful response carries a group count followed by that many serialized groups.
         * An app status of 0 marks the last batch. Any other status requests another batch that
         * starts from the id of the last group decoded, passed in as startGroupId on the next
         * call.
         */
        void groupLoadCallback(ClientResponse response, String startGroupId) {

            synchronized (this) {
                if (m_state == State.DEMOTED) {
                    return;
                }
                assert m_state == State.LOADING : m_state;
            }

            // A failed batch is retried with the same starting id, with no delay and no retry
            // limit, unless the node is shutting down.
            if (response.getStatus() != ClientResponse.SUCCESS) {

                if (GaldeVo.instance().getMode() == OperationMode.SHUTTINGDOWN) {
                    return;
                }

                s_logger.warn(
                        "Load of groups for partition " + m_partitionId +
                        " encountered an error: " + response.getStatusString());

                callProcedure(
                        m_partitionId,
                        r -> groupLoadCallback(r, startGroupId),
                        "@FetchTopicsGroups",
                        new Object[] {
                                m_configuration.get().getConfigValue(
                                        TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE),
                                startGroupId
                        });

                return;
            }

            try {
                final ByteBuf buf = VoltTableUtil.joinLargeBuffer(response.getResults()[0]);
                String groupId = null;
                int groupCount = buf.readInt();
                for (int i = 0; i < groupCount; i++) {
                    Group group = Group.deserialize(buf, this, s_timeoutEs, m_configuration);
                    groupId = group.getId();
                    // An id that is already present keeps its existing entry, and the deserialized
                    // copy is dropped.
                    m_groups.putIfAbsent(groupId, group);
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("Restored group from database: " + group);
                    }
                }

                if (0 == response.getAppStatus()) { // last batch

                    s_logger.info("Completed load of groups for partition " + m_partitionId);

                    // Timers for every group, including those from earlier batches, start only
                    // once the final batch has arrived.
                    m_groups.values().forEach(Group::startAllTimers);
                    synchronized (this) {
                        // Demotion can happen between the entry check and this point, so the state
                        // is checked again before moving to LOADED.
                        if (m_state == State.LOADING) { // not demoted
                            m_state = State.LOADED;
                            if (m_deferredRemovals != null) {
                                final Collection<String> removals = m_deferredRemovals;
                                m_deferredRemovals = null;
                                // Removals queued during the load are applied on the timeout
                                // executor, outside this lock. A group restored by a late batch is
                                // therefore still removed.
                                s_timeoutEs.execute(() -> killGroups(removals));
                            }
                        }
                    }
                }
                else { // more batches

                    assert groupId != null;
                    final String lastGroupId = groupId;
                    callProcedure(m_partitionId,
                            r -> groupLoadCallback(r, lastGroupId),
                            "@FetchTopicsGroups",
                            new Object[] {
                                    m_configuration.get().getConfigValue(
                                            TopicsConfiguration.Entry.GROUP_MAX_LOAD_SIZE),
                                    lastGroupId
                            });
                }
            }
            catch (Throwable t) {
                // Any decoding or processing error here stops the local node instead of leaving
                // the partition half loaded.
                GaldeVo.crashLocalGaldeVo(
                        "Unexpected error encountered while loading groups from partition " + m_partitionId,
                        true,
                        t);
            }
        }

        /**
         * While loading, ids are queued rather than removed, so groups still to arrive in later
         * batches are removed once the load completes. Otherwise each group is removed from the
         * map and marked dead at once.
         */
        void removeGroups(Collection<String> groupIds) {

            boolean removeGroups = true;
            synchronized (this) {
                if (isLoadingState()) {
                    removeGroups = false;
                    if (m_deferredRemovals == null) {
                        m_deferredRemovals = new ArrayList<>(groupIds);
                    }
                    else {
                        m_deferredRemovals.addAll(groupIds);
                    }
                }
            }
            if (removeGroups) {
                killGroups(groupIds);
            }
        }

        private void killGroups(Collection<String> groupIds) {
            for (final String groupId : groupIds) {
                killGroup(groupId);
            }
        }

        private void killGroup(final String groupId) {
            final Group group = m_groups.remove(groupId);
            if (group != null) {
                group.markDead();
            }
        }

        /**
         * Also reports loading for hash tokens inside the incoming rebalance range, with both ends
         * inclusive. With a range of 100 to 200, tokens 100, 150 and 200 return true, while 201
         * returns false.
         */
        boolean isLoading(int hashCode) {

            if (isLoadingState()) {
                return true;
            }

            final BalancePartitionsRequest.PartitionPair pair = m_balancePartitionRange;
            return pair != null && pair.rangeStart <= hashCode && pair.rangeEnd >= hashCode;
        }

        private boolean isLoadingState() {
            return m_state == State.NEEDS_LOAD || m_state == State.LOADING;
        }

        /**
         * A join for an unknown group must carry an empty member id, in which case the group is
         * created as a non-standalone group before the join is handed to it.
         */
        void handleJoinGroupRequest(final RequestContext<JoinGroupRequestData> context, final String groupId) {

            if (!preJoinValidations(context)) {
                return;
            }

            Group group = m_groups.get(groupId);
            if (group == null) {
                if (!StringUtils.isEmpty(context.getRequest().memberId())) {
                    context.respond(Errors.UNKNOWN_MEMBER_ID);
                    return;
                }
                group = getOrCreate(groupId, false);
            }

            group.join(context);
        }

        private boolean preJoinValidations(final RequestContext<JoinGroupRequestData> context) {

            final JoinGroupRequestData request = context.getRequest();
            final TopicsConfiguration conf = m_configuration.get();

            // Both bounds are inclusive. With a minimum of 6000 and a maximum of 300000, a session
            // timeout of 5999 is rejected and 6000 is accepted.
            if (request.sessionTimeoutMs() < conf.getConfigValue(TopicsConfiguration.Entry.GROUP_MIN_SESSION_TIMEOUT).intValue()
                    || request.sessionTimeoutMs() > conf.getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_SESSION_TIMEOUT).intValue()) {

                context.respond(Errors.INVALID_SESSION_TIMEOUT);
                return false;
            }

            if (request.protocols().isEmpty()) {
                context.respond(Errors.INCONSISTENT_GROUP_PROTOCOL);
                return false;
            }

            if (!m_groups.containsKey(request.groupId())
                    && !StringUtils.isEmpty(request.memberId())) {

                // Member ID must be empty when the group does not exist
                context.respond(Errors.UNKNOWN_MEMBER_ID);
                return false;
            }

            return true;
        }

        /**
         * Sync, leave and heartbeat requests only act on existing groups and never create one.
         */
        void handleSyncGroupRequest(final RequestContext<SyncGroupRequestData> context, String groupId) {

            final Group group = m_groups.get(groupId);
            if (group == null) {
                context.respond(Errors.GROUP_ID_NOT_FOUND);
            }
            else {
                group.sync(context);
            }
        }

        void handleLeaveGroupRequest(final RequestContext<LeaveGroupRequestData> context, String groupId) {

            final Group group = m_groups.get(groupId);
            if (group == null) {
                context.respond(Errors.GROUP_ID_NOT_FOUND);
            }
            else {
                group.leaveGroup(context);
            }
        }

        void handleHeartbeatRequest(final RequestContext<HeartbeatRequestData> context, String groupId) {

            final Group group = m_groups.get(groupId);
            if (group == null) {
                context.respond(Errors.GROUP_ID_NOT_FOUND);
            }
            else {
                group.heartbeat(context);
            }
        }

        void handleOffsetFetchRequest(final RequestContext<TranslucentGroupRequests.OffsetFetchRequest> context, String groupId) {

            final TranslucentGroupRequests.OffsetFetchRequest request = context.getRequest();
            final short version = context.getRequestHeader().requestApiVersion();

            callProcedure(
                    new ProcedureCallback() {

                        @Override
                        public void clientCallback(ClientResponse clientResponse) throws Exception {

                            if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                                context.respond(new OpaqueGroupResponse(ApiKeys.OFFSET_FETCH, version, clientResponse.getResults()[0]));
                            }
                            else if (clientResponse.getStatus() == -3) {

                                // Abort without sending a response
                                if (s_logger.isDebugEnabled()) {
                                    s_logger.debug("Error fetching offsets: " + clientResponse.getStatusString());
                                }
                                context.abort();
                            }
                            else {
                                s_logger.warn("Failed to fetch offsets: " + clientResponse.getStatus());
                                context.respond(TopicUtils.translateClientError(clientResponse, true));
                            }
                        }
                    },
                    "@FetchTopicsGroupOffsets",
                    request.groupId(),
                    version,
                    request.remainder());
        }

        /**
         * For an unknown group, a negative generation id creates a standalone group to hold the
         * commit. A generation of zero or more is rejected with ILLEGAL_GENERATION.
         */
        void handleOffsetCommitRequest(final RequestContext<TranslucentGroupRequests.OffsetCommitRequest> context, String groupId) {

            final Group group = m_groups.get(groupId);
            if (group == null) {

                if (context.getRequest().generationId() < 0) {

                    // assume the group is managed externally
                    getOrCreate(groupId, true).commitOffsets(context);
                }
                else {
                    context.respond(Errors.ILLEGAL_GENERATION);
                }
            }
            else {
                group.commitOffsets(context);
            }
        }

        void handleDeleteGroupRequest(final String groupId, final Consumer<Errors> callback) {

            Errors error = Errors.NONE;
            synchronized (this) {
                if (isLoadingState()) {
                    error = Errors.COORDINATOR_LOAD_IN_PROGRESS;
                }
                else if (isDemoted()) {
                    error = Errors.NOT_COORDINATOR;
                }
            }

            if (error != Errors.NONE) {
                callback.accept(error);
                return;
            }

            Group group = m_groups.get(groupId);
            if (group == null) {
                callback.accept(Errors.GROUP_ID_NOT_FOUND);
                return;
            }

            if (!group.getMembers().isEmpty()) {
                callback.accept(Errors.NON_EMPTY_GROUP);
                return;
            }

            group.markDead();

            callProcedure(
                    new ProcedureCallback() {

                        @Override
                        public void clientCallback(ClientResponse clientResponse) throws Exception {

                            if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                                m_groups.remove(groupId);
                                callback.accept(Errors.NONE);
                                if (s_logger.isDebugEnabled()) {
                                    s_logger.debug("Deleted group " + groupId);
                                }
                            }
                            else {
                                s_logger.warn("Failed to delete group " + groupId + ": " + clientResponse.getStatus());
                                callback.accept(TopicUtils.translateClientError(clientResponse, true));
                            }
                        }
                    },
                    "@DeleteTopicsGroup",
                    groupId);
        }

        /**
         * computeIfAbsent creates the group at most once per id. A coordinator that is already
         * demoted marks the group dead before returning it.
         */
        private Group getOrCreate(String groupId, boolean standalone) {
            final Group group = m_groups
                    .computeIfAbsent(groupId, i -> createGroup(groupId, s_timeoutEs, m_configuration, standalone));

            if (m_state == State.DEMOTED) {
                group.markDead();
            }
            return group;
        }

        Group createGroup(
                String groupId,
                ScheduledExecutorService scheduledExecutorService,
                Supplier<TopicsConfiguration> configuration,
                boolean standalone) {

            return new Group(groupId, this, scheduledExecutorService, configuration, standalone);
        }

        SourceBalancePartitionsContext createSourceContext() {
            return new SourceBalancePartitionsContext();
        }

        /**
         * Recording the range here is what makes isLoading reject requests for the moving hash
         * tokens until the context is released or undone.
         */
        DestinationBalancePartitionsContext createDestinationContext(BalancePartitionsRequest.PartitionPair partitionpair) {

            m_balancePartitionRange = partitionpair;

            return new DestinationBalancePartitionsContext();
        }

        enum State {
            NEEDS_LOAD, LOADING, LOADED, DEMOTED
        }

        /**
         * Collects the ids, from column 0, of TOPICS_GROUP rows leaving this partition. Release
         * removes those groups, deferring the removal if a load is in progress, and undo leaves
         * every group in place.
         */
        final class SourceBalancePartitionsContext {

            private final List<String> m_removedGroups = new ArrayList<>();

            boolean isInterested(int tableId) {
                return tableId == SystemTable.TOPICS_GROUP.getId();
            }

            void remove(VoltTable tuples) {

                while (tuples.advanceRow()) {
                    m_removedGroups.add(tuples.getString(0));
                }
            }

            void release() {
                removeGroups(m_removedGroups);
            }

            void undo() {
                // no-op
            }
        }

        /**
         * isInterested records which table the next rows belong to, so each call to add must
         * follow an isInterested call for the same table. Group and member rows are combined per
         * group id, taken from column 0, in one builder for each id.
         */
        final class DestinationBalancePartitionsContext {

            private SystemTable m_currentTable;
            private final Map<String, GroupBuilder> m_addedGroups = new HashMap<>();

            boolean isInterested(int tableId) {

                if (tableId == SystemTable.TOPICS_GROUP.getId()) {
                    m_currentTable = SystemTable.TOPICS_GROUP;
                }
                else if (tableId == SystemTable.TOPICS_GROUP_MEMBER.getId()) {
                    m_currentTable = SystemTable.TOPICS_GROUP_MEMBER;
                }
                else {
                    return false;
                }

                return true;
            }

            void add(VoltTable tuples) {

                switch (m_currentTable) {
                case TOPICS_GROUP:
                    handleGroupTable(tuples);
                    break;
                case TOPICS_GROUP_MEMBER:
                    handleGroupMemberTable(tuples);
                    break;
                default:
                    throw new IllegalStateException();
                }
            }

            private void handleGroupTable(VoltTable table) {

                while (table.advanceRow()) {
                    getBuilder(table).addGroupMetadata(table);
                }
            }

            private void handleGroupMemberTable(VoltTable table) {

                while (table.advanceRow()) {
                    getBuilder(table).addMember(table);
                }
            }

            private GroupBuilder getBuilder(VoltTableRow row) {

                return m_addedGroups.computeIfAbsent(row.getString(0), GroupBuilder::new);
            }

            /**
             * Builds one group per id. An id already in the map keeps its existing group, and
             * timers start only for groups actually inserted. The finally block clears the
             * migration range even when building throws.
             */
            void release() {

                try {
                    if (m_addedGroups.isEmpty()) {
                        return;
                    }

                    final Map<String, Group> groups = m_groups;
                    final Supplier<TopicsConfiguration> configuration = m_configuration;

                    for (GroupBuilder builder : m_addedGroups.values()) {

                        Group group = builder.build(GroupPartitionCoordinator.this, s_timeoutEs, configuration);
                        if (groups.putIfAbsent(builder.m_id, group) == null) {
                            group.startAllTimers();
                        }
                    }
                }
                finally {
                    m_balancePartitionRange = null;
                }
            }

            void undo() {
                m_balancePartitionRange = null;
            }
        }

        /**
         * Collects one metadata row and any number of member rows for a single group id. Build
         * requires the metadata row, since it supplies the group's id, generation, leader and
         * protocol.
         */
        static final class GroupBuilder {

            final String m_id;
            private GroupMetadata m_group;
            private final List<Group.Member> m_members = new ArrayList<>();

            GroupBuilder(String id) {
                m_id = id;
            }

            void addGroupMetadata(VoltTableRow row) {
                assert m_group == null;
                m_group = new GroupMetadata(row);
            }

            /**
             * Member columns map as follows: 1 to 3 are strings, 4 and 5 are ints narrowed from
             * longs, 6 is a string, and 7 and 8 are byte arrays, in the order Group.Member.create
             * takes them.
             */
            void addMember(VoltTable row) {

                m_members.add(Group.Member.create(
                        row.getString(1),
                        row.getString(2),
                        row.getString(3),
                        (int) row.getLong(4),
                        (int) row.getLong(5),
                        row.getString(6),
                        row.getVarbinary(7),
                        row.getVarbinary(8)));
            }

            Group build(GroupPartitionCoordinator gpc, ScheduledExecutorService timeoutEs, Supplier<TopicsConfiguration> configuration) {

                // Every member is given the group's protocol name from the metadata row.
                if (!m_members.isEmpty()) {
                    m_members.forEach(m -> m.setCommonProtocolName(m_group.m_protocol));
                }

                final Group group = new Group(
                        m_group.m_groupId,
                        m_group.m_lastUpdated,
                        m_group.m_generationId,
                        m_group.m_leader,
                        m_group.m_protocol,
                        m_members,
                        gpc,
                        timeoutEs,
                        configuration);

                return group;
            }

            /**
             * Column layout of a TOPICS_GROUP row: 0 is the group id, 1 the last-updated timestamp
             * as a long, 2 the generation id narrowed to an int, 3 the leader, and 4 the protocol.
             */
            private static final class GroupMetadata {

                final String m_groupId;
                final long m_lastUpdated;
                final int m_generationId;
                final String m_leader;
                final String m_protocol;

                GroupMetadata(VoltTableRow row) {

                    m_groupId = row.getString(0);
                    m_lastUpdated = row.getTimestampAsLong(1);
                    m_generationId = (int) row.getLong(2);
                    m_leader = row.getString(3);
                    m_protocol = row.getString(4);
                }
            }
        }
    }
}
