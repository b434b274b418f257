/*
 * Serves Kafka-protocol fetch, list-offsets, init-producer-id and produce requests against
 * catalog-defined topics that are backed by export data sources, and tracks the subscriber
 * sessions that read from them. Each catalog update builds three immutable maps (topics,
 * stream-to-topic names and local topic partition sources) and publishes them together as one
 * TopicMaps snapshot; each handler reads that snapshot once per request, so it never mixes maps
 * from different catalogs. Fetch requests are routed to SubscriberSession objects keyed by an
 * increasing session id, and each session is also indexed by the connection ids it was used on, so
 * that closing a connection can shut down sessions left with no connection. This class holds the
 * polling flag, the executor chosen by the deployment and the shared compaction memory budget, and
 * pushes them to sessions and compactors. updateCatalog with sources reads the configuration that
 * start stores, so start has to have run first.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.InitProducerIdRequestData;
import org.apache.kafka.common.message.ListOffsetsRequestData;
import org.apache.kafka.common.message.ListOffsetsResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.RealGaldeVo;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.E3ThreadPoolRegistry;
import org.galdevo.e3.E3Topic;
import org.galdevo.e3.E3TopicsManager;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.topics.encode.EncodingUtils;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.e3.topics.message.FetchResponse;
import org.galdevo.e3.topics.message.InitProducerIdResponse;
import org.galdevo.e3.topics.message.ListOffsetsResponse;
import org.galdevo.e3.topics.message.ProduceResponse;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.PersistentBinaryDeque;

class TopicsManager implements Component, E3TopicsManager {

    /**
     * Immutable trio of maps that is replaced as a whole through m_topicMaps, so a reader holding
     * one snapshot sees topics, stream mappings and sources from the same catalog update.
     */
    private class TopicMaps {
        private final ImmutableSortedMap<String, E3Topic> m_topics;
        private final ImmutableSortedMap<String, String> m_stream2topicMap;
        private final ImmutableMap<E3TopicPartition, E3ExportDataSource> m_sources;

        /**
         * Empty snapshot in place before the first catalog update, so handlers find no topics
         * instead of null maps.
         */
        TopicMaps() {
            m_topics = ImmutableSortedMap.of();
            m_stream2topicMap = ImmutableSortedMap.of();
            m_sources = ImmutableMap.of();
        }

        TopicMaps(ImmutableSortedMap<String, E3Topic> topics,
                ImmutableSortedMap<String, String> stream2topicMap, ImmutableMap<E3TopicPartition, E3ExportDataSource> sources) {
            m_topics = topics;
            m_stream2topicMap = stream2topicMap;
            m_sources = sources;
        }

        ImmutableSortedMap<String, E3Topic> getTopics() {
            return m_topics;
        }

        ImmutableSortedMap<String, String> getStream2TopicMap() {
            return m_stream2topicMap;
        }

        ImmutableMap<E3TopicPartition, E3ExportDataSource> getSources() {
            return m_sources;
        }
    }

    // keeps track of topics, stream->topic mappings and topic sources
    private final AtomicReference<TopicMaps> m_topicMaps = new AtomicReference<>(new TopicMaps());
    /**
     * Read when fetches arrive and when sessions are created; a session created while this is true
     * starts polling immediately.
     */
    private volatile boolean m_isPollingEnabled;
    /**
     * Name of the deployment thread pool last applied. It stays null until a catalog names a pool,
     * and updateCatalog compares against it to skip re-wiring when the name is unchanged.
     */
    private volatile String  m_thPoolName = null;
    /**
     * Executor handed to new sessions and used to run produce requests; start installs the default
     * pool only if nothing has set one yet.
     */
    private final AtomicReference<ThreadPoolExecutor> m_thPool = new AtomicReference<>();
    static final int NULL_SESSION_ID = 0;
    static final int NULL_EPOCH = 0; //Session is closing
    static final int FULL_FETCH_EPOCH = -1; //Sessionless and full request
    /**
     * Session id counter; incrementAndGet makes the first issued id 1, so issued ids start above
     * NULL_SESSION_ID, which clients send to ask for a new session.
     */
    private final AtomicInteger m_sessionId                                     = new AtomicInteger(NULL_SESSION_ID);
    /**
     * Live sessions by id; concurrent because fetch handling, transient-fetch callbacks and
     * disconnect handling all touch it without sharing one lock.
     */
    private final Map<Integer, SubscriberSession> m_subscribers                 = new ConcurrentHashMap<>();
    /**
     * Connection id to the sessions used on that connection. It is a plain HashMap, and its
     * updates are made while holding this object's monitor.
     */
    private final Map<String, Map<Integer, SubscriberSession>> m_subscriberConnections = new HashMap<>();
    private final TopicEncodingManager                            m_encodingManager = new TopicEncodingManager();
    /**
     * Set by startListeners and passed to every produce handler.
     */
    private ClientInterface m_clientInterface = null;
    /**
     * Becomes true once this host is promoted; only then does updateSources delete schema registry
     * subjects for removed topic sources.
     */
    private volatile boolean m_isLeader = false;
    private volatile TopicsConfiguration m_configuration;
    /**
     * Compaction memory budget shared by every TopicCompactor built in createCompactor; start
     * changes it by the difference in configured buffer size.
     */
    private final AtomicLong m_availableCompactionMemory = new AtomicLong();

    /**
     * Registers the topic statistics source with the global stats agent at construction, before
     * start or any catalog update has run.
     */
    TopicsManager() {
        //Register Topic Stats
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.TOPIC, new TopicStatsSource(this));
    }

    @Override
    public String toString() {
        // Sizes are read without the monitor and are used only for log prefixes.
        return "(subs:" + m_subscribers.size() + ", conns:" + m_subscriberConnections.size() + ")";
    }

    @Override
    public void enablePolling() {
        m_isPollingEnabled = true;
        if (m_subscribers.isEmpty()) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " no subscribers to enable ");
            }
        } else {
            TopicsGateway.LOG.info(this + " enabling polling ...");
        }

        for (SubscriberSession s : m_subscribers.values()) {
            s.enablePolling();
        }
    }

    @Override
    public CountDownLatch disablePolling() {
        m_isPollingEnabled = false;
        if (m_subscribers.isEmpty()) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " no subscribers to disable");
            }
        } else {
            TopicsGateway.LOG.info(this + " disabling polling ...");
        }

        // The values are copied first so the latch count matches exactly the sessions iterated,
        // even if the map changes meanwhile.
        ArrayList<SubscriberSession> sessions = new ArrayList<>(m_subscribers.values());
        CountDownLatch latch = new CountDownLatch(sessions.size());
        for (SubscriberSession s : sessions) {
            s.disablePolling(latch);
        }

        return latch;
    }

    @Override
    public void updateCatalog(CatalogContext catalogContext) {
        // Keeps the currently published sources. This is only valid when the topic names are
        // unchanged, which the two-argument form asserts.
        updateCatalog(catalogContext, null);
    }

    @Override
    public void updateCatalog(CatalogContext catalogContext, Map<E3TopicPartition, E3ExportDataSource> sources) {
        CatalogMap<Topic> topics = catalogContext.getDatabase().getTopics();
        Function<String, Procedure> procedureMapper = RealGaldeVo.createProcedureMapper(catalogContext.getDatabase());
        // Topic keys are ordered case-insensitively, so lookups ignore case; callers that need
        // exact case compare getTypeName afterwards.
        ImmutableSortedMap.Builder<String, E3Topic> topicBuilder = ImmutableSortedMap.orderedBy(String.CASE_INSENSITIVE_ORDER);
        // Stream names keep natural, case-sensitive ordering, unlike the topic keys.
        ImmutableSortedMap.Builder<String, String> streamBuilder = ImmutableSortedMap.naturalOrder();

        Set<String> newTopics = new HashSet<>();
        for (Topic topic : topics) {
            E3Topic e3Topic = null;
            String procName = topic.getProcedurename(); // presence of proc denotes a sink topic
            // A topic naming a procedure that the mapper resolves becomes a sink topic; a blank
            // name, or a procedure that is not found, leads to the plain topic built below.
            if (!StringUtils.isBlank(procName)) {
                Procedure proc = procedureMapper.apply(procName);
                if (proc != null) {
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debug("Create sink topic " + topic.getTypeName() + " with proc " + procName);
                    }
                    e3Topic = E3Topic.createSink(m_encodingManager, topic, proc);
                } else if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug(this + " sink topic " + topic.getTypeName() + " missing proc " + procName);
                }
            }

            if (e3Topic == null) {
                e3Topic = new E3Topic(topic, null);
            }

            topicBuilder.put(topic.getTypeName(), e3Topic);
            // Only topics with a stream get a stream-to-topic entry, and updateSources keeps only
            // sources whose table is one of these streams.
            if (!StringUtils.isEmpty(topic.getStreamname())) {
                streamBuilder.put(topic.getStreamname(), topic.getTypeName());
            }
            newTopics.add(topic.getTypeName());
        }

        // Without new sources the old source map is reused, so the new topic names must be exactly
        // those already published.
        assert (sources != null || ((sources == null) && m_topicMaps.get().getTopics().keySet().equals(newTopics)));

        ImmutableSortedMap<String, E3Topic> e3Topics = topicBuilder.build();
        ImmutableSortedMap<String, String> stream2topic = streamBuilder.build();
        // Defaults to the existing sources; this is replaced only when new sources are given.
        ImmutableMap<E3TopicPartition, E3ExportDataSource> topicSources = m_topicMaps.get().getSources();

        if (sources != null) {
            topicSources = updateSources(sources, stream2topic);

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " updated topic sources: " + topicSources.keySet());
            }

            // The segment roll time limit comes from the configuration set by start and is pushed
            // to every source that was kept.
            long segmentRollTimeLimit = m_configuration.getConfigValue(TopicsConfiguration.Entry.TOPIC_SEGMENT_ROLL_TIME);
            topicSources.values().stream().forEach(d -> d.setSegmentRollTimeLimit(segmentRollTimeLimit));
        }

        // publish the new maps
        m_topicMaps.set(new TopicMaps(e3Topics, stream2topic, topicSources));

        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicMaps topicMaps = m_topicMaps.get();
            TopicsGateway.LOG.debug(this + " updated topics:  " + topicMaps.getTopics().keySet());
            TopicsGateway.LOG.debug(this + " updated sources: " + topicMaps.getSources().keySet());
            TopicsGateway.LOG.debug(this + " updated mappings: " + topicMaps.getStream2TopicMap());
        }

        // Runs after publishing so that it reads the new snapshot.
        applyTopics(catalogContext);

        TopicsType topicsType = catalogContext.getDeployment().getTopics();
        // A deployment without a topics section leaves the executor and the sessions as they are.
        if (topicsType == null) {
            return;
        }

        String thPoolName = topicsType.getThreadpool();
        // An unchanged name returns early, including null both times. For example, a first catalog
        // without a threadpool keeps the default pool that start installed.
        if (Objects.equals(m_thPoolName, thPoolName)) {
            return;
        }

        if (!StringUtils.isEmpty(thPoolName)) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " set threadpool to " + thPoolName);
            }

            // Reuses a pool already registered under this name; otherwise it creates one sized
            // from the catalog's thread pool definition of the same name.
            ThreadPoolExecutor thPool = E3ThreadPoolRegistry.instance().getThreadPool(thPoolName);
            if (thPool == null) {
                int threadPoolSize = CatalogUtil.getThreadPools(catalogContext).get(thPoolName).getSize();
                thPool = E3ThreadPoolRegistry.instance().addThreadPool(thPoolName, threadPoolSize);
            }

            m_thPool.set(thPool);
        } else {
            // An empty name selects the registry's default pool.
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " set threadpool to default threadpool");
            }
            m_thPool.set(E3ThreadPoolRegistry.instance().getDefaultThreadPool());
        }

        // The name is recorded only after m_thPool holds the matching executor.
        m_thPoolName = thPoolName;

        ThreadPoolExecutor thPool = m_thPool.get();
        // Existing sessions move to the new executor; sessions created later pick it up from
        // m_thPool in createSubscriberSession.
        for (SubscriberSession s : m_subscribers.values()) {
            s.setExecutor(thPool);
        }

        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " updated threadpool of active sessions");
        }
    }

    /**
     * Keeps only sources whose table is a topic stream and whose partition is local. Topic sources
     * on non-local partitions are collected as unused and detached, and sources of streams that
     * belong to no topic are dropped with no further action. Example: stream S maps to topic T,
     * partition 0 is local and partition 1 is not; 0 is kept and 1 goes to unused.
     */
    private ImmutableMap<E3TopicPartition, E3ExportDataSource> updateSources(Map<E3TopicPartition, E3ExportDataSource> newSources,
                                   ImmutableSortedMap<String, String> stream2topic) {
        // Expects polling to be disabled, so no session is fetching while sources are unassigned.
        assert !m_isPollingEnabled;
        assert newSources != null;

        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " updating sources with: " + newSources.keySet());
        }

        ImmutableMap.Builder<E3TopicPartition, E3ExportDataSource> builder = ImmutableMap.builder();
        List<E3ExportDataSource> unused = new ArrayList<>();
        for (Map.Entry<E3TopicPartition, E3ExportDataSource> e: newSources.entrySet()) {
            E3ExportDataSource source = e.getValue();
            if (stream2topic.containsKey(source.getTableName()) && source.isLocalPartition()) {
                builder.put(e);
            } else if (stream2topic.containsKey(source.getTableName())) {
                unused.add(source); // disabled stream
            }
        }

        if (!unused.isEmpty()) {
            // Only the promoted host deletes the key and value schema subjects of each unused
            // source's topic.
            if (m_isLeader) {
                unused.forEach(source -> {
                    String topicName = stream2topic.get(source.getTableName());
                    deleteAvroSubject(EncodingUtils.generateSchemaRegistryKeySubject(topicName));
                    deleteAvroSubject(EncodingUtils.generateSchemaRegistryValueSubject(topicName));
                });
            }

            // Each session is asked to drop the unused sources; a failure in one session is logged
            // and the remaining sessions still get the call.
            for (SubscriberSession s : m_subscribers.values()) {
                try {
                    s.unassign(unused);
                } catch (Exception ex) {
                    TopicsGateway.LOG.error(this + " failed to unassign topics " + unused +
                            " from " + s, ex);
                }
            }

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " removed topic sources: " + unused);
            }
        }

        return builder.build();
    }

    /**
     * Binds each published source to the topic found through the stream-to-topic map. The
     * compactor factory is passed as a lambda, so createCompactor reads the configuration when the
     * source calls it, not here.
     */
    private void applyTopics(CatalogContext catalogContext) {
        TopicMaps topicMaps = m_topicMaps.get();
        for (E3ExportDataSource source : topicMaps.getSources().values()) {
            String topicName = topicMaps.getStream2TopicMap().get(source.getTableName());
            source.applyTopic(
                    topicMaps.getTopics().get(topicName),
                    true,
                    () -> createCompactor(source)
            );
        }
    }

    private void deleteAvroSubject(String name) {
        // A false return from deleteSchema is only logged at debug level. An IOException is logged
        // as a warning and not rethrown, so a failed deletion does not stop the source update.
        try {
            if(!GaldeVo.instance().getAvroSerde().deleteSchema(name)) {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug(this + " unable to delete schemas with subject " + name +
                            " registry not enabled");
                }
            }
        } catch (IOException e) {
            TopicsGateway.LOG.warn(this + " error deleting schemas with subject " + name, e);
        }
    }

    @Override
    // auth user against topic, return Errors code and Authorized Operations bit, <topic, autoCreate>
    public Pair<Errors, Integer> checkAllowedTopic(AuthUser authUser, String topicName, boolean autoCreate) {

        // The name is trimmed, and because topic lookup ignores case, the exact-case check treats
        // "orders" as unknown when the topic is "ORDERS". An unknown topic reports an
        // authorization failure when autoCreate is requested and unknown topic otherwise, with
        // zero operation bits.
        topicName = topicName.trim();
        E3Topic e3Topic = m_topicMaps.get().getTopics().get(topicName);
        if (e3Topic == null || !topicName.equals(e3Topic.getTypeName())) {
            return Pair.of(autoCreate ? Errors.TOPIC_AUTHORIZATION_FAILED : Errors.UNKNOWN_TOPIC_OR_PARTITION, 0);
        }

        // An authorized user gets READ on a source topic, WRITE on a sink topic (both on a topic
        // that is both) and DESCRIBE_CONFIGS always; these are then packed into bits. Any role
        // error returns that error with zero bits.
        Set<AclOperation> validAclOperations = new HashSet<>();
        Errors errAuth = e3Topic.checkRoles(authUser);
        if (errAuth == Errors.NONE) {
            // source means we read from it
            if (e3Topic.isSource()) {
                validAclOperations.add(AclOperation.READ);
            }
            if (e3Topic.isSink()) {
                validAclOperations.add(AclOperation.WRITE);
            }
            validAclOperations.add(AclOperation.DESCRIBE_CONFIGS);
            return Pair.of(Errors.NONE, TopicUtils.validAclOperationsToBits(validAclOperations));
        } else {
            return Pair.of(errAuth, 0);
        }
    }

    @Override
    public Collection<String> getAllowedTopics(AuthUser authUser)  {

        Set<String> checked = new HashSet<>();
        List<String> result = new ArrayList<>();
        // Checks each published topic name with autoCreate false and keeps the ones with no error;
        // the result follows the map's case-insensitive order.
        Set<String> topicNames = m_topicMaps.get().getTopics().keySet();
        for (String topicName : topicNames) {
            if (checked.add(topicName)) {
                if (checkAllowedTopic(authUser, topicName, false).getFirst() == Errors.NONE) {
                    result.add(topicName);
                }
            }
        }
        return result;
    }

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        // Each registration binds an API key to a request constructor, a handler and an
        // error-response builder; fetch errors become a FetchResponse carrying the error.
        registry.register(
                ApiVersions.of(ApiKeys.FETCH),
                FetchRequestData::new,
                this::handleFetchRequest,
                (e, m) -> new FetchResponse(e));

        // List-offsets errors have no response builder; the handler itself aborts the request on
        // unexpected failures.
        registry.register(
                ApiVersions.of(ApiKeys.LIST_OFFSETS),
                ListOffsetsRequestData::new,
                this::handleListOffsets,
                (e, m) -> null);

        // Create a producerId for idempotence. galdevo is not idempotent, just answer "invalid"
        // if any producer tries
        registry.register(
                ApiVersions.of(ApiKeys.INIT_PRODUCER_ID),
                InitProducerIdRequestData::new,
                this::handleInitProducerId,
                (e, m) -> null);

        // Produce errors are answered per partition by the factory below.
        registry.register(
                ApiVersions.of(ApiKeys.PRODUCE),
                ProduceRequestData::new,
                this::handleProduceRequest,
                new ErrorResponseFactory<ProduceRequestData, ProduceResponse>() {
                    @Override
                    public ProduceResponse apply(Errors error, String message) {
                        return null;
                    }

                    @Override
                    public ProduceResponse apply(ProduceRequestData request, Errors error) {
                        ProduceResponse response = new ProduceResponse();
                        ProduceResponseData.TopicProduceResponseCollection topicResponses = response.responses();
                        for (ProduceRequestData.TopicProduceData topicRequest : request.topicData()) {
                            ProduceResponseData.TopicProduceResponse topicResponse =
                                    new ProduceResponseData.TopicProduceResponse()
                                        .setName(topicRequest.name());
                            List<ProduceResponseData.PartitionProduceResponse> partitionResponses =
                                    topicResponse.partitionResponses();
                            for (ProduceRequestData.PartitionProduceData partitionRequest : topicRequest.partitionData()) {
                                partitionResponses.add(new ProduceResponseData.PartitionProduceResponse()
                                        .setIndex(partitionRequest.index())
                                        .setErrorCode(error.code()));
                            }
                            topicResponses.add(topicResponse);
                        }
                        return response;
                    }
                });
    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {

        TopicsConfiguration previous = m_configuration;
        m_configuration = configuration;

        ExportManagerInterface em = GaldeVo.getExportManager();
        assert (em instanceof E3ExportManager);
        PersistentBinaryDeque.setupRetentionPolicyMgr(configuration.getConfigValue(TopicsConfiguration.Entry.RETENTION_POLICY_THREADS),
                configuration.getConfigValue(TopicsConfiguration.Entry.COMPACTION_THREADS));
        E3ExportManager e3em = (E3ExportManager) em;
        e3em.setTopics(this);

        // default threadpool; can be changed by a catalog update
        if (m_thPool.compareAndSet(null, E3ThreadPoolRegistry.instance().getDefaultThreadPool())) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " initialized threadpool to default threadpool");
            }

        }

        // Adds the change in buffer size, not the new size. Example: a first start with 64 adds
        // 64, and a later start moving from 64 to 48 adds -16.
        m_availableCompactionMemory.getAndAdd(configuration.getConfigValue(TopicsConfiguration.Entry.COMPACTION_BUFFER_SIZE) -
                (previous == null ? 0 : previous.getConfigValue(TopicsConfiguration.Entry.COMPACTION_BUFFER_SIZE)));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void startListeners(ClientInterface cif, int myHostId) {
        m_clientInterface = cif;
    }

    @Override
    public void notifyPromoted() {
        m_isLeader = true;
    }

    public List<TopicStatsSource.StatsRow> getTopicStats() {
        // Collects one statistics future per qualifying source from the current snapshot and waits
        // for all of them.
        Map<E3TopicPartition, E3ExportDataSource> sources = m_topicMaps.get().getSources();
        List<ListenableFuture<TopicStatsSource.StatsRow>> tasks = new ArrayList<>(sources.size());
        for (E3ExportDataSource source: sources.values()) {
            // Single-partition sources report only from partition 0 or lower, giving one row for
            // such a topic; multi-partition topic sources each add a row. Example: a
            // single-partition topic with sources on partitions 0 and 3 reports only from 0.
            if (source.isTopic() && (!source.isSinglePartition() || source.getTopicPartition().partition() <= 0)) {
                tasks.add(source.getTopicStatsRow());
            }
        }
        try {
            if (!tasks.isEmpty()) {
                // Blocks until every row is ready; any failure is logged and an empty list is
                // returned, as it is when nothing qualifies.
                return Futures.allAsList(tasks).get();
            }
        } catch(Exception e) {
            TopicsGateway.LOG.error("Unexpected exception retrieving topic stats.", e);
        }

        return ImmutableList.of();
    }

    @Override
    public void shutdown() {
        // Shuts down each session but leaves the session and connection maps as they are.
        for (SubscriberSession s : m_subscribers.values()) {
            s.shutdown();
        }
    }

    @Override
    public void processTopicControl(String topic, StreamControlOperation operation, Set<Integer> leaderOfPartitions, VoltTable results) {
        boolean allTopics = StringUtil.isEmpty(topic);

        TopicsGateway.LOG.info("Topic " + operation + " on: " + (allTopics ? "all topics" : topic));

        Map<E3TopicPartition, E3ExportDataSource> topicSources = m_topicMaps.get().getSources();
        final List<E3ExportDataSource> sources =
                topicSources.values().stream()
                        .filter(s ->
                                (allTopics || s.getTableName().equalsIgnoreCase(topic)) &&
                                        leaderOfPartitions.contains(s.getPartitionId()))
                        .collect(Collectors.toList());

        // A named topic with no matching source here gets a single FAILED row with partition -1;
        // when all topics are requested and none match, no row is added.
        if (sources.isEmpty() && !allTopics) {
            results.addRow(topic, -1, "FAILED", topic + " is not a topic");
            return;
        }

        if (TopicsGateway.LOG.isDebugEnabled()) {
            List<String> topicsAffected = sources.stream().map(s -> s.getTableName() + ":" + s.getPartitionId()).collect(Collectors.toList());
            TopicsGateway.LOG.debug("Topic " + operation + " on:" + topicsAffected);
        }

        // Every operation is started before the first one is awaited.
        Map<E3TopicPartition, CompletableFuture<Boolean>> controls = new HashMap<>();

        // trigger all
        sources.forEach(s -> controls.put(new E3TopicPartition(s.getTableName(), s.getPartitionId()),
                        s.processTopicControl(operation))
        );

        // process all results
        for (Map.Entry<E3TopicPartition, CompletableFuture<Boolean>> entry : controls.entrySet()) {
                try {
                    // A true result adds a SUCCESS row, a false or null result adds no row, and an
                    // exception while waiting adds a FAILED row with its message.
                    if (Boolean.TRUE.equals(entry.getValue().get())) {
                        results.addRow(entry.getKey().topic(), entry.getKey().partition(), "SUCCESS", "");
                    }
                } catch (Exception ex) {
                    results.addRow(entry.getKey().topic(), entry.getKey().partition(), "FAILED", ex.getMessage());
                }
        }
    }

    public TopicEncodingManager getEncodingsManager() {
        return m_encodingManager;
    }

    private void handleListOffsets(RequestContext<ListOffsetsRequestData> context)  {
        // Takes one snapshot and passes its maps, so every partition in the request is answered
        // from the same catalog; any throwable aborts the request and is logged.
        try {
            TopicMaps topicMaps = m_topicMaps.get();
            handleListOffsetsImpl(context, topicMaps.getSources(), topicMaps.getTopics(), topicMaps.getStream2TopicMap());
        } catch (Throwable t) {
            context.abort();
            TopicsGateway.LOG.error(this + " got an unexpected exception while processing request from: "
                    + context.getRequest(), t);
        }
    }

    private void handleListOffsetsImpl(
            RequestContext<ListOffsetsRequestData> context,
            ImmutableMap<E3TopicPartition, E3ExportDataSource> sources,
            ImmutableMap<String, E3Topic> topics,
            ImmutableMap<String, String> stream2topic)
            throws IOException {

        assert sources != null;
        ListOffsetsRequestData req = context.getRequest();

        if (TopicsGateway.LOG.isTraceEnabled()) {
            TopicsGateway.LOG.trace(this + ", from: " + context.getRequesterInfo() + ", handling: " + req);
        }

        // Responses are grouped by topic and then partition; a partition repeated in the request
        // reuses the same response object, so it is answered once.
        Map<String, Map<Integer, ListOffsetsResponseData.ListOffsetsPartitionResponse>> topicResponses = new HashMap<>();

        for (ListOffsetsRequestData.ListOffsetsTopic lot : req.topics()) {
            String topicName = lot.name();
            E3Topic topic = topics.get(topicName);
            for (ListOffsetsRequestData.ListOffsetsPartition lop : lot.partitions()) {
                int partition = lop.partitionIndex();
                Map<Integer, ListOffsetsResponseData.ListOffsetsPartitionResponse> partResponses = topicResponses.computeIfAbsent(topicName, m -> new HashMap<>());
                ListOffsetsResponseData.ListOffsetsPartitionResponse lopr = partResponses.computeIfAbsent(partition, l -> new ListOffsetsResponseData.ListOffsetsPartitionResponse()
                        .setPartitionIndex(partition));

                // The exact-case check matches checkAllowedTopic: a name that differs only in case
                // is unknown.
                if (topic == null || !topic.getTypeName().equals(topicName)) {
                    lopr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                } else if (!topic.isSource()) {
                    lopr.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                } else {

                    // Sources are keyed by stream name and partition, so the topic's stream name
                    // is used to find the source.
                    E3TopicPartition topicP = new E3TopicPartition(topic.getStreamName(), partition);
                    E3ExportDataSource source = sources.get(topicP);
                    // The source's own topic name must also equal the requested name, or the
                    // partition is reported unknown.
                    if (source == null || !source.getTopicName().equals(topicName)) {
                        lopr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                    } else {
                        // Example: with a tuple count of 10, timestamp -1 yields 11; any other
                        // timestamp, including -2, yields the coordinator's start sequence number.
                        long ts = lop.timestamp();
                        // -1 requests the latest offset
                        long offset = ts == -1L ? source.getTupleCount() + 1 /* next available */
                                                : source.getCoordinator().getStartSeqNo();
                        // the protocol before version 1 required List<Long>
                        if (context.getRequestHeader().requestApiVersion() > 0) {
                            lopr.setOffset(offset);
                        } else {
                            lopr.oldStyleOffsets().add(offset);
                        }
                    }
                }
            }
        }

        // Flattens the grouped map into protocol topic responses; the order of topics and
        // partitions follows HashMap iteration, not the request.
        List<ListOffsetsResponseData.ListOffsetsTopicResponse> llotr = new ArrayList<>(topicResponses.size());
        for (Map.Entry<String, Map<Integer, ListOffsetsResponseData.ListOffsetsPartitionResponse>> e : topicResponses.entrySet()) {
            List<ListOffsetsResponseData.ListOffsetsPartitionResponse> llopr = new ArrayList<>(e.getValue().size());
            for (ListOffsetsResponseData.ListOffsetsPartitionResponse lopr : e.getValue().values()) {
                llopr.add(lopr);
            }

            ListOffsetsResponseData.ListOffsetsTopicResponse lotr = new ListOffsetsResponseData.ListOffsetsTopicResponse()
                    .setName(e.getKey()).setPartitions(llopr);
            llotr.add(lotr);
        }

        ListOffsetsResponse resp = new ListOffsetsResponse();
        resp.setTopics(llotr);

        if (TopicsGateway.LOG.isTraceEnabled()) {
            TopicsGateway.LOG.trace(this + ", to: " + context.getRequesterInfo() + ", replying: " + resp);
        }

        context.respond(resp);
    }

    private void handleInitProducerId(RequestContext<InitProducerIdRequestData> context)  {
        // Always answers INVALID_REQUEST, so a producer can never obtain an id for idempotent
        // writes.
        try {
            InitProducerIdResponse response = new InitProducerIdResponse();
            response.setErrorCode(Errors.INVALID_REQUEST.code());
            context.respond(response);
        } catch (Throwable t) {
            context.abort();
            TopicsGateway.LOG.error(this + " got an unexpected exception while processing request from: "
                    + context.getRequest(), t);
        }
    }


    private void handleFetchRequest(RequestContext<FetchRequestData> context)   {

        try {
            final String ccnId = context.getRequesterInfo();
            SubscriberSession subs = null;

            int sessionId = context.getRequest().sessionId();
            int epoch = context.getRequest().sessionEpoch();
            boolean isTransient = false;
            final String clientId = context.getRequestHeader().clientId();

            // Fetches are refused before any session is created or looked up while polling is
            // disabled.
            if (!m_isPollingEnabled) {
                SubscriberSession.replyFetchFailure(context, Errors.BROKER_NOT_AVAILABLE);
                return;
            }

            // session = 0, epoch = -1: old fetch, no session
            // session = 0, any other epoch: new session
            // session > 0 and epoch = 0: close session and start a new one
            // session > 0 and any other epoch: existing session

            if (sessionId == NULL_SESSION_ID && epoch == FULL_FETCH_EPOCH) {
                // A sessionless full fetch gets a throwaway session that the callback from
                // getTransientFetchCallback removes once its poll completes.
                isTransient = true;
                subs = createSubscriberSession(clientId, isTransient);
            } else if (sessionId == NULL_SESSION_ID) {
                subs = createSubscriberSession(clientId);
            } else {
                // A positive id must name a live session; an unknown id answers
                // FETCH_SESSION_ID_NOT_FOUND.
                subs = m_subscribers.get(sessionId);
                if (subs == null) {
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debug(this + ", from: " + context.getRequesterInfo() + ", attempted a fetch on an unknown session: " + sessionId);
                    }
                    SubscriberSession.replyFetchFailure(context, Errors.FETCH_SESSION_ID_NOT_FOUND);
                    return;

                } else if (epoch == NULL_EPOCH) {
                    // Epoch 0 on a known session closes it and replaces it with a new session
                    // under a new id.
                    removeSubscriberSession(subs);
                    subs = createSubscriberSession(clientId);

                }
            }

            // track connections
            trackSubscriberConnection(ccnId, context, subs);

            // One snapshot supplies both topics and sources to the session for this request.
            TopicMaps topicMaps = m_topicMaps.get();
            subs.handleFetchRequest(context, topicMaps.getTopics(), topicMaps.getSources(), isTransient ? getTransientFetchCallback(subs) : null);
        } catch (Throwable t) {
            context.abort();
            TopicsGateway.LOG.error(this + ", from: " + context.getRequesterInfo() + " got an unexpected exception while processing request", t);
        }
    }

    private PollCallback getTransientFetchCallback(SubscriberSession subs) {
        // Removes the transient session whether the poll completed with a result or with a
        // throwable.
        return new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Throwable t) {
                assert subs.isTransient() : subs + " must be a transient session";
                removeSubscriberSession(subs);
            }
        };
    }

    private SubscriberSession createSubscriberSession(String clientId) {
        return createSubscriberSession(clientId, false);
    }

    private SubscriberSession createSubscriberSession(String clientId, boolean isTransient) {
        // The session gets a fresh id and the executor current at creation; a later pool change
        // reaches it through updateCatalog.
        final int sessionId = m_sessionId.incrementAndGet();
        SubscriberSession subs = new SubscriberSession(clientId, sessionId, isTransient, m_encodingManager, m_thPool.get());
        // Ids come from the counter, so a collision is not expected; it is only asserted.
        final SubscriberSession prev = m_subscribers.putIfAbsent(sessionId, subs);
        assert prev == null : "Subscriber already exists " + prev;
        // Starts polling at once if polling is already enabled, matching what enablePolling does
        // for existing sessions.
        if (m_isPollingEnabled) {
            subs.enablePolling();
        }
        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " added subscriber session: " + subs);
        }
        return subs;
    }

    private void removeSubscriberSession(SubscriberSession subs) {
        // Removes the session from the id map first, then from each of its connections under the
        // monitor, and shuts it down last.
        m_subscribers.remove(subs.getSessionId());

        // remove subscribers from all connections
        for (String ccnId : subs.getConnections()) {
            synchronized (this) {
                Map<Integer, SubscriberSession> sessMap = m_subscriberConnections.get(ccnId);
                // A connection id that is no longer in the map is only logged, for example when
                // the connection closed before this removal.
                if (sessMap == null) {
                    TopicsGateway.LOG.info(this + " removed from unknown connection " + ccnId);
                } else {
                    sessMap.remove(subs.getSessionId());
                }
            }
        }

        subs.shutdown();

        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " removed subscriber session: " + subs);
        }
    }

    /**
     * The first request on a connection creates its session map and registers exactly one close
     * callback for that connection, which calls onSubscriberDisconnect.
     */
    private synchronized void trackSubscriberConnection(String ccnId, RequestContext<?> context, SubscriberSession subs) {
        Map<Integer, SubscriberSession> sessMap = m_subscriberConnections.get(ccnId);
        if (sessMap == null) {
            TopicsGateway.LOG.info(this + " added new connection: " + ccnId);
            sessMap = new HashMap<>();
            m_subscriberConnections.put(ccnId, sessMap);
            context.registerOnCloseCallback(new Runnable() {
                @Override
                public void run() {
                    onSubscriberDisconnect(ccnId);
                }
            });
        }
        // Links both ways, the connection to the session and the session to the connection, so
        // either side can be undone later.
        sessMap.put(subs.getSessionId(), subs);
        subs.connect(ccnId);
    }

    /**
     * Drops the connection's map and detaches each of its sessions; sessions left with no
     * connection are removed and shut down. Any exception is logged and not rethrown.
     */
    private synchronized void onSubscriberDisconnect(String ccnId) {
        try {
            // An unknown connection is logged and ignored, so a second close for the same
            // connection does nothing.
            if (!m_subscriberConnections.containsKey(ccnId)) {
                TopicsGateway.LOG.info(this + " disconnected unknown connection: " + ccnId);
                return;
            }

            // disconnect the subs from this connection
            Map<Integer, SubscriberSession> subscriberMap = m_subscriberConnections.remove(ccnId);

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " disconnected connection: " + ccnId);
            }

            // clear subscriber sessions of the disconnected connection
            ArrayList<SubscriberSession> orphaned = new ArrayList<>();
            for (SubscriberSession subs : subscriberMap.values()) {
                // computeIfPresent calls disconnect atomically for the session's entry and removes
                // the entry when disconnect returns 0. A null result means either it was removed
                // here or it was already gone from m_subscribers; both kinds are collected for
                // shutdown.
                if (null == m_subscribers.computeIfPresent(subs.getSessionId(), (k, v) -> (v.disconnect(ccnId) == 0 ? null : v))) {
                    orphaned.add(subs);
                }
            }

            for (SubscriberSession subs: orphaned) {
                if (subs.getConnections().size() > 0) {
                }
                // Shutdown runs after the map updates, outside the remapping function.
                subs.shutdown();
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug(this + " removed subscriber session: " + subs + " on disconnect connection: " + ccnId);
                }
            }
        } catch (Exception ex) {
            TopicsGateway.LOG.error(this + " failed to disconnect connection: " + ccnId, ex);
        }
    }

    private void handleProduceRequest(RequestContext<ProduceRequestData> context)   {
        // Runs the produce request on the current executor, passing that executor and the topic
        // map taken now; a catalog update after dispatch does not change the topics this request
        // uses.
        ThreadPoolExecutor tpe = m_thPool.get();
        tpe.execute(new ProduceRequestHandler(tpe,
                context,
                m_clientInterface,
                m_configuration,
                m_topicMaps.get().getTopics()));
    }

    private TopicCompactor createCompactor(E3ExportDataSource source) {
        // Builds a compactor for the source's topic and partition that reads the delete retention
        // from the current configuration, draws on the shared compaction memory budget, and
        // receives setLastDeletePoint as a callback into the source.
        return new TopicCompactor(new TopicPartition(source.getTopicName(), source.getPartitionId()),
                m_configuration.getConfigValue(TopicsConfiguration.Entry.COMPACTION_DELETE_RETENTION_MS),
                m_availableCompactionMemory,
                source::setLastDeletePoint);
    }
}
