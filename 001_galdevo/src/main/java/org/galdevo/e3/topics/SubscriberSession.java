/*
 * Runs one client fetch session that reads rows from export data sources through the Kafka fetch
 * protocol. A request is checked against the session state and epoch, and its listed and forgotten
 * partitions are merged into per-partition infos kept across requests. From those infos it builds
 * a PollRequest for its ConsumerProxy and replies when the poll completes. Control runs
 * handleFetchRequest, checkFetchRequest, handleFetchRequestImpl and updateSessionMembership, then
 * either handleEmptyPoll or the poll callback (handlePollCallback down to
 * handlePollPartitionResult), and ends with exitPoll and a reply. The state goes STOPPED to READY
 * through enablePolling and READY to RUNNING when a fetch starts; exitPoll returns it to READY, or
 * to STOPPED after disablePolling. A fetch is accepted only in READY, and unassign expects
 * STOPPED.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.voltcore.logging.Level;
import org.voltcore.memory.DBBPool;
import org.galdevo.GaldeVo;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3Topic;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionRequest;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollRequest;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.e3.topics.encode.TopicTranscoder;
import org.galdevo.e3.topics.message.FetchResponse;
import org.galdevo.export.ExportSequenceNumberTracker;

/**
 * Session state, the epoch and m_infos are changed mostly under this instance's monitor, because
 * poll completions arrive on the proxy's executor threads, not the request thread.
 */
class SubscriberSession {

    /**
     * Per-partition byte limit applied when a fetch partition asks for 0 partitionMaxBytes: 1024 *
     * 1024 = 1,048,576 bytes.
     */
    public final static int MAX_PARTITION_BYTES_DEFAULT = 1024 * 1024;  // 1 MB
    /**
     * Interval for the rate-limited logs written while handling poll results, so a failing
     * partition logs at most once per period.
     */
    private final static int LOG_RATE_SECONDS = 60;

    // Connections that participate on this group
    // Transient sessions are associated once.
    private final Set<String> m_connections = ConcurrentHashMap.newKeySet();

    // The name provided by the client
    private final String m_clientId;

    // Unique session identifier
    private final int m_sessionId;

    // Session is transient if associated with a fetch request that does not make use of sessions
    private final boolean m_isTransient;

    // Descriptive name with the session ID
    private final String m_name;

    // Proxy to the export framework from which get get rows, and tied to this session
    // and disabled/enabled as needed. Only one PollRequest can be active at any time.
    private final org.galdevo.e3.consumer.ConsumerProxy m_proxy;

    // An epoch that is echoed back to the client and incremented by one on each fetch request
    private volatile int m_epoch;

    /**
     * Handed to each SubscriberPartitionInfo when its topic is first resolved, to build that
     * partition's transcoder.
     */
    private final TopicEncodingManager m_encodingsManager;

    // Testing and debugging
    private volatile boolean m_isTraced = false;

    // Keeps track of topic partitions that have been polled at least once  by this session
    private final Map<TopicPartition, SubscriberPartitionInfo> m_infos = new HashMap<>();

    /**
     * READY accepts a fetch, RUNNING has one in flight, STOPPING waits for the in-flight poll to
     * end, STOPPED rejects fetches until enablePolling, and SHUTDOWN is final.
     */
    private enum State { READY, RUNNING, STOPPING, STOPPED, SHUTDOWN };
    private State m_state;
    private boolean isReady() { return m_state == State.READY; }
    private boolean isRunning() { return m_state == State.RUNNING; }
    private boolean isStopping() { return m_state == State.STOPPING; }
    private boolean isStopped() { return m_state == State.STOPPED; }
    private boolean isShutdown() { return m_state == State.SHUTDOWN; }

    /**
     * Present only while STOPPING; exitPoll counts it down when the in-flight poll ends, so the
     * caller of disablePolling can wait for the stop.
     */
    private volatile CountDownLatch m_stopLatch = null;

    /**
     * Starts STOPPED with epoch 0, so enablePolling must run before any fetch is accepted. The
     * proxy is created and enabled at once and carries the session name.
     */
    SubscriberSession(String clientId, int sessionId, boolean isTransient,
            TopicEncodingManager encodingManager, ThreadPoolExecutor thPool) {
        m_clientId = clientId;
        m_sessionId = sessionId;
        m_isTransient = isTransient;
        m_name = "Subscriber:" + m_sessionId;
        m_state = State.STOPPED;
        m_epoch = 0;
        m_encodingsManager = encodingManager;
        m_proxy = new ConsumerProxy(m_name, thPool, true, () -> true);
        m_proxy.enable();
    }

    /**
     * Used as the prefix of every log line, e.g. "Subscriber:7:myClient:READY:transient".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(m_name)
                .append(":").append(m_clientId)
                .append(":").append(m_state);
        if (m_isTransient) sb.append(":transient");
        return sb.toString();
    }

    int getSessionId() { return m_sessionId; }
    boolean isTransient() { return m_isTransient; }

    /**
     * Switches the executor the proxy uses to run polls and callbacks.
     */
    void setExecutor(ThreadPoolExecutor es) { m_proxy.setExecutor(es); }

    /**
     * Ignored after shutdown. A repeated connection id is absorbed by the set.
     */
    void connect(String ccnId) {
        if (isShutdown()) return;
        m_connections.add(ccnId);
    }

    /**
     * Returns how many connections remain, so the caller can tell when the last one has gone.
     * After shutdown the set is left unchanged.
     */
    int disconnect(String ccnId) {
        if (isShutdown()) return m_connections.size();
        m_connections.remove(ccnId);
        return m_connections.size();
    }

    /**
     * Returns the live concurrent set, not a snapshot.
     */
    Set<String> getConnections() { return m_connections; }

    /**
     * Only STOPPED becomes READY. READY or RUNNING is left as is, and calling this while STOPPING
     * fails the assertion.
     */
    synchronized void enablePolling() {
        if (isShutdown()) return;
        assert m_state != State.STOPPING : this + " cannot be started while stopping";
        if (m_state == State.STOPPED) {
            m_state = State.READY;
        } else if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " already enabled for polling...");
        }
    }

    /**
     * The latch is counted down exactly once. That happens here when the session is already
     * STOPPED, SHUTDOWN or READY, and in exitPoll when a poll is RUNNING. A null latch is allowed.
     */
    synchronized void disablePolling(CountDownLatch latch) {
        if (isShutdown() || isStopped()) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " polling alreadry disabled");
            }
            if (latch != null) {
                latch.countDown();
            }
            return;
        }

        assert ! isStopping() : this + " is already stopping";

        // set the latch so the exitPoll() can decrement it if applicable
        m_stopLatch = latch;

        if (isReady()) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("No need to stop polling " + this);
            }

            if (latch != null) {
                latch.countDown();
            }

            m_stopLatch = null;
            m_state = State.STOPPED;
        } else if (isRunning()) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(this + " is stopping...");
            }

            // STOPPING makes handlePollPartitionResult stop transcoding and rewind, and makes
            // exitPoll finish in STOPPED.
            m_state = State.STOPPING;
            // cause the poll to complete quickly so disablePolling() can continue
            m_proxy.cancelPoll();
        } else {
            assert false : this + " cannot stop";
        }

    }

    /**
     * Sequence trackers are dumped while m_infos is still intact. SHUTDOWN is set before the proxy
     * is shut down, so a poll callback that arrives later sees it and only discards its blocks.
     */
    synchronized void shutdown() {
        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " shutting down ");
        }
        dumpFetchSequences();
        m_state = State.SHUTDOWN;
        m_proxy.shutdown();
    }

    /**
     * Ends the current fetch in the session. The transient callback is taken and cleared under the
     * lock but invoked outside it, so it can call back into the session without holding the
     * monitor. After shutdown it returns early and the taken callback is never invoked.
     */
    private void exitPoll() {
        PollCallback cb = null;
        synchronized(this) {
            cb = m_cb;
            m_cb = null;

            if (isShutdown()) return;

            if (isRunning()) {
                m_state = State.READY;
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug(this + " finished handling a poll");
                }
            } else if (isStopping()) {
                m_state = State.STOPPED;
                if (m_stopLatch != null) {
                    m_stopLatch.countDown();
                }
                m_stopLatch = null; // prevent exitPoll() from executing a second time
            } else {
                assert false : this + " cannot exit poll";
            }
        }

        // An exception from the callback is only logged, so callers such as handlePollCallback
        // still send their reply.
        try {
            if (cb != null) cb.onPollCompleted(null, null);
        } catch (Exception ex) {
            TopicsGateway.LOG.error(this + " failed executing polling callback", ex);
        }
    }

    /**
     * Requires STOPPED, so no poll is in flight while partitions are removed from the proxy.
     */
    synchronized void unassign(Collection<E3ExportDataSource> removed) throws IOException {
        assert isStopped() : this + " cannot unassign topics";
        for (E3ExportDataSource eds : removed) {
            E3TopicPartition tp = eds.getTopicPartition();
            m_proxy.unassign(tp);
        }
    }

    /**
     * The check and the move to RUNNING share one monitor hold, so two requests can't both pass
     * the READY check. A rejection is replied outside the lock, and a transient callback is still
     * completed.
     */
    void handleFetchRequest(RequestContext<FetchRequestData> context,
            ImmutableSortedMap<String, E3Topic> topics,
            ImmutableMap<E3TopicPartition, E3ExportDataSource> sources,
            PollCallback cb // transient sessions only, NULL otherwise
            ) throws IOException {
        assert sources != null;

        Errors error = Errors.NONE;

        // reserve this session and check the epoch
        synchronized (this) {
            error = checkFetchRequest(context);
            if (error == Errors.NONE) handleFetchRequestImpl(context, topics, sources, cb);
        }

        if (error != Errors.NONE) {
            replyFetchFailure(context, error);
            if (cb != null) cb.onPollCompleted(null, null);
        }
    }

    /**
     * BROKER_NOT_AVAILABLE unless READY, which also rejects a second fetch while one is RUNNING. A
     * non-transient epoch must match exactly: after three successful replies m_epoch is 3, so a
     * request carrying 2 gets INVALID_FETCH_SESSION_EPOCH.
     */
    private synchronized Errors checkFetchRequest(RequestContext<FetchRequestData> context) {
        FetchRequestData req = context.getRequest();

        if (! isReady()) {
            TopicsGateway.LOG.info(this + " cannot handle a fetch request");
            return Errors.BROKER_NOT_AVAILABLE;
        }


        // checking for epoch. Transient sessions do not check the epoch
        if (! m_isTransient && req.sessionEpoch() != m_epoch) {
            TopicsGateway.LOG.error(this + " got unexpected epoch: " + req.sessionEpoch()
            + ", expected: " + m_epoch);
            return Errors.INVALID_FETCH_SESSION_EPOCH;
        }

        return Errors.NONE;
    }

    /**
     * Sets RUNNING first. Every path must then end in exitPoll, either in handleEmptyPoll or in
     * handlePollCallback, or the session stays RUNNING and rejects later fetches.
     */
    private synchronized void handleFetchRequestImpl(RequestContext<FetchRequestData> context,
            ImmutableSortedMap<String, E3Topic> topics,
            ImmutableMap<E3TopicPartition, E3ExportDataSource> sources,
            PollCallback cb) throws IOException {

        m_state = State.RUNNING;
        m_cb = cb;
        assert ! m_isTransient || m_cb != null : this + "is a transient sessions and needs a callback";

        FetchRequestData req = context.getRequest();

        // Iterate over the incremental partitions to add new ones or validate existing ones.
        // This gives the list of topics and partitions to be polled.
        Map<TopicPartition, SubscriberPartitionInfo> requestedInfos
        = updateSessionMembership(req, topics, sources);

        // A negative maxWaitMs is clamped to 0, and -1 for minBytes or maxBytes keeps the
        // PollRequest defaults.
        PollRequest pollRequest = new PollRequest();

        // maxWait
        pollRequest.setPollTimeout(Math.max( req.maxWaitMs(), 0));

        // minBytes is optional so leave default for now
        if (req.minBytes() != -1) pollRequest.setMinBytes(req.minBytes());

        // maxBytes is optional so leave default for now
        if (req.maxBytes() != -1) pollRequest.setMaxBytes(req.maxBytes());

        // Caches authorization per topic name for this request only, so partitions 0 to 3 of one
        // topic call checkAllowedTopic once.
        Map<String, Errors> allowedTopics = new HashMap<>(); // topic name to Errors

        // Collects per-partition response data and maps each polled E3TopicPartition back to its
        // info for the poll callback.
        FetchResponseHelper helper = new FetchResponseHelper(m_name, topics, sources);
        for (Entry<TopicPartition, SubscriberPartitionInfo> e : requestedInfos.entrySet()) {
            TopicPartition topicP = e.getKey();
            SubscriberPartitionInfo info = e.getValue();


            // Infos whose forget is deferred stay in the map but get no response entry and are not
            // polled.
            if (info.isForgotten()) continue;

            // Response
            FetchResponseData.PartitionData fpr = helper.getPartitionResponse(topicP.topic(),
                    topicP.partition());

            // Find the export data source
            E3Topic topic = null;
            E3TopicPartition e3TopicP = null;
            E3ExportDataSource source = null;

            // A topic with a blank stream name has no source, so it takes the error branch below.
            topic = topics.get(topicP.topic());
            if (topic != null && !StringUtils.isBlank(topic.getStreamName())) {
                e3TopicP = new E3TopicPartition(topic.getStreamName(), topicP.partition());
                source = sources.get(e3TopicP);
            }

            if ( topic == null || source == null) {

                // Example: partition 0 of a known single-partition sink topic gets
                // TOPIC_AUTHORIZATION_FAILED, while partition 1 of it gets
                // UNKNOWN_TOPIC_OR_PARTITION.
                if ( topic != null && topic.isSink() // the topic is known
                        && topic.getTypeName().equals(topicP.topic()) // ... and it is a topic name
                        && (! topic.isSinglePartition() || topicP.partition() <= 0) // ... and partition is valid
                        ) {
                    // specific error when writer topics are polled
                    fpr.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                } else {
                    fpr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                }

                info.clearTopic();

            } else if (topic != null && topic.getTypeName().equals(topicP.topic())) {

                // A non-master source replies NOT_LEADER_OR_FOLLOWER, and the partition is neither
                // authorized, assigned nor polled.
                if (! source.getCoordinator().isMaster()) {
                    // NB, Here is the only check of topic partition mastership
                    //  The source can be initialized even if not a partition master.
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        int masterHostId = source.getCoordinator().getMasterHostId();
                        if (masterHostId == -1) {
                            TopicsGateway.LOG.debug( this + " fetching topic " + topicP + " but no topic master is available");
                        } else {
                            TopicsGateway.LOG.debug(this + " fetching topic " + topicP + " but host " + masterHostId + " is topic master");
                        }
                    }
                    fpr.setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code());
                    continue;
                }


                // authorize topic once per request
                // MUST be after checking for mastership
                Errors allowed = allowedTopics.get(topicP.topic());
                if (allowed == null) {
                    allowed = source.checkAllowedTopic(context.getAuthenticatedUser());
                    allowedTopics.put(topicP.topic(), allowed);
                }

                if (allowed != Errors.NONE) {
                    fpr.setErrorCode(allowed.code());
                    continue;
                }

                // It is now safe to fetch
                assert topic != null && source != null; // quick private sanity check

                // update or set transcoder
                if (info.getTopic() == null ) {
                    // Runs only while the info has no topic. m_isTraced is only ever OR-ed to
                    // true, so one traced partition keeps tracing on for the whole session.
                    info.setTopic(topic, source, m_encodingsManager);
                    // set to traced if any of the partitions enables trace (debug only)
                    m_isTraced |= info.isTraced();
                }

                // and ensure the topic is polled
                if (! m_proxy.isAssigned(source)) m_proxy.assign(source);


                // If two requested partitions map to the same stream partition, the later one
                // overwrites the fetch offset and max bytes of the shared PollPartitionRequest.
                PollPartitionRequest ppr = pollRequest.getPollPartitionRequest(e3TopicP);
                if (ppr == null) {
                    // new topic partition in this request
                    ppr = new PollPartitionRequest(info.getFetchOffset(), info.getMaxBytes());
                    pollRequest.addPartition(e3TopicP, ppr);
                } else {
                    ppr.setPollSeqNo(info.getFetchOffset()).setMaxBytes(info.getMaxBytes());
                }

                // set poll result lookup for this topic partition
                helper.setResponseLookup(e3TopicP, info);

            } else {
                // response per topic partition, even if no such topic
                fpr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                info.clearTopic();
            }
        }

        // Poll and respond
        if (pollRequest.isEmpty()) {
            // Nothing to poll, reply now
            handleEmptyPoll(context, helper);
        } else {
            // Runs later on the proxy's thread with the helper and pollRequest built here. Blocked
            // and resume events pause and resume processing of the request.
            m_proxy.poll(new PollCallback() {

                @Override
                public void onPollCompleted(PollResult result, Throwable throwable) {
                    handlePollCallback(context, helper, pollRequest, result, throwable);
                }

                @Override
                public void onPollBlocked() {
                    context.processingPaused();
                }

                @Override
                public void onPollResume() {
                    context.processingResumed();
                }
            }, pollRequest, true);
        }

    }

    // Update session membership and/or subscriptions, and return the infos to poll
    private Map<TopicPartition, SubscriberPartitionInfo> updateSessionMembership(
            FetchRequestData req,
            ImmutableSortedMap<String, E3Topic> topics,
            ImmutableMap<E3TopicPartition, E3ExportDataSource> sources) throws IOException {

        // Holds only the infos this request should poll, while m_infos holds every partition the
        // session knows.
        Map<TopicPartition, SubscriberPartitionInfo> retInfos = new HashMap<>();

        // topic partitions are interleaved in this request
        for (FetchRequestData.FetchTopic reqTopic : req.topics()) {
            for (FetchRequestData.FetchPartition reqPart : reqTopic.partitions()) {
                TopicPartition topicP = new TopicPartition(reqTopic.topic(), reqPart.partition());
                // A partition seen for the first time gets a fresh info, which then lives across
                // requests until forgotten.
                SubscriberPartitionInfo info = m_infos.computeIfAbsent(topicP,
                        tp -> new SubscriberPartitionInfo(reqTopic.topic(), reqPart.partition()));
                // A fetchOffset of -1 keeps the stored offset: stored 500 and requested -1 polls
                // from 500, while requested 600 polls from 600.
                long fetchOffset = reqPart.fetchOffset() == -1L ?
                        info.getFetchOffset() : reqPart.fetchOffset();
                int maxBytes = reqPart.partitionMaxBytes() == 0 ?
                        MAX_PARTITION_BYTES_DEFAULT : reqPart.partitionMaxBytes();
                info.reset(fetchOffset, maxBytes);
                retInfos.put(topicP, info);
            }
        }

        // No partitions in the request: poll all partitions known to the session
        if (retInfos.isEmpty()) retInfos.putAll(m_infos);

        // A forgotten partition that is still known has its forget deferred and stays in m_infos.
        // One whose topic, source or info is missing is unassigned from the proxy at once and
        // removed from both maps.
        for (FetchRequestData.ForgottenTopic fTopic : req.forgottenTopicsData()) {
            for (Integer partition : fTopic.partitions()) {
                E3TopicPartition e3TopicP = null;
                E3ExportDataSource source = null;
                TopicPartition topicP = null;
                SubscriberPartitionInfo info = null;

                E3Topic topic = topics.get(fTopic.topic());
                if (topic != null) {
                    e3TopicP = new E3TopicPartition(topic.getStreamName(), partition);
                    source = sources.get(e3TopicP);
                    topicP = new TopicPartition(fTopic.topic(), partition);
                    info = m_infos.get(topicP);
                }

                if ( source != null && info != null) {
                    // Defer forgetting for incremental fetch requests
                    info.deferForget();
                    if (TopicsGateway.LOG.isTraceEnabled()) {
                        TopicsGateway.LOG.trace(this + " defer forgetting topic "
                                + new TopicPartition(fTopic.topic(), partition)
                                );
                    }
                } else {
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debug(this + " forgetting unknown topic "
                                + new TopicPartition(fTopic.topic(), partition)
                                );
                    }
                    // Unassigns by stream partition even when the session never had an info for
                    // it.
                    if (e3TopicP != null) m_proxy.unassign(e3TopicP);
                    if (info != null) {
                        m_infos.remove(topicP);
                        retInfos.remove(topicP);
                    }
                }

            }
        }

        // Remove topic partitions that were forgotten on earlier requests

        Iterator<Entry<TopicPartition, SubscriberPartitionInfo>> iterator = m_infos.entrySet().iterator();
        // using the number of topic partitions known prior to this loop

        int maxForgotten = m_infos.size();
        // maxForgotten is the info count before the loop, and forgetNow decides with it whether a
        // deferred partition is dropped now. A dropped partition is unassigned, and a negative
        // unassign result is only logged.
        while (iterator.hasNext()) {
            Entry<TopicPartition, SubscriberPartitionInfo> entry = iterator.next();
            TopicPartition topicP = entry.getKey();
            SubscriberPartitionInfo info = entry.getValue();

            if (! info.isForgotten()) continue;

            if (! info.forgetNow(maxForgotten)) {
                if (TopicsGateway.LOG.isTraceEnabled()) {
                    TopicsGateway.LOG.trace(this + " keeps forgotten topic " + topicP + " after "
                            + info.getForgetCount() + " fetch requests");
                }
                continue;
            }

            if (TopicsGateway.LOG.isTraceEnabled()) {
                TopicsGateway.LOG.trace(this + " remove forgotten topic " + topicP + " after "
                        + info.getForgetCount() + " fetch requests");
            }

            if (! StringUtils.isBlank(info.getStreamName())) {
                // unassign if possible
                if (m_proxy.unassign(new E3TopicPartition(info.getStreamName(), topicP.partition())) < 0) {
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debug(this + " forgetting unassigned topic " + topicP + " after "
                                + info.getForgetCount() + " fetch requests");
                    }
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException. Removing
            // from retInfos keeps the dropped partition out of this poll.
            iterator.remove();
            retInfos.remove(topicP);
        }

        return retInfos;
    }

    /**
     * exitPoll runs before the reply, so the session is READY again before the client can send its
     * next fetch; otherwise that fetch could get BROKER_NOT_AVAILABLE.
     */
    private void handleEmptyPoll(RequestContext<FetchRequestData> context, FetchResponseHelper helper) {
        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debug(this + " replying to empty poll from " + context.getRequesterInfo());
        }
        exitPoll();
        replyFetch(context, helper);
    }

    /**
     * Completion callback of a transient session's current fetch. It is set in
     * handleFetchRequestImpl and taken by exitPoll.
     */
    private volatile PollCallback m_cb;

    /**
     * After shutdown the blocks are released and no reply or exitPoll follows. Otherwise a poll
     * error or a handling failure becomes a failure reply. The blocks are always discarded before
     * exitPoll and the reply.
     */
    private void handlePollCallback(RequestContext<FetchRequestData> context,
            FetchResponseHelper helper,  PollRequest pollRequest, PollResult pollResult, Throwable throwable) {

        synchronized(this) {
            if (isShutdown()) {
                discardPollResult(pollResult);
                return; // TODO: abort request ?
            }
        }

        try {
            if (throwable == null) {
                handlePollResult(context, helper, pollRequest, pollResult);
            } else {
                TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS, Level.ERROR, throwable,
                        this + " poll returned an error");
            }
        } catch (Exception e) {
            TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS, Level.ERROR, e,
                    this + " failed to handle poll results");
            throwable = e;
        } catch (Throwable t) {
            TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS, Level.ERROR, t,
                    this + " got an unexpected error handling poll results");
            throwable = t;
        } finally {
            // release polled blocks before replying
            discardPollResult(pollResult);

            exitPoll();


            // A failure reply aborts the context and leaves the epoch unchanged, so the client
            // retries with the same epoch.
            if (throwable != null) {
                helper.reportGeneralError(pollRequest, throwable);
                replyFetchFailure(context, throwable);
            } else {
                replyFetch(context, helper);
            }
        }
    }

    /**
     * Returns each polled block's buffer to DBBPool. A null result is a no-op, and a failure while
     * discarding is only logged.
     */
    private void discardPollResult(PollResult pollResult) {
        if (pollResult == null) {
            return;
        }

        try {
            for (PollPartitionResult ppResult : pollResult.values()) {
                if (ppResult.hasBlocks()) {
                    ppResult.getBlocks().forEach(DBBPool.DBBDelegateContainer::discard);
                }
            }
        } catch (Exception e) {
            TopicsGateway.LOG.error(this + " failed to discard polled blocks", e);
        }
    }

    /**
     * Partitions are handled one by one. A failure on one partition sets that partition's error
     * code and does not stop the others.
     */
    private void handlePollResult(RequestContext<FetchRequestData> context,
            FetchResponseHelper helper,  PollRequest pollRequest, PollResult pollResult) {

        for (Entry<E3TopicPartition, PollPartitionResult> e : pollResult.entrySet()) {
            E3TopicPartition topicPart = e.getKey();
            handlePollPartitionResult(topicPart, helper, e.getValue());
        }
    }

    /**
     * Handles one partition's blocks in order. On an error without skipping, or once the session
     * has left RUNNING, it stops at that block and rewinds the proxy to its start so it is polled
     * again.
     */
    private void handlePollPartitionResult(E3TopicPartition topicPart,
            FetchResponseHelper helper, PollPartitionResult ppResult) {

        try {

            if (ppResult.getStatus() != PollStatus.OK) {
                handlePollPartitionFailure(topicPart, helper, ppResult);
                return; // failure is handled, return now
            }

            if (! ppResult.hasBlocks()) {
                // With epoch 0 this is the session's first reply, so the partition must appear in
                // it even without data.
                if (m_epoch == 0) {
                    // first poll, so make sure the response is allocated for this topic partition
                    helper.getPartitionResponse(topicPart);
                }
                // nothing else here
                return;
            }

            SubscriberPartitionInfo info = helper.infoLookup(topicPart);
            assert info != null : this + " cannot find infos for " + topicPart;
            E3Topic topic = info.getTopic();
            assert topic != null : this + " cannot find topic for " + topicPart;
            TopicTranscoder transcoder = info.getTopicTranscoder();
            assert transcoder != null : this + " has no topic transcoder for " + topicPart;
            boolean isDebug = topic.isDebugEnabled();
            List<Long> errorList = null;
            if (isDebug) {
                // offsets at which errors are injected, for testing
                errorList = topic.getProperties().get(TopicProperties.Key.FAULT_INJECTION_ERROR_OFFSETS);
            }

            final FetchResponseData.PartitionData pData = helper.getPartitionResponse(topicPart);
            // Long.MAX_VALUE means no rewind; any smaller value is the start offset of the first
            // unprocessed block.
            long rewindPos = Long.MAX_VALUE;
            for (Iterator<PollBlock> it = ppResult.getBlocks().iterator(); it.hasNext();) {
                PollBlock block = it.next();
                try {

                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debug(this + " polled " + block + ", on " + topicPart);
                    }

                    // checking for session stopping again
                    if (isRunning()) {
                        // A configured offset inside a block's range throws: error offset 150
                        // fails the block covering 100 to 199.
                        if (isDebug && errorList != null) {
                            // fault injection, as configured for testing with an actual exception
                            for (Long errOffset : errorList) {
                                if (block.getStartSeqNo() <= errOffset && errOffset <= block.getLastSeqNo()) {
                                    throw new  RuntimeException("Error injection on " + topicPart + ", offset " + errOffset);
                                }
                            }
                        }

                        // Transcoding comes before release, so a block that fails to transcode is
                        // not acknowledged to the stream.
                        transcoder.transcode(block);

                        // make the block available to the stream and advance the ack cursor
                        m_proxy.release(topicPart, block.getLastSeqNo(), block.getCommittedSeqNo());

                        // The log start offset is taken from the first block only, and the
                        // watermarks follow the last one: blocks 10..19 and 20..29 give a start of
                        // 10 and a high watermark of 29.
                        if (pData.logStartOffset() == -1L) pData.setLogStartOffset(block.getStartSeqNo());
                        pData.setHighWatermark(block.getLastSeqNo());
                        pData.setLastStableOffset(block.getLastSeqNo());

                        helper.updateHighestOffset(topicPart, block.getLastSeqNo());
                        trackFetchSequence(topicPart, helper, block.getStartSeqNo(), block.getLastSeqNo());

                    } else {
                        // Every later block in this result is also left unprocessed, so one rewind
                        // to this start covers them all.
                        rewindPos = block.getStartSeqNo();
                        break; // condition is the same for every handler - just invoke once
                    }

                } catch (Exception ex) {
                    // Skipping releases the failed block, counts its rows as skipped and moves the
                    // fetch offset past it: block 40..59 sets 60. Processing then goes on with the
                    // next block.
                    if (topic.isConsumerSkipErrorsEnabled()) {
                        TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS,
                                Level.INFO, null,
                                "%s: skipping rows on %s", this, topicPart);

                        // release the block so it is not polled again
                        m_proxy.release(topicPart, block.getLastSeqNo(), block.getCommittedSeqNo());
                        helper.updateSkippedRows(topicPart, block.getTupleCount());
                        helper.updateHighestOffset(topicPart, block.getLastSeqNo());

                        // also need to advance the target fetched pos
                        info.setFetchOffset(block.getLastSeqNo() + 1);
                    } else {
                        // Without skipping, the error is recorded against the block's start offset
                        // and the partition reports UNKNOWN_SERVER_ERROR.
                        TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS,
                                Level.ERROR, ex, "%s: error processing block on %s", this, topicPart);

                        helper.setError(topicPart, block.getStartSeqNo(), ex.getMessage());
                        pData.setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code());

                        // rewind back to the start of the failed block
                        rewindPos = block.getStartSeqNo();
                        break;
                    }

                }
            }

            if (rewindPos < Long.MAX_VALUE) {
                m_proxy.rewind(topicPart, rewindPos);
            }

        } catch (Throwable t) {
            // Any Throwable that escapes per-block handling crashes the local node instead of
            // replying with a partial state.
            GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing polled block", true, t);
        }
    }

    /**
     * GAP and CANT_SEEK map to OFFSET_OUT_OF_RANGE, and NOT_MASTER and CLOSED map to
     * NOT_LEADER_OR_FOLLOWER. Other statuses still allocate a response entry, with no error code.
     * GAP is left out of the debug log.
     */
    private void handlePollPartitionFailure(E3TopicPartition topicPart, FetchResponseHelper helper,
            PollPartitionResult ppResult) {
        assert ! ppResult.hasBlocks();

        if (TopicsGateway.LOG.isDebugEnabled()) {
            if (ppResult.getStatus() != PollStatus.GAP) {
                TopicsGateway.LOG.rateLimitedLog(LOG_RATE_SECONDS,
                        Level.DEBUG, null,
                        "%s: polled status %s on %s", this, ppResult.getStatus(), topicPart);
            }
        }

        final FetchResponseData.PartitionData pData = helper.getPartitionResponse(topicPart);

        // PollStatus.OK is not an error
        switch (ppResult.getStatus()) {
        case OK:
            assert ppResult.getStatus() != PollStatus.OK;
            break;
        case GAP:
            pData.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code());
            break;
        case CANT_SEEK:
            pData.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code());
            break;
        case NOT_MASTER:
            pData.setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code());
            // TODO: create target topic partition EndPoints and add them here
            break;
        case CLOSED:
            pData.setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code());
            // TODO: create target topic partition EndPoints and add them here
            break;
        default:
            break;
        }
    }

    /**
     * A transient session replies with session id 0 and keeps its epoch. Otherwise the epoch goes
     * up by one, from Integer.MAX_VALUE back to 1, so 0 appears only before the first reply.
     * Source stats are updated after the response is sent.
     */
    private void replyFetch(RequestContext<FetchRequestData> context, FetchResponseHelper helper) {

        FetchResponse resp = new FetchResponse();

        // transient sessions reply with session id 0
        resp.setThrottleTimeMs(0)
        .setErrorCode(Errors.NONE.code())
        .setSessionId(m_isTransient ? 0 : m_sessionId);
        resp.setResponses(helper.toFetchableTopicList());

        if (! m_isTransient) {
            // increment the session epoch
            m_epoch = m_epoch == Integer.MAX_VALUE ? 1 : m_epoch + 1;
        }

        context.respond(resp);
        helper.updateSourceStats();
    }

    /**
     * An IllegalArgumentException maps to INVALID_REQUEST, and any other Throwable to
     * UNKNOWN_SERVER_ERROR.
     */
    static void replyFetchFailure(RequestContext<FetchRequestData> context, Throwable t) {
        Errors error = Errors.UNKNOWN_SERVER_ERROR;
        if (t instanceof IllegalArgumentException) error = Errors.INVALID_REQUEST;
        replyFetchFailure(context, error);
    }

    /**
     * Echoes the request's session id with no partition data, then aborts the context. Being
     * static, it never touches the session epoch.
     */
    static void replyFetchFailure(RequestContext<FetchRequestData> context, Errors error) {

        FetchResponse resp = new FetchResponse();
        resp.setErrorCode(error.code()).setSessionId(context.getRequest().sessionId());
        context.respond(resp);
        context.abort();
    }

    /*
     * Records the fetched ranges per traced topic partition; a new tracker is started
     * whenever a block overlaps the ranges of the current tracker.
     */
    private void trackFetchSequence(E3TopicPartition topicPart, FetchResponseHelper helper, long start, long end) {
        // Gated on both the session flag and the partition's own flag. A block overlapping the
        // last tracker's ranges starts a new one: after 0..9, block 5..14 opens a second tracker.
        if (! m_isTraced) return; // NOOP if no debugging

        SubscriberPartitionInfo info = helper.infoLookup(topicPart);
        assert info != null : this + " has no info in response for " + topicPart;
        if (! info.isTraced()) return;
        Deque<ExportSequenceNumberTracker> trkList = info.getFetchSequences();
        ExportSequenceNumberTracker trk = trkList.peekLast();
        if (trkList.isEmpty() || trk.getRangeContaining(start) != null
                || trk.getRangeContaining(end) != null) {
            trk = new ExportSequenceNumberTracker();
            trkList.addLast(trk);
        }
        trk.append(start, end);
    }

    /**
     * Writes one info log entry listing only the partitions that have trackers.
     */
    private void dumpFetchSequences() {
        if (! m_isTraced) return; // No-OP if no debug
        StringBuilder sb = new StringBuilder( this + " Sequence trackers:\n");
        for (Entry<TopicPartition, SubscriberPartitionInfo> e : m_infos.entrySet()) {
            if (e.getValue().getFetchSequences().isEmpty()) continue;
            sb.append(this).append("\t").append(e.getKey()).append(":\t")
            .append(e.getValue().getFetchSequences()).append("\n");
        }
        TopicsGateway.LOG.info(sb.toString());
    }

}
