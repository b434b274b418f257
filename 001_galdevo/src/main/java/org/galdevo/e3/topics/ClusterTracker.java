/*
 * Publishes this host's listener address in ZooKeeper, tracks the addresses of the other hosts,
 * and answers Kafka METADATA, FIND_COORDINATOR and DESCRIBE_CONFIGS requests from a cached view of
 * the cluster. start creates a persistent root node and then an ephemeral sequential child holding
 * the serialized HostInfo, and completes its future only after both creations succeed. From then
 * on a children watch and per-child data reads rebuild an immutable MetadataCache, which is
 * swapped in whole through a volatile field. Every ZooKeeper callback is funnelled through execute
 * onto one executor, and shutdown turns later callbacks into no-ops. Request handlers read a
 * single snapshot of the cache and combine it with topic stats, partition leaders and
 * authorization from TopicPartitionInfo.
 */
package org.galdevo.e3.topics;

import static org.galdevo.e3.topics.TopicsGateway.LOG;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.primitives.Shorts;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsRequestData.DescribeConfigsResource;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKUtil;
import org.galdevo.ClientInterface;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Topic;
import org.galdevo.e3.topics.message.DescribeConfigsResponse;
import org.galdevo.e3.topics.message.FindCoordinatorResponse;
import org.galdevo.e3.topics.message.MetadataResponse;
import org.galdevo.utils.BlockingSupplier;

/**
 * Kafka-protocol cluster membership component; all cache mutation happens inside tasks passed to
 * execute, while request handlers only read m_cache.
 */
class ClusterTracker implements Component {

    /**
     * Shared parent under which each host registers one ephemeral sequential child; the child
     * names are parsed as integers when listed.
     */
    private static final String s_zooKeeperDir = "/db/kcluster";

    /**
     * Used only through its asynchronous calls, so every result arrives in a callback that is
     * re-dispatched through execute.
     */
    private final ZooKeeper m_zooKeeper;
    private final int m_hostId;
    private final TopicPartitionInfo m_topicPartitionInfo;
    /**
     * Listener address as configured; start derives m_currentHostAndPort from it by filling in
     * port 9092 when none was given.
     */
    private final HostAndPort m_initialHostAndPort;
    /**
     * May be null, in which case the registered HostInfo carries an empty advertised host and port
     * -1, and clients are given the listener address instead.
     */
    private final HostAndPort m_advertisedHostAndPort;

    /**
     * Current interface, initially {@link #m_initialHostAndPort}; the default port is applied when this instance is
     * started.
     */
    private volatile HostAndPort m_currentHostAndPort;

    /** Executor service for invoking operations triggered by asynchronous zookeeper callbacks */
    private volatile ListeningExecutorService m_executorService;
    /** Cluster id to distinguish one Kafka cluster to another */
    private volatile String m_clusterId;
    private volatile TopicStatsProvider m_topicStatsProvider;
    /**
     * Starts empty so that requests arriving before the first child listing see no brokers and no
     * partitions rather than a null cache.
     */
    private volatile MetadataCache m_cache = new MetadataCache(ImmutableSortedMap.of(), ImmutableMap.of());

    /**
     * Name of this host's own ephemeral node as reported by the create callback; it is set once
     * registration succeeds and is deleted and cleared by shutdown.
     */
    private String m_zookeeperNode;


    /**
     * Only stores its arguments; no ZooKeeper work happens until start is called.
     */
    ClusterTracker(String clusterId,
            ZooKeeper zooKeeper,
            int hostId,
            HostAndPort hostAndPort,
            TopicPartitionInfo info,
            HostAndPort advertisedHostAndPort) {
        m_clusterId = clusterId;
        m_zooKeeper = zooKeeper;
        m_hostId = hostId;
        m_initialHostAndPort = hostAndPort;
        m_currentHostAndPort = m_initialHostAndPort;
        m_topicPartitionInfo = info;
        m_advertisedHostAndPort = advertisedHostAndPort;
    }

    /**
     * A catalog update replaces the stats provider so that later metadata requests read stats
     * through the new client interface.
     */
    @Override
    public void onCatalogUpdate(ClientInterface clientInterface) {
        setTopicStatsProvider(new VoltTopicStatsProvider(clientInterface));
    }

    /**
     * Each request type is bound to a request-data factory, a handler, and a factory for the error
     * response.
     */
    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        registry.register(ApiVersions.of(ApiKeys.METADATA), MetadataRequestData::new, this::handleMetadataRequest,
                (e, m) -> null);
        registry.register(ApiVersions.of(ApiKeys.FIND_COORDINATOR), FindCoordinatorRequestData::new,
                this::handleFindCoordinator, FindCoordinatorResponse::new);
        registry.register(ApiVersions.of(ApiKeys.DESCRIBE_CONFIGS), DescribeConfigsRequestData::new,
                this::handleDescribeConfigsRequest, (e,m) -> null);

    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {
        // start must not be called a second time while this host is still registered.
        assert m_zookeeperNode == null;

        // The executor is created here and not in the constructor, so that callbacks which arrive
        // before start or after shutdown are dropped by execute.
        m_executorService = CoreUtils.getListeningExecutorService(ClusterTracker.class.getName(), 1);
        // For example a configured "host" becomes "host:9092", while "host:9999" stays as it is.
        m_currentHostAndPort = m_initialHostAndPort.withDefaultPort(9092);
        // A non-blank cluster id from the configuration overrides the one passed to the
        // constructor; a blank or missing value keeps the constructor's id.
        String clusterId = configuration.getConfigValue(TopicsConfiguration.Entry.CLUSTER_ID);
        if (StringUtils.isNotBlank(clusterId)) {
            m_clusterId = clusterId;
        }
        CompletableFuture<?> future = new CompletableFuture<>();
        // The returned future is passed as the callback context, travels through
        // handleRootCreation and handleChildCreation, and completes only when this host's node
        // exists.
        m_zooKeeper.create(s_zooKeeperDir,
                null,
                ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT,
                this::handleRootCreation,
                future);
        return future;
    }

    @Override
    public void shutdown() {
        // Clearing the field first makes execute ignore any ZooKeeper callback that arrives while
        // shutdown is in progress.
        ExecutorService es = m_executorService;
        m_executorService = null;
        if (es != null) {
            es.shutdown();
            // The delete uses version -1, which matches any version, and passes no callback, so
            // its outcome is not observed; the ephemeral node would also disappear with the
            // session.
            if (m_zookeeperNode != null) {
                m_zooKeeper.delete(m_zookeeperNode, -1, null, null);
                m_zookeeperNode = null;
            }
            try {
                // Waits for queued callback tasks to finish; an interrupt ends the wait early and
                // is only logged.
                es.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                LOG.debug("Interrupted during shutdown", e);
            }
        }
    }

    @Override
    public void startListeners(ClientInterface cif, int myHostId) {
        // Same replacement as onCatalogUpdate, done when the listeners start; the host id argument
        // is not used.
        setTopicStatsProvider(new VoltTopicStatsProvider(cif));
    }

    /**
     * Package-visible so the stats source can be replaced directly; handleMetadataRequest
     * dereferences it, so it must be set before the first METADATA request.
     */
    void setTopicStatsProvider(TopicStatsProvider tsp) {
        m_topicStatsProvider = tsp;
    }

    /**
     * Callback for the root create issued by start; ctx is the start future.
     */
    private void handleRootCreation(int rc, String path, Object ctx, String name) {
        execute(() -> {
            // NODEEXISTS counts as success because every host tries to create the same root and
            // only the first succeeds.
            if (rc != KeeperException.Code.OK.intValue() && rc != KeeperException.Code.NODEEXISTS.intValue()) {
                KeeperException.Code code = KeeperException.Code.get(rc);
                LOG.error("Failed to create zookeeper root " + path + ": " + code);
                ((CompletableFuture<?>) ctx).completeExceptionally(KeeperException.create(code, path));
                return;
            }
            if (rc == KeeperException.Code.OK.intValue() && LOG.isDebugEnabled()) {
                LOG.debug("Successfully created root directory: " + path);
            }
            // An absent advertised interface is encoded as an empty host and port -1, which
            // hasAdvertisedInterface later reads as "none".
            HostInfo info = new HostInfo(m_hostId,
                    m_currentHostAndPort.getHost(),
                    m_currentHostAndPort.getPort(),
                    (m_advertisedHostAndPort != null) ? m_advertisedHostAndPort.getHost() : "",
                    (m_advertisedHostAndPort != null) ? m_advertisedHostAndPort.getPort() : -1);
            // The sequential mode makes ZooKeeper append a unique counter to the path, and the
            // ephemeral mode removes the node when this host's session ends.
            m_zooKeeper.create(ZKUtil.joinZKPath(s_zooKeeperDir, ""),
                    info.serialize(),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL_SEQUENTIAL,
                    this::handleChildCreation,
                    ctx);
        });
    }

    /**
     * Callback for this host's own node; any failure fails the start future.
     */
    private void handleChildCreation(int rc, String path, Object ctx, String name) {
        execute(() -> {
            CompletableFuture<?> future = (CompletableFuture<?>) ctx;
            if (rc != KeeperException.Code.OK.intValue()) {
                KeeperException.Code code = KeeperException.Code.get(rc);
                LOG.error("Unable to create zookeeper node for this host: " + code);
                future.completeExceptionally(KeeperException.create(code, path));
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Successfully created child node: " + name);
            }
            // The name reported by the create callback is kept so that shutdown can delete exactly
            // this node.
            m_zookeeperNode = name;
            // The first listing also installs the children watch, so membership tracking starts
            // before start's future is completed.
            requestChildren();
            future.complete(null);
        });
    }

    /**
     * Rebuilds the host map from the full child list: children that are still listed keep their
     * last known HostInfo, new ones get DUMMY until their data read completes, and children that
     * are no longer listed drop out.
     */
    private void handleRootChildren(int rc, String path, Object ctx, List<String> children) {
        execute(() -> {
            if (rc != KeeperException.Code.OK.intValue()) {
                LOG.error("Unable to list children in " + path + ": " + KeeperException.Code.get(rc));
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Successfully received list of children: " + children);
            }

            // The replica map is fetched again on every membership change; each value is a
            // blocking supplier, so this task can block the executor while replicas are looked up.
            Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> partitions =
                                                          m_topicPartitionInfo.getReplicaPartitions();
            ImmutableSortedMap.Builder<Integer, HostInfo> hostsBuilder = ImmutableSortedMap.naturalOrder();
            // The map keys are the sequence numbers taken from the node names, not host ids;
            // m_hostsById in MetadataCache supplies the lookup by host id.
            for (String child : children) {
                Integer key = Integer.valueOf(child);
                // The key travels as the callback context so that handleChildData knows which
                // entry to fill.
                m_zooKeeper.getData(ZKUtil.joinZKPath(path, child), false,
                        this::handleChildData, key);
                hostsBuilder.put(key, m_cache.m_hosts.getOrDefault(key, HostInfo.DUMMY));
            }

            Map<Integer, List<Integer>> partitionCache;
            // A null replica map keeps the previous partition map unchanged.
            if (partitions == null) {
                partitionCache = m_cache.m_partitions;
            } else {
                ImmutableMap.Builder<Integer, List<Integer>> partitionsBuilder = ImmutableMap.builder();
                for (Map.Entry<Integer, BlockingSupplier<List<Integer>, KeeperException>> entry : partitions.entrySet()) {
                    List<Integer> known = m_cache.m_partitions.get(entry.getKey());
                    // On an interrupt or a general KeeperException the previous replica list is
                    // kept, if one exists; a NoNodeException drops the partition from the new
                    // cache.
                    try {
                        partitionsBuilder.put(entry.getKey(),
                                ImmutableList.copyOf(entry.getValue().get()));
                    } catch (InterruptedException e) {
                        LOG.info("Thread interrupted while waiting for partition replicas");
                        if (known != null) {
                            partitionsBuilder.put(entry.getKey(), known);
                        }
                    } catch (KeeperException.NoNodeException e) {
                        LOG.debug("Could not list get replicas for partition " + entry.getKey());
                        // Ignore and do not add to the cache
                    } catch (KeeperException e) {
                        LOG.warn("Error encountered retrieving replicas for partition " + entry.getKey(), e);
                        if (known != null) {
                            partitionsBuilder.put(entry.getKey(), known);
                        }
                    }
                }
                partitionCache = partitionsBuilder.build();
            }

            // Hosts and partitions are replaced together in one new immutable snapshot, so readers
            // never see a half-built map.
            m_cache = new MetadataCache(hostsBuilder.build(), partitionCache);
        });
    }

    /**
     * Fills in the HostInfo for one child once its data read completes; a missing node is expected
     * when a host leaves between the listing and the read.
     */
    private void handleChildData(int rc, String path, Object ctx, byte[] data, Stat stat) {
        execute(() -> {
            if (rc != KeeperException.Code.OK.intValue()) {
                if (rc != KeeperException.Code.NONODE.intValue()) {
                    LOG.warn("Unalbe to retrieve data for path " + path + ": " + KeeperException.Code.get(rc));
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("Path was removed from zookeeper before it could be retrieved: " + path);
                }
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Successfully retrieved host information from " + path + " of "
                        + new HostInfo(data));
            }

            ImmutableSortedMap.Builder<Integer, HostInfo> builder = ImmutableSortedMap.naturalOrder();

            // The context carries the integer node key that handleRootChildren attached to the
            // getData call.
            Integer hostId = (Integer) ctx;

            // Copies the current snapshot and replaces only the matching key, so data for a node
            // that a newer listing has already dropped is discarded instead of brought back.
            for (Map.Entry<Integer, HostInfo> entry : m_cache.m_hosts.entrySet()) {
                if (hostId.equals(entry.getKey())) {
                    builder.put(hostId, new HostInfo(data));
                } else {
                    builder.put(entry);
                }
            }

            m_cache = new MetadataCache(builder.build(), m_cache.m_partitions);
        });
    }

    /**
     * ZooKeeper watches fire only once, so on each children change requestChildren lists the
     * children again, which also sets a fresh watch.
     */
    private void handleChildrenChanged(WatchedEvent event) {
        execute(() -> {
            if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
                requestChildren();
            } else {
                LOG.warn("Unexpected event occurred " + event);
            }
        });
    }

    /**
     * Lists the root's children with handleChildrenChanged as the one-shot watcher and
     * handleRootChildren as the result callback.
     */
    private void requestChildren() {
        m_zooKeeper.getChildren(s_zooKeeperDir,
                this::handleChildrenChanged,
                this::handleRootChildren, null);
    }

    /**
     * Topic stats are fetched asynchronously, and the response is built in the callback with
     * either a digest or an error.
     */
    private void handleMetadataRequest(RequestContext<MetadataRequestData> context) {
        m_topicStatsProvider.getStatsDigest((tsd, e) -> handleMetadataRequest(context, tsd, e));
    }

    /**
     * Responds with the stats error when there is one; otherwise builds brokers, then topics, from
     * a single cache snapshot.
     */
    private void handleMetadataRequest(RequestContext<MetadataRequestData> context,
            TopicStatsDigest topicStats,
            Errors err) {

        if (err != null) {
            context.respond(err);
            return;
        }
        assert topicStats != null;

        MetadataRequestData request = context.getRequest();

        try {
            // The volatile field is read once so that brokers and partitions come from the same
            // snapshot even if a callback swaps the cache in the middle.
            MetadataCache cache = m_cache;

            MetadataResponse response = new MetadataResponse();
            response.setClusterId(m_clusterId);

            MetadataResponseData.MetadataResponseBrokerCollection brokers = response.brokers();
            // Hosts are walked in ascending node-key order, and DUMMY entries whose data has not
            // arrived yet are left out.
            for (HostInfo info : cache.m_hosts.values()) {
                if (info == HostInfo.DUMMY) {
                    continue;
                }
                // The first real host, which is the one with the lowest node key, is reported as
                // controller; later hosts leave the already non-negative id alone.
                if (response.controllerId() < 0) {
                    response.setControllerId(info.m_hostId);
                }
                brokers.add(
                        new MetadataResponseData.MetadataResponseBroker()
                        .setNodeId(info.m_hostId)
                        .setHost(info.getPublicHost())
                        .setPort(info.getPublicPort()));
            }

            MetadataResponseData.MetadataResponseTopicCollection topics = response.topics();

            AuthUser authUser = context.getAuthenticatedUser();

            List<MetadataRequestData.MetadataRequestTopic> requestTopics = request.topics();
            // Under the Kafka protocol, a null topic list, or an empty list in version 0, means
            // "all topics", which is narrowed here to the topics this user may see.
            if (requestTopics == null
                    || (context.getRequestHeader().requestApiVersion() == 0 && requestTopics.isEmpty())) {
                for (String topic : m_topicPartitionInfo.getAllowedTopics(authUser)) {
                    topics.add(fillInPartitionInfo(topicStats, cache,
                            new MetadataResponseData.MetadataResponseTopic().setName(topic)));
                }
            } else {
                for (MetadataRequestData.MetadataRequestTopic topic : requestTopics) {
                    String topicName = topic.name();
                    MetadataResponseData.MetadataResponseTopic responseTopic =
                            new MetadataResponseData.MetadataResponseTopic().setName(topicName);
                    topics.add(responseTopic);
                    // Each requested topic gets an entry even when it is refused; the first
                    // element of the pair is the error and the second is the authorized-operations
                    // bit set.
                    Pair<Errors, Integer> e =
                            m_topicPartitionInfo.checkAllowedTopic(authUser, topicName, request.allowAutoTopicCreation());
                    if (e.getFirst() == Errors.NONE) {
                        // Authorized operations exist in the METADATA response only from version 8
                        // onward, so older versions never get the field.
                        if (context.getRequestHeader().requestApiVersion() >= 8) {
                            responseTopic.setTopicAuthorizedOperations(e.getSecond().intValue());
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("Autorized operations on " + responseTopic.name() + " = "
                                        + TopicUtils.bitsToValidAclOperations(responseTopic.topicAuthorizedOperations()));
                            }
                        }
                        fillInPartitionInfo(topicStats, cache, responseTopic);
                    } else {
                        responseTopic.setErrorCode(e.getFirst().code());
                    }
                }
            }

            context.respond(response);
        } catch (Throwable t) {
            // don't accidentally forget to respond
            context.abort();
            LOG.error("Encountered unexpected exception while processing request: " + context.getRequest(), t);
        }
    }

    /**
     * Adds one partition entry per cached partition; topics absent from the stats digest get
     * replicas from the cache and a leader from TopicPartitionInfo, while streamed topics use the
     * digest's leader and out-of-sync hosts.
     */
    private MetadataResponseData.MetadataResponseTopic fillInPartitionInfo(
            TopicStatsDigest stats,
            MetadataCache cache,
            MetadataResponseData.MetadataResponseTopic responseTopic) {
        List<MetadataResponseData.MetadataResponsePartition> partitions = responseTopic.partitions();
        // Partition ids come from the cache, so a topic reports every partition the cluster
        // currently knows about.
        for (Map.Entry<Integer, List<Integer>> entry : cache.m_partitions.entrySet()) {
            int partition = entry.getKey().intValue();
            List<Integer> replicas = entry.getValue();

            // Topics that have no streamed stats report every replica as in sync.
            if (!stats.hasTopic(responseTopic.name())) {
                // this is a topic we are not streaming data for
                NavigableMap<String, org.galdevo.catalog.Topic> opaqueTopics = m_topicPartitionInfo.getAllOpaqueTopics();
                Topic topic = opaqueTopics == null ? null : opaqueTopics.get(responseTopic.name());
                // A single-partition opaque topic is reported with partition 0 only; for example,
                // with cached partitions 0, 1 and 2, only 0 is added.
                if (topic != null && topic.getIssingle() && partition != 0) {
                    // skip metadata for all but the first partition
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                                "Skip opaque topic %s and partition %d for partition info",
                                responseTopic.name(),
                                partition));
                    }
                    continue;
                }

                MetadataResponseData.MetadataResponsePartition mrp =
                        new MetadataResponseData.MetadataResponsePartition()
                        .setPartitionIndex(partition)
                        .setLeaderId(m_topicPartitionInfo.getLeaderHostForPartition(partition))
                        .setReplicaNodes(replicas).setIsrNodes(replicas);
                partitions.add(mrp);
                continue;
            }

            // A streamed topic with no stats for this partition is left out of the response.
            if (!stats.hasTopicPartition(responseTopic.name(), partition)) {
                continue;
            }

            int leaderHost = stats.getLeader(responseTopic.name(), partition);
            List<Integer> oos = stats.getOutOfSyncHostIds(responseTopic.name(), partition);
            // For example, replicas [0, 1, 2] with out-of-sync [1] give ISR [0, 2] and offline
            // replicas [1].
            List<Integer> isr = replicas.stream().filter(h -> !oos.contains(h)).collect(Collectors.toList());
            MetadataResponseData.MetadataResponsePartition mrp =
                    new MetadataResponseData.MetadataResponsePartition()
                    .setPartitionIndex(partition)
                    .setLeaderId(leaderHost)
                    .setReplicaNodes(replicas)
                    .setIsrNodes(isr)
                    .setOfflineReplicas(oos);
            partitions.add(mrp);
        }
        return responseTopic;
    }

    /**
     * FIND_COORDINATOR V0 is to return co-ordinator for consumer groups.
     * FIND_COORDINATOR V1 is to return co-ordinator for consumer groups or transaction ids
     */
    private void handleFindCoordinator(RequestContext<FindCoordinatorRequestData> context) {
        // The coordinator for a group is the leader host of the partition that the group id maps
        // to.
        try {
            FindCoordinatorRequestData request = context.getRequest();
            // Version 0 has no key type and always means a consumer group; from version 1 onward,
            // transaction coordinators are refused.
            if (context.getRequestHeader().requestApiVersion() >= 1 &&
                    request.keyType() != FindCoordinatorRequest.CoordinatorType.GROUP.id()) {
                // Not interested in this one
                context.respond(Errors.COORDINATOR_NOT_AVAILABLE);
                return;
            }

            String groupName = request.key();
            if (groupName == null) {
                context.respond(Errors.INVALID_GROUP_ID);
                return;
            }
            // Maps the group id to a partition and then to that partition's leader host id.
            int partitionId = m_topicPartitionInfo.getPartitionForGroupId(groupName);
            int hostId = m_topicPartitionInfo.getLeaderHostForPartition(partitionId);
            // Looked up by host id; a host that has not registered, or whose node data has not
            // been read yet, leads to COORDINATOR_NOT_AVAILABLE.
            HostInfo info = m_cache.m_hostsById.get(hostId);
            if (info == null || info == HostInfo.DUMMY) {
                context.respond(Errors.COORDINATOR_NOT_AVAILABLE);
                return;
            }
            FindCoordinatorResponse response =
                    new FindCoordinatorResponse();
            response.setNodeId(info.m_hostId)
            .setHost(info.getPublicHost())
            .setPort(info.getPublicPort());
            context.respond(response);
        } catch (Throwable t) {
            // Responds before rethrowing so the client is not left waiting for a reply.
            context.respond(Errors.UNKNOWN_SERVER_ERROR);
            throw t;
        }
    }

    /**
     * Builds one result per requested resource, in request order; an unexpected exception aborts
     * the whole request instead of sending a partial response.
     */
    private void handleDescribeConfigsRequest(RequestContext<DescribeConfigsRequestData> context) {
        DescribeConfigsRequestData request = context.getRequest();
        List<DescribeConfigsResource> resources = request.resources();
        DescribeConfigsResponse response = new DescribeConfigsResponse();
        List<DescribeConfigsResponseData.DescribeConfigsResult> results = response.results();
        MetadataCache cache = m_cache;
        try {
            for (DescribeConfigsResource resource : resources) {

                // Specific configuration keys are only logged; the fixed set of entries is
                // returned whatever keys were asked for.
                List<String> keys = resource.configurationKeys();
                if (keys != null && !keys.isEmpty()) {
                    LOG.warn(String.format("DESCRIBE_CONFIGS on %s (%s) requests keys %s", resource.resourceName(),
                            resource.resourceType(), keys.toString()));
                }

                // Topic resources get their retention policy, and every other type goes to
                // describeOtherConfigs, which accepts only brokers.
                if (resource.resourceType() == ConfigResource.Type.TOPIC.id()) {
                    results.add(describeTopicConfigs(context, cache, resource));
                } else {
                    results.add(describeOtherConfigs(context, cache, resource));
                }
            }
            context.respond(response);
        } catch (Throwable t) {
            // don't accidentally forget to respond
            context.abort();
            LOG.error("Encountered unexpected exception while processing request: " + context.getRequest(), t);
        }
    }

    /**
     * Reports only cleanup.policy for a topic, after the same authorization check that METADATA
     * uses, with auto-creation disabled.
     */
    private DescribeConfigsResponseData.DescribeConfigsResult describeTopicConfigs(
            RequestContext<DescribeConfigsRequestData> context,
            MetadataCache cache,
            DescribeConfigsResource resource) {
        assert resource.resourceType() == ConfigResource.Type.TOPIC.id();

        DescribeConfigsResponseData.DescribeConfigsResult result =
                new DescribeConfigsResponseData.DescribeConfigsResult().setErrorCode(Errors.NONE.code());

        result.setResourceName(resource.resourceName());
        result.setResourceType(resource.resourceType());
        List<DescribeConfigsResponseData.DescribeConfigsResourceResult> cResults = result.configs();

        Pair<Errors, Integer> e =
                m_topicPartitionInfo.checkAllowedTopic(context.getAuthenticatedUser(), resource.resourceName(), false);
        if (e.getFirst() != Errors.NONE) {
            result.setErrorCode(e.getFirst().code());
            return result;
        }

        DescribeConfigsResponseData.DescribeConfigsResourceResult cResult =
                new DescribeConfigsResponseData.DescribeConfigsResourceResult();
        cResults.add(cResult);
        cResult.setConfigSource(
                (byte) org.apache.kafka.common.requests.DescribeConfigsResponse.ConfigSource.TOPIC_CONFIG.ordinal());

        // A COMPACT retention policy maps to "compact", and every other policy maps to "delete".
        TopicRetention retention = m_topicPartitionInfo.getTopicRetentionPolicy(resource.resourceName());

        cResult.setName("cleanup.policy");
        cResult.setValue(retention.getPolicy() == TopicRetention.Policy.COMPACT ? "compact" : "delete");
        return result;
    }

    /**
     * Describes a broker whose resource name is its numeric host id, returning read-only static
     * entries for broker.id, listeners and, when one is set, advertised.listeners.
     */
    private DescribeConfigsResponseData.DescribeConfigsResult describeOtherConfigs(
            RequestContext<DescribeConfigsRequestData> context,
            MetadataCache cache,
            DescribeConfigsResource resource) {
        assert resource.resourceType() != ConfigResource.Type.TOPIC.id();

        DescribeConfigsResponseData.DescribeConfigsResult result =
                new DescribeConfigsResponseData.DescribeConfigsResult().setErrorCode(Errors.NONE.code());

        result.setResourceName(resource.resourceName());
        result.setResourceType(resource.resourceType());
        List<DescribeConfigsResponseData.DescribeConfigsResourceResult> cResults = result.configs();

        // Resource types other than TOPIC and BROKER are answered with INVALID_REQUEST.
        if (resource.resourceType() != ConfigResource.Type.BROKER.id()) {
            result.setErrorCode(Errors.INVALID_REQUEST.code());
            return result;
        }

        int hostId;
        try {
            // A broker name such as "3" parses to host id 3, while a name like "abc" is answered
            // with INVALID_REQUEST.
            hostId = Integer.parseInt(resource.resourceName());
        } catch (NumberFormatException e) {
            result.setErrorCode(Errors.INVALID_REQUEST.code());
            return result;
        }

        // Only hosts whose data is present in this cache snapshot can be described.
        if (!cache.m_hostsById.keySet().contains(hostId)) {
            result.setErrorCode(Errors.INVALID_REQUEST.code());
            return result;
        }

        HostInfo info = cache.m_hostsById.get(hostId);
        // host data may not have been retrieved yet
        if (info == null) {
            result.setErrorCode(Errors.INVALID_REQUEST.code());
            return result;
        }
        DescribeConfigsResponseData.DescribeConfigsResourceResult cResult =
                new DescribeConfigsResponseData.DescribeConfigsResourceResult();
        cResults.add(cResult);
        cResult.setConfigSource(
                (byte) org.apache.kafka.common.requests.DescribeConfigsResponse.ConfigSource.STATIC_BROKER_CONFIG
                        .ordinal());
        cResult.setReadOnly(true);

        cResult.setName("broker.id");
        cResult.setValue(resource.resourceName());

        cResult = new DescribeConfigsResponseData.DescribeConfigsResourceResult();
        cResults.add(cResult);
        cResult.setConfigSource(
                (byte) org.apache.kafka.common.requests.DescribeConfigsResponse.ConfigSource.STATIC_BROKER_CONFIG
                        .ordinal());
        cResult.setReadOnly(true);

        cResult.setName("listeners");
        cResult.setValue(HostAndPort.fromParts(info.m_host, info.m_port).toString());

        // Present only when the advertised host is non-blank, matching how getPublicHost decides
        // which address clients are given.
        if (info.hasAdvertisedInterface()) {
            cResult = new DescribeConfigsResponseData.DescribeConfigsResourceResult();
            cResults.add(cResult);
            cResult.setConfigSource(
                    (byte) org.apache.kafka.common.requests.DescribeConfigsResponse.ConfigSource.STATIC_BROKER_CONFIG
                            .ordinal());
            cResult.setReadOnly(true);

            cResult.setName("advertised.listeners");
            cResult.setValue(HostAndPort.fromParts(info.m_advertisedHost, info.m_advertisedPort).toString());
        }
        return result;
    }

    /**
     * Runs the runnable in the executor service and handles any unchecked exceptions that arise while running
     * @param runnable task to run
     */
    private void execute(Runnable runnable) {
        // The executor is read once, because shutdown may null the field concurrently; a null
        // value means the tracker is not running and the task is dropped.
        ListeningExecutorService executorService = m_executorService;
        if (executorService == null) {
            return;
        }

        try {
            ListenableFuture<?> future = executorService.submit(runnable);
            // The listener runs on the completing thread and calls get only to surface an
            // exception thrown by the task, which would otherwise be lost inside the future.
            future.addListener(() -> {
                try {
                    future.get();
                } catch (ExecutionException | InterruptedException e) {
                    LOG.error("Unhandled error encountered in executor", e);
                }
            }, MoreExecutors.directExecutor());
        } catch (RejectedExecutionException e) {
            // Rejection happens once the executor has been shut down, so late callbacks are
            // dropped quietly.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Rejected execution of " + runnable);
            }
        }
    }

    /**
     * One host's registration record; the byte form stored in ZooKeeper is written by serialize
     * and read by the byte-array constructor.
     */
    private static final class HostInfo {
        /**
         * Placeholder for a listed node whose data has not been read yet; callers compare against
         * it by identity, and it is kept out of m_hostsById and out of responses.
         */
        static HostInfo DUMMY = new HostInfo(-1, "", -1, "", -1);
        final int m_hostId;
        final String m_host;
        final int m_port;
        final String m_advertisedHost;
        final int m_advertisedPort;

        /**
         * Reads the fields in the order serialize writes them: an int host id, a short length with
         * UTF-8 host bytes, an int port, then the same layout for the advertised host and port.
         */
        HostInfo(byte[] data) {
            ByteBuf buf = Unpooled.wrappedBuffer(data);
            m_hostId = buf.readInt();
            m_host = buf.readCharSequence(buf.readShort(), StandardCharsets.UTF_8).toString();
            m_port = buf.readInt();
            m_advertisedHost = buf.readCharSequence(buf.readShort(), StandardCharsets.UTF_8).toString();
            m_advertisedPort = buf.readInt();
        }

        HostInfo(int hostId, String host, int port, String advertisedHost, int advertisedPort) {
            m_hostId = hostId;
            m_host = host;
            m_port = port;
            m_advertisedHost = advertisedHost;
            m_advertisedPort = advertisedPort;
        }

        /**
         * For example, host id 3, host "h1", port 9092, with no advertised host, writes 4 + 2 + 2
         * + 4 + 2 + 4 = 18 meaningful bytes, with the advertised port written as -1.
         */
        byte[] serialize() {
            ByteBuf buf = Unpooled.buffer();
            buf.writeInt(m_hostId);
            int index = buf.writerIndex();
            // The length is not known until the string has been encoded, so two bytes are skipped
            // here and filled in by setShort afterwards.
            buf.writerIndex(2 + index); // reserve two bytes to write the length
            // checkedCast throws if the encoded host exceeds Short.MAX_VALUE bytes, which keeps
            // the length prefix readable by readShort.
            short len = Shorts.checkedCast(buf.writeCharSequence(m_host, StandardCharsets.UTF_8));
            buf.setShort(index, len);
            buf.writeInt(m_port);
            index = buf.writerIndex();
            buf.writerIndex(2 + index); // reserve two bytes to write the length
            len = Shorts.checkedCast(buf.writeCharSequence(m_advertisedHost, StandardCharsets.UTF_8));
            buf.setShort(index, len);
            buf.writeInt(m_advertisedPort);
            return buf.array();
        }

        boolean hasAdvertisedInterface() {
            return StringUtils.isNotBlank(m_advertisedHost);
        }

        /**
         * Clients are given the advertised address when one exists, otherwise the bind address;
         * host and port always come from the same source.
         */
        String getPublicHost() {
            return hasAdvertisedInterface() ? m_advertisedHost : m_host;
        }

        int getPublicPort() {
            return hasAdvertisedInterface() ? m_advertisedPort : m_port;
        }

        @Override
        public String toString() {
            return "HostInfo [hostId=" + m_hostId + ", host=" + m_host + ", port=" + m_port + ", public host="
                    + m_advertisedHost + ", public port=" + m_advertisedPort + "]";
        }
    }

    /**
     * At any time, this may be outdated with respect to what is stored in Zookeeper, and it may be outdated
     * with respect to the state of the broker. It should be used as a best effort only.
     */
    static final class MetadataCache {
        /**
         * Keyed by ZooKeeper node sequence number and may contain DUMMY entries.
         */
        final NavigableMap<Integer, HostInfo> m_hosts;
        /**
         * Partition id to its replica host ids, copied from the replica map in handleRootChildren.
         */
        final Map<Integer, List<Integer>> m_partitions;
        /**
         * Derived index from host id to HostInfo, used wherever a host must be found by id.
         */
        final Map<Integer, HostInfo> m_hostsById;

        MetadataCache(NavigableMap<Integer, HostInfo> hosts, Map<Integer, List<Integer>> partitions) {
            m_hosts = hosts;
            m_partitions = partitions;
            ImmutableMap.Builder<Integer, HostInfo> bldr = ImmutableMap.builder();
            // DUMMY entries are skipped, so two pending nodes do not both map to id -1 and collide
            // in the builder.
            for (HostInfo i : m_hosts.values()) {
                if (i != HostInfo.DUMMY) {
                    bldr.put(Integer.valueOf(i.m_hostId), i);
                }
            }
            m_hostsById = bldr.build();
        }
    }

}
