/*
 * Serves export data to one consumer client by keeping one reader per assigned topic partition and
 * running asynchronous, one-at-a-time polls over them. A poll stores its callback, request and a
 * fresh result, then each pass runs on the executor: pollTopics drains the readers round-robin
 * into the result, and the poll completes once minBytes is reached. Otherwise it waits for the
 * readers to call onData or resumePolling (this object is their data sink), or for a scheduled
 * timeout that completes with whatever was gathered. All shared state is guarded by this object's
 * monitor, and callbacks always run after the monitor is released. finishPoll clears the poll
 * state and performs any unassignment that shutdown deferred.
 */
package org.galdevo.e3.consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.ExportStatsRow;
import org.galdevo.GaldeVo;
import org.galdevo.e3.E3DataSink;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportDataSourceReader;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;

public class ConsumerProxy implements E3DataSink {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /**
     * A single scheduler thread shared by every proxy; it only fires timeouts, and the timeout
     * work itself is handed back to the proxy's own executor through tryExecute.
     */
    private static final ScheduledThreadPoolExecutor s_timeoutExecutor =
            CoreUtils.getScheduledThreadPoolExecutor("ConsumerProxy Timeouts", 1, 512 * 1024);

    /**
     * Long.MAX_VALUE is the sentinel for "no timeout". canTimeout, validateRequest and the
     * constructor compare against it instead of treating it as a real delay.
     */
    private static final long INFINITE_POLL_TIMEOUT = Long.MAX_VALUE;
    private static final long POLL_TIMEOUT_DEFAULT = INFINITE_POLL_TIMEOUT;
    private static final String POLL_TIMEOUT_OPTION = "E3_POLL_TIMEOUT";
    /**
     * Set once in the static initializer from a system property; the default is the infinite
     * sentinel.
     */
    private static volatile long s_pollTimeout;

    private static final int MIN_BYTES_DEFAULT = 1;
    private static final int MAX_BYTES_DEFAULT = 8 * 1024 * 1024;
    private static final String MIN_BYTES_OPTION = "E3_MIN_BYTES";
    private static final String MAX_BYTES_OPTION = "E3_MAX_BYTES";
    /**
     * Read from system properties in the static initializer, with defaults of 1 byte and 8 MiB;
     * every instance's default request copies these values.
     */
    private static volatile int s_minBytes;
    private static volatile int s_maxBytes;

    public static void logDefaults() {
        exportLog.info("Export polling defaults: " +
                       "pollTimeout(ms): " + s_pollTimeout +
                       ", minBytes: " + s_minBytes +
                       ", maxBytes: " + s_maxBytes);
    }

    // These encapsulate the default poll request options.
    private final PollRequest m_defPollRequest = new PollRequest(s_pollTimeout, s_minBytes, s_maxBytes);

    // Transitions between the Runnable callbacks used for polling happen on this executor.
    private volatile ThreadPoolExecutor m_es;
    /**
     * Passed to every reader opened in assign; setCoordinated also pushes a new value to the
     * readers that already exist.
     */
    private volatile boolean m_isCoordinated = false;
    private final String m_clientId;
    /**
     * Queried once per metrics handoff in reportMetrics to pick each reader's exporting role.
     */
    private final BooleanSupplier m_isTargetEnabled;
    /**
     * Keyed by topic partition, and always holding the same topics as m_topics; assign and
     * unassign update both together.
     */
    private final Map<E3TopicPartition, E3ExportDataSourceReader> m_readers = new HashMap<>();

    // Keep track of currently assigned topics so we can poll them in round-robin.
    private final LinkedList<E3TopicPartition> m_topics = new LinkedList<>();

    /**
     * Topics that pollTopics skips; they still get an OK status, but no data. unassign drops a
     * topic from here too.
     */
    private final Set<E3TopicPartition> m_disabled = new HashSet<>();

    /**
     * DISABLED is the initial state; enable and disable switch between it and ENABLED, and
     * SHUTDOWN is final. A pass that runs while not ENABLED completes the poll at once with
     * whatever has been gathered.
     */
    private enum State { DISABLED, ENABLED, SHUTDOWN };

    private volatile State m_state = State.DISABLED;

    // state of the current poll, if any
    private volatile PollCallback m_cb;
    /**
     * The request, timeout future and result are non-null only while a poll is in progress;
     * finishPoll resets them together with m_cb.
     */
    private volatile PollRequest m_pollRequest;
    private volatile ScheduledFuture<?> m_timeout;
    private volatile PollResult m_pollResult;

    /**
     * Reads the volatile callback without taking the monitor, so the answer can change right after
     * it is returned.
     */
    public boolean isPolling() {
        return m_cb != null;
    }

    /**
     * At most one timeout is scheduled per poll, and none for an infinite timeout. Once a timeout
     * is set, a later pass that falls short of minBytes just waits.
     */
    private boolean canTimeout() {
        assert(m_pollRequest != null);
        return m_timeout == null && m_pollRequest.getPollTimeout() != INFINITE_POLL_TIMEOUT;
    }

    /**
     * Incremented for each accepted poll. Timeout tasks capture the value current when they are
     * scheduled, so a timeout left over from an earlier poll sees a different id and does nothing.
     */
    private final AtomicLong m_pollId = new AtomicLong(0);

    static {
        // Long.getLong and Integer.getInteger fall back to the defaults when a property is absent.
        // Any exception while reading them is passed to crashLocalGaldeVo.
        try {
            s_pollTimeout = Long.getLong(POLL_TIMEOUT_OPTION, POLL_TIMEOUT_DEFAULT);
            s_minBytes = Integer.getInteger(MIN_BYTES_OPTION, MIN_BYTES_DEFAULT);
            s_maxBytes = Integer.getInteger(MAX_BYTES_OPTION, MAX_BYTES_DEFAULT);
        } catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Failed to read polling defaults", true, ex);
        }
    }

    /**
     * Handle for the metrics registration made in the constructor; shutdown disposes it.
     */
    private final Disposable metricsCleanup;

    /**
     * clientId and the enabled check are stored before the executor check, and a null executor is
     * rejected. The constructor also checks the default request: an infinite timeout with minBytes
     * > 1 could leave a short poll waiting forever, and max bytes must not be below min bytes.
     */
    public ConsumerProxy(String clientId, ThreadPoolExecutor es, boolean isCoordinated,
            BooleanSupplier isTargetEnabledCheck) {
        m_clientId = clientId;
        m_isTargetEnabled = isTargetEnabledCheck;
        if (es == null) {
            throw new IllegalArgumentException("No executor");
        }
        m_es = es;
        m_isCoordinated = isCoordinated;

        if (exportLog.isDebugEnabled()) {
            String sTimeout = m_defPollRequest.getPollTimeout() == INFINITE_POLL_TIMEOUT
                    ? "infinite " : String.format("%sms", m_defPollRequest.getPollTimeout());
            exportLog.debug("Created ConsumerProxy with timeout: " + sTimeout +
                    ", min bytes: " + m_defPollRequest.getMinBytes() + ", max bytes: " + m_defPollRequest.getMaxBytes());
        }
        if (m_defPollRequest.getPollTimeout() == INFINITE_POLL_TIMEOUT && m_defPollRequest.getMinBytes() > 1) {
            GaldeVo.crashLocalGaldeVo("ConsumerProxy uses an infinite timeout and a min bytes value > 1, " +
                                    " a polling request may never complete if polling less than minBytes.");
        }
        if (m_defPollRequest.getMaxBytes() < m_defPollRequest.getMinBytes()) {
            GaldeVo.crashLocalGaldeVo("Max bytes < min bytes.");
        }

        // Registers reportMetrics with a thread-safe observer so each metrics handoff records
        // every reader's exporting role.
        Observer observer = ObserverCreator.get().threadSafe();
        metricsCleanup = observer.addOnMetricsHandoff(this::reportMetrics);
    }

    public String getId() {
        return m_clientId;
    }

    /**
     * Only valid from DISABLED. The assertions catch double enables and enables after shutdown
     * when assertions are on.
     */
    public synchronized void enable() {
        assert(!isShutdown());
        assert(!isEnabled());
        m_state = State.ENABLED;
    }

    /**
     * Only valid from ENABLED. A poll already waiting is not completed here; it completes on its
     * next pass.
     */
    public synchronized void disable() {
        assert(!isShutdown());
        assert(isEnabled());
        m_state = State.DISABLED;
    }

    /**
     * Idempotent. If a poll is running, unassigning now would pull readers out from under it, so
     * finishPoll performs the unassignment when that poll ends.
     */
    public synchronized void shutdown() {
        if (isShutdown()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("ConsumerProxy " + m_clientId + " is already shut down");
            }
            return;
        }

        m_state = State.SHUTDOWN;

        // Stops further reportMetrics calls for this proxy before its readers are closed.
        metricsCleanup.dispose();

        // Unassign all topics unless a poll is in progress.
        // Otherwise, defer unassignment until the poll is finished, see finishPoll().
        if (!isPolling()) {
            unassignAll();
        }
    }

    private synchronized boolean isEnabled() {
        return m_state == State.ENABLED;
    }

    public synchronized boolean isShutdown() {
        return m_state == State.SHUTDOWN;
    }

    public boolean isCoordinated() {
        return m_isCoordinated;
    }

    /**
     * Adding a topic that is already disabled changes nothing and is only logged as "already".
     */
    public synchronized void disableTopic(E3TopicPartition topic) {
        boolean added = m_disabled.add(topic);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(String.format("Topic %s %sdisabled in consumer proxy %s",
                                          topic, added ? "" : "already ", m_clientId));
        }
    }

    /**
     * Removing a topic that was not disabled is a no-op and logs nothing.
     */
    public synchronized void enableTopic(E3TopicPartition topic) {
        boolean removed = m_disabled.remove(topic);
        if (exportLog.isDebugEnabled() && removed) {
            exportLog.debug("Topic " + topic + " re-enabled in consumer proxy " + m_clientId);
        }
    }

    /**
     * Unsynchronized; the field is volatile. A task rejected by the old executor after this swap
     * is retried on the new one by tryExecute.
     */
    public void setExecutor(ThreadPoolExecutor es) {
        m_es = es;
    }

    /**
     * Runs the operation on the executor. If the execution is rejected and the
     * executor has been replaced meanwhile, retries on the new executor;
     * otherwise fails the current poll. See also {@code failPoll()}.
     */
    private void tryExecute(Runnable runnable) {
        // Takes a snapshot of the executor so that, after a rejection, it can tell whether m_es
        // was replaced in the meantime. If it was, the task is retried on the new executor, and
        // this repeats for as long as the executor keeps changing; if not, the current poll fails.
        ThreadPoolExecutor es = m_es;
        try {
            es.execute(runnable);
        } catch (RejectedExecutionException ex) {
            if (es != m_es) {
                tryExecute(runnable);
            }
            else {
                failPoll(ex);
            }
        }
    }

    /**
     * Interrupts a poll that cannot be run.
     */
    private void failPoll(Throwable t) {
        // Completes the current poll with a null result and the given error, after releasing
        // buffered blocks. Does nothing if no poll is in progress.
        PollCallback cb = null;
        synchronized(this) {
            if (m_cb == null) {
                // poll is completed
                assert(m_pollResult == null);
                return;
            }
            cb = m_cb;
            finishPoll(true);

            // After shutdown the poll is torn down silently and the callback is not told.
            if (isShutdown()) {
                return;
            }
        }

        try {
            if (cb != null) {
                // Called outside the monitor so a slow or re-entering callback cannot block the
                // proxy.
                cb.onPollCompleted(null /* result */, t);
            }
        } catch (Exception ex) {
            exportLog.error("Proxy " + m_clientId + " failed replying to a poll", ex);
        }
    }

    /**
     * Hands each buffered block back through its container's discard. Used only when a result is
     * thrown away rather than delivered to the callback.
     */
    private synchronized void discardResult() {
        if (m_pollResult == null) {
            return;
        }
        for (PollPartitionResult ppResult : m_pollResult.values()) {
            if (ppResult.hasBlocks()) {
                ppResult.getBlocks().forEach(DBBPool.DBBDelegateContainer::discard);
            }
        }
    }

    /**
     * Sets the coordination property on the consumer proxy and all its readers.
     */
    public synchronized void setCoordinated(boolean isCoordinated) {
        // Changes the flag for readers opened later and for every current reader.
        assert(!isShutdown());
        m_isCoordinated = isCoordinated;
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.setCoordinated(m_isCoordinated);
        }
        if (exportLog.isDebugEnabled() && !m_readers.isEmpty()) {
           exportLog.debug("Set " + m_readers.size() + " readers coordination to " + m_isCoordinated);
        }
    }

    /**
     * The reader id is the client id, a colon, then the topic's string form.
     */
    private String getTopicReaderId(E3TopicPartition topic) {
        return m_clientId + ":" + topic.toString();
    }

    /**
     * Ignored after shutdown, because the readers may already be closed there. A topic with no
     * reader is a caller error.
     */
    public synchronized void ack(E3TopicPartition topic, long seq, long commit,
            long lastTimestamp, long commitTxnId, long startTimestamp) {
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.localAck(seq, commit, lastTimestamp, commitTxnId, startTimestamp);
    }

    /**
     * Same rules as ack: ignored after shutdown, and an unknown topic throws.
     */
    public synchronized void release(E3TopicPartition topic, long releaseSeqNo, long committedSeqNo) throws IOException {
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.releaseBytes(releaseSeqNo, committedSeqNo);
    }

    /**
     * Same rules as ack; the seek itself is left to the reader.
     */
    public synchronized void rewind(E3TopicPartition topic, long seq) {
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.rewind(seq);
    }

    /**
     * Refused during a poll because pollTopics walks m_topics and m_readers. The reader is opened
     * with this proxy as its sink, so it can later call onData and resumePolling. The new topic
     * joins the back of the round-robin list and the default request, with seqNo -1 (pollTopics
     * never seeks for -1) and a per-partition cap equal to the overall max.
     */
    public synchronized void assign(E3ExportDataSource source) throws IOException {
        assert(!isShutdown());
        E3TopicPartition topic = new E3TopicPartition(source.getTableName(), source.getPartitionId());
        if (isPolling()) {
            throw new IllegalStateException("Cannot assign " + topic + " when consumer proxy " + m_clientId +
                                            " is polling");
        }
        if (m_readers.containsKey(topic)) {
            throw new IllegalStateException("Consumer proxy " + m_clientId + " is already assigned to topic " + topic);
        }
        String readerId = getTopicReaderId(topic);
        E3ExportDataSourceReader reader = source.openForRead(readerId, m_clientId, m_isCoordinated, this);

        m_topics.addLast(topic);
        m_readers.put(topic, reader);
        m_defPollRequest.addPartition(topic, new PollPartitionRequest(-1L,
                                                                      m_defPollRequest.getMaxBytes()));
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Consumer proxy " + m_clientId + " is assigned to " + topic);
        }
    }

    /**
     * Returns the number of topics still assigned, or -1 if the topic was not assigned.
     */
    public synchronized int unassign(E3TopicPartition topic) throws IOException {
        return unassign(topic, true);
    }

    /**
     * With checkPoll false the polling guard is skipped. The reader is closed only after the topic
     * leaves both collections.
     */
    public synchronized int unassign(E3TopicPartition topic, boolean checkPoll) throws IOException {
        if (checkPoll && isPolling()) {
            throw new IllegalStateException("Cannot unassign " + topic + " when consumer proxy " + m_clientId +
                                            " is polling");
        }
        E3ExportDataSourceReader reader = m_readers.remove(topic);
        if (reader == null) {
            return -1;
        }
        m_topics.remove(topic);
        m_disabled.remove(topic);
        reader.close();
        m_defPollRequest.removePartition(topic);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Topic " + topic + " unassigned from consumer proxy " + m_clientId);
        }
        return m_topics.size();
    }

    public synchronized void unassignAll() {
        // Iterates a copy because unassign modifies m_topics. A failure on one topic is logged and
        // the rest are still unassigned.
        Set<E3TopicPartition> topics = getAssigned();
        for (E3TopicPartition topic : topics) {
            try {
                unassign(topic);
            } catch (Exception e) {
                exportLog.error("Failed to unassign topic " + topic + " from from consumer proxy " + m_clientId, e);
            }
        }
    }

    /**
     * Returns a copy of the currently assigned topics.
     */
    public synchronized Set<E3TopicPartition> getAssigned() {
        // A snapshot, so callers can iterate without holding the monitor.
        Set<E3TopicPartition> topics = new HashSet<>();
        topics.addAll(m_topics);
        return topics;
    }

    public synchronized boolean isAssigned(E3ExportDataSource source) {
        E3TopicPartition topic = new E3TopicPartition(source.getTableName(), source.getPartitionId());
        return isAssigned(topic);
    }

    public synchronized boolean isAssigned(E3TopicPartition topic) {
        return m_readers.containsKey(topic);
    }

    public synchronized boolean isAssigned(String topicName) {
        // Matches by topic name only, ignoring case, so any partition of that topic counts.
        return m_readers.keySet().stream().anyMatch(t -> topicName.equalsIgnoreCase(t.topic()));
    }

    /**
     * One row per assigned reader, built under the monitor.
     */
    public synchronized List<ExportStatsRow> getStats(boolean interval, String targetName) {
        ArrayList<ExportStatsRow> stats = new ArrayList<>();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            stats.add(reader.getExportStatsRow(interval, targetName));
        }
        return stats;
    }

    /**
     * Runs on the metrics handoff; the second parameter is ignored. The enabled check is read once
     * and used for every reader.
     */
    public synchronized void reportMetrics(DirectObserver directObserver, long unused) {
        boolean isTargetEnabled = m_isTargetEnabled.getAsBoolean();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            String exportingRole = reader.getExportingRole(isTargetEnabled, reader.isBlocked());
            reader.getMetricsRecorder().recordExportingRoleMetadata(directObserver, exportingRole);
        }
    }

    /**
     * Get the last released sequence numbers of all assigned topics.
     * Must not be called while polling.
     */
    public synchronized Map<E3TopicPartition, Long> getLastReleasedSeqNos() {
        // Guarded only by an assertion; with assertions off it still runs during a poll.
        assert(!isPolling()) :
               m_clientId + " cannot read sequence numbers while polling";
        Map<E3TopicPartition, Long> lastReleasedSeqNos = new HashMap<>();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            lastReleasedSeqNos.put(reader.getTopic(), reader.getLastReleasedSeqNo());
        }
        return lastReleasedSeqNos;
    }

    /**
     * Set the local last released sequence number of a topic, so that
     * its reader starts after it.
     */
    public synchronized void setLastReleasedSeqNo(E3TopicPartition topic, long seq) {
        assert(!isPolling()) :
               m_clientId + " cannot read sequence numbers while polling";
        assert(m_readers.containsKey(topic));
        // The reader starts after the released number: for seq 100 it starts at 101.
        m_readers.get(topic).updateStartSeqNo(seq + 1);
    }

    /**
     * Polls all the currently assigned topics using the default request.
     *
     * The outcome is delivered through the callback, which runs on the
     * executor except when the request fails right away.
     */
    public synchronized void poll(PollCallback cb) {
        // The default request is never validated. The nested poll call re-enters this monitor,
        // which Java allows.
        poll(cb, m_defPollRequest, false /* validate */);
    }

    /**
     * Poll data from all readers as specified by the request.
     * The assumption is that there will be a validation beforehand,
     * otherwise it may fail, potentially with an unchecked exception.
     */
    public void poll(PollCallback cb, PollRequest rq, boolean validate) {
        // Any exception while setting up the poll is captured under the monitor, the poll state is
        // cleared with its blocks discarded, and the callback gets a null result outside the
        // monitor. On success nothing is delivered here; the outcome comes later from the
        // executor.
        Exception lastException = null;
        synchronized(this) {
            try {
                handlePollRequest(cb, rq, validate);
            } catch (Exception ex) {
                lastException = ex;
            } finally {
                if (lastException != null) {
                    finishPoll(true);
                }
            }
        }

        try {
            if (lastException != null) {
                cb.onPollCompleted(null, lastException);
            }
        } catch (Exception ex) {
            exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
        }
    }

    private void handlePollRequest(PollCallback cb, PollRequest rq, boolean validate)
            throws Exception {
        // Only one poll may be outstanding per proxy.
        if (m_cb != null) {
            throw new IllegalStateException("Reentrant poll on " + m_clientId);
        }

        // A poll on a shut-down proxy gets no callback; it only finishes any unassignment still
        // pending.
        if (isShutdown()) {
            exportLog.info(m_clientId + " ignoring poll() on shutdown");
            m_cb = null;
            unassignAll();
            return;
        }

        // The id is bumped before the new state is stored, so a timeout from the previous poll can
        // no longer match.
        m_pollId.incrementAndGet();

        m_cb = cb;
        m_pollRequest = rq;
        m_pollResult = new PollResult();

        // Validation runs after the state is installed, so a validation failure is cleaned up by
        // finishPoll in poll.
        if (validate) {
           validateRequest();
        }
        // Even the first pass runs on the executor, not on the caller's thread.
        runImmediatePoll("INITIAL");
    }

    /**
     * Validate the current poll request.
     * @throws IllegalArgumentException
     */
    private void validateRequest() throws IllegalArgumentException {
        // Enforces the same rules the constructor applies to the defaults, plus per-partition
        // rules.
        if (m_pollRequest.getMaxBytes() < m_pollRequest.getMinBytes()) {
            throw new IllegalArgumentException(
                     "maxBytes (" + m_pollRequest.getMaxBytes() + ") < minBytes (" + m_pollRequest.getMinBytes() + ")");
        }
        if (m_pollRequest.getPollTimeout() == INFINITE_POLL_TIMEOUT && m_pollRequest.getMinBytes() > 1) {
            throw new  IllegalArgumentException("Poll request uses an infinite timeout and a min bytes value > 1, " +
                                                " this request may never complete if polling less than minBytes.");
        }
        int pollCount = 0;
        long maxPartitionBytes = 0;
        // Every requested partition must be assigned, since pollTopics looks up its reader without
        // checking.
        for (Map.Entry<E3TopicPartition,PollPartitionRequest> e : m_pollRequest.getPartitions().entrySet()) {
            E3TopicPartition topicP = e.getKey();
            if (!isAssigned(topicP)) {
                throw new IllegalArgumentException("Polling unassigned topic/partition " + topicP);
            }
            pollCount++;
            // Summed in a long. If partitions are capped at 1 MB and 2 MB, a minBytes of 4 MB is
            // rejected because even full partitions cannot reach it.
            maxPartitionBytes += e.getValue().getMaxBytes();
        }
        if (pollCount == 0) {
            throw new IllegalArgumentException("empty poll");
        }
        if (maxPartitionBytes < m_pollRequest.getMinBytes()) {
            throw new IllegalArgumentException("max partition bytes (" + maxPartitionBytes + ") < " +
                                               "minBytes (" + m_pollRequest.getMinBytes() + ")");
        }
    }

    /**
     * Cancels the current poll, completing it with the data polled so far.
     */
    public void cancelPoll() {
        // Asynchronous: the cancel runs on the executor and delivers the partial result as-is,
        // blocks included. It does nothing when no poll is active.
        tryExecute(new Runnable() {
            @Override
            public void run() {
                PollResult result = null;
                PollCallback cb = null;
                synchronized(ConsumerProxy.this) {
                    if (isShutdown()) {
                        // After shutdown the partial data is released and no callback runs.
                        finishPoll(true);
                        return;
                    }

                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious cancel poll on " + m_clientId);
                        }
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Running cancel poll on " + m_clientId);
                    }

                    result = m_pollResult;
                    cb = m_cb;
                    // The result is not discarded, because its blocks are handed to the callback
                    // below.
                    finishPoll(false /* discardResult */);
                }

                try {
                    if (cb != null) {
                        assert(result != null);
                        cb.onPollCompleted(result, null);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        if (exportLog.isTraceEnabled()) {
            // Both bounds are inclusive: start 10 and last 14 give 5 tuples.
            long tupleCount = 1 + (lastSeqNo - startSeqNo);
            exportLog.trace(tupleCount + " tuples have become available");
        }
        // A reader reports new data, so another pass is tried. If no poll is waiting, the pass
        // finds m_cb null and returns.
        runImmediatePoll("ON DATA");
    }

    @Override
    public void resumePolling() {
        // Triggers another pass, exactly like onData.
        runImmediatePoll("RESUME POLLING");
    }

    /**
     * Runs the poll of the partitions as set up in the current request.
     */
    private void runImmediatePoll(String what) {
        // Each pass runs under the monitor on the executor. It either completes the poll, starts a
        // timeout, or leaves the poll waiting for the next onData or resumePolling.
        tryExecute(new Runnable() {
            @Override
            public void run() {
                Throwable lastError = null;
                PollResult result = null;
                PollCallback cb = null;

                synchronized(ConsumerProxy.this) {
                    if (isShutdown()) {
                        finishPoll(true);
                        return;
                    }

                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious " + what + " poll on " + m_clientId);
                        }
                        return;
                    }

                    // The callback hears about the resume before any completion or block notice in
                    // this pass.
                    m_cb.onPollResume();

                    // A disabled proxy ends the poll with what earlier passes gathered, possibly
                    // nothing.
                    if (!isEnabled()) {
                        result = m_pollResult;
                        cb = m_cb;
                        finishPoll(false /* discardResult*/);
                    }
                    else {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Running " + what + " poll on " + m_clientId);
                        }

                        try {
                            long byteCount = pollTopics();
                            // The byte count covers the whole poll so far. With minBytes 1 a pass
                            // that finds 0 bytes keeps waiting; one that finds any data completes.
                            if (byteCount >= m_pollRequest.getMinBytes()) {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Completed " + what + " poll on " + m_clientId +
                                                    " with " + byteCount + " bytes");
                                }
                                // Poll completed
                                result = m_pollResult;
                                cb = m_cb;
                                finishPoll(false /* discardResult */);
                            }
                            else if (canTimeout()) {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Run timeout on " + m_clientId +
                                                    " with " + byteCount + " bytes");
                                }
                                // The timeout is scheduled before onPollBlocked, so the callback
                                // sees a blocked poll that already has a deadline.
                                runTimeout();
                                m_cb.onPollBlocked();
                            }
                            else {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Wait for data on " + m_clientId +
                                                    " with " + byteCount + " bytes");
                                }
                                // No timeout is possible here (infinite, or already scheduled), so
                                // only reader notifications can move the poll on.
                                m_cb.onPollBlocked();
                            }
                        } catch (Throwable t) {
                            lastError = t;
                            exportLog.error("Proxy " + m_clientId + " failed " + what + " polling readers", lastError);
                            cb = m_cb;
                            result = null;
                            // On failure the gathered blocks are released and the callback gets
                            // only the error.
                            finishPoll(true /* discardResult */);
                        }
                    }
                }

                // Runs after the monitor is released and the poll state is cleared, so the
                // callback can start the next poll.
                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastError);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /**
     * A timeout of zero or less completes at once, though still through the executor. Otherwise
     * the delay is in milliseconds.
     */
    private void runTimeout() {
        if (m_timeout != null) {
            throw new IllegalStateException("Reentrant scheduling of timeout runner");
        }
        final long pollId = m_pollId.get();
        long pollTimeout = m_pollRequest.getPollTimeout();
        if (pollTimeout <= 0) {
            runTimeoutCompletion(pollId);
        }
        else {
            // The stored future makes canTimeout refuse a second schedule. A timeout that fires
            // after its poll has ended finds no callback or a different poll id and returns.
            m_timeout = s_timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    runTimeoutCompletion(pollId);
                }
            }, pollTimeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Unlike runImmediatePoll, this completes the poll whatever the byte count, after one last
     * pollTopics pass.
     */
    private void runTimeoutCompletion(final long expectedPollId) {
        tryExecute(new Runnable() {
            @Override
            public void run() {
                Throwable lastError = null;
                PollResult result = null;
                PollCallback cb = null;

                synchronized(ConsumerProxy.this) {
                    if (isShutdown()) {
                        finishPoll(true);
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Timeout completion on " + m_clientId);
                    }

                    if (m_cb == null) {
                        // The poll the timeout was set for was already completed
                        return;
                    }

                    // If the timeout was set for poll 3 but poll 4 is now running, the ids differ
                    // and poll 4 is left alone.
                    long curPollId = m_pollId.get();
                    if (curPollId != expectedPollId) {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Proxy " + m_clientId + " ignoring stale timeout");
                        }
                        return;
                    }

                    m_cb.onPollResume();

                    if (!isEnabled()) {
                        result = m_pollResult;
                        cb = m_cb;
                        finishPoll(false /* discardResult*/);
                    }
                    else {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Proxy " + m_clientId + " running timeout");
                        }

                        try {
                            long byteCount = pollTopics();
                            result = m_pollResult;
                            cb = m_cb;
                            if (exportLog.isTraceEnabled()) {
                                exportLog.trace("Completed timeout poll on " + m_clientId +
                                                " with " + byteCount + " bytes");
                            }
                        } catch (Throwable t) {
                            lastError = t;
                            exportLog.error("Proxy " + m_clientId + " failed polling readers", lastError);
                            cb = m_cb;
                        }
                        finally {
                            if (lastError != null) {
                                result = null;
                            }
                            // Blocks are released only on error; otherwise they go to the
                            // callback.
                            finishPoll(lastError != null /* discardResult */);
                        }
                    }
                }

                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastError);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /**
     * Callers hold the monitor. This is also where unassignment deferred by shutdown happens,
     * after m_cb is cleared so unassign's polling guard passes.
     */
    private void finishPoll(boolean discardResult) {
        if (discardResult) {
            discardResult();
        }

        m_cb = null;
        m_pollRequest = null;
        m_pollResult = null;
        m_timeout = null;
        if (isShutdown()) {
            unassignAll();
        }
    }

    /**
     * Poll data blocks available for all requested topics.
     *
     * Only call from under synchronization.
     *
     * Returns the number of bytes accumulated in the current poll result.
     */
    private long pollTopics() throws IOException {
        assert(m_pollResult != null);
        // Starts from the bytes already in the result, so successive passes of one poll add up
        // against minBytes and maxBytes.
        int byteCount = m_pollResult.getByteCount();

        // Round-robin on all topics, to avoid topic starvation. Topics taken off the
        // queue during a cycle are collected here and re-queued at the back.
        LinkedList<E3TopicPartition> polledTopics = new LinkedList<>();
        // Each inner round takes every topic once and gives each at most one block. Rounds repeat
        // while any topic yielded a block. With no assigned topics, removeFirst throws
        // NoSuchElementException, and callers treat that as a failed poll.
        try {
            boolean polledBlocks = false;
            do {
                polledBlocks = false;
                assert(polledTopics.isEmpty());
                do {
                    E3TopicPartition topic = m_topics.removeFirst();
                    polledTopics.addLast(topic);

                    // Topics left out of the request are still rotated through, but they get no
                    // result entry.
                    PollPartitionRequest prq = m_pollRequest.getPollPartitionRequest(topic);
                    if (prq == null) {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("skip polling unwanted partition" + topic);
                        }
                        continue;
                    }
                    PollPartitionResult prs = m_pollResult.get(topic);
                    // A result entry is created for every requested topic, including disabled
                    // ones, so the callback sees a status for each.
                    if (prs == null) {
                        prs = new PollPartitionResult();
                        m_pollResult.put(topic, prs);
                    }
                    if (m_disabled.contains(topic)) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("skip polling disabled partition" + topic);
                        }
                        prs.setStatus(PollStatus.OK);
                        continue;
                    }

                    E3ExportDataSourceReader reader = m_readers.get(topic);
                    assert(reader != null);

                    long pollSeqNo = prq.getPollSeqNo();

                    // A seek happens only before this poll has buffered anything for the
                    // partition, only for a seqNo other than -1, and only when the reader is not
                    // already there. A failed seek marks CANT_SEEK and skips the partition.
                    if (!prs.hasBlocks() && pollSeqNo != -1L
                            && pollSeqNo != reader.getFirstUnpolledSeqNo()) {
                        // Only seek when no blocks are buffered for the current poll.
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("seek reader: " + reader + " (status: " + prs.getStatus() +
                                            ") from position " + reader.getFirstUnpolledSeqNo() + " to " + pollSeqNo);
                        }
                        if (!reader.seek(pollSeqNo)) {
                            // Can't deliver requested seq no
                            prs.setStatus(PollStatus.CANT_SEEK);
                            continue;
                        }
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("poll reader: " + reader + " (status: " + prs.getStatus() + ")");
                    }

                    // The first block of the whole poll is uncapped so an oversized block can
                    // still be delivered. If the overall max is 8 MB and 3 MB are gathered, a
                    // partition with no blocks gets 5 MB; one holding 1 MB of a 2 MB cap gets
                    // min(1 MB, 5 MB) = 1 MB.
                    int maxSize = Integer.MAX_VALUE;
                    if (prs.hasBlocks()) {
                        maxSize = Math.min(prq.getMaxBytes() - prs.getByteCount(),
                                           m_pollRequest.getMaxBytes() - byteCount);
                    }
                    else if (byteCount > 0) {
                        maxSize = m_pollRequest.getMaxBytes() - byteCount;
                    }

                    Pair<PollStatus, PollBlock> poll = reader.poll(maxSize);
                    PollBlock block = poll.getSecond();
                    if (block != null) {
                        assert(poll.getFirst() == PollStatus.OK);
                        prs.setStatus(PollStatus.OK);
                        prs.setGap(null);

                        long curByteCount = byteCount + block.getByteCount();

                        // This can only be the first block of the poll. It is kept, and the pass
                        // ends at once; the finally block re-queues the topics already taken.
                        if (curByteCount > m_pollRequest.getMaxBytes()) {
                            // A single block above the requested max bytes is returned on its own.
                            assert(!prs.hasBlocks() && byteCount == 0);
                            exportLog.warn("Export block [" + block.getStartSeqNo() + ", " + block.getLastSeqNo() + "], " +
                                           "size " + block.getByteCount() + " bytes exceeds " +
                                           "the requested max bytes (" + m_pollRequest.getMaxBytes() +")");
                            prs.addBlock(block);
                            byteCount += block.getByteCount();
                            return byteCount;
                        }

                        long curPartitionByteCount = prs.getByteCount() + block.getByteCount();

                        // A partition's first block is accepted even above its cap; later blocks
                        // are limited by maxSize.
                        if (curPartitionByteCount > prq.getMaxBytes()) {
                            // A partition always delivers at least one block, even above its max bytes.
                            assert(!prs.hasBlocks());
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Export block [" + block.getStartSeqNo() + ", " + block.getLastSeqNo() + "], " +
                                              "size " + block.getByteCount() + " bytes exceeds " +
                                              "the requested max bytes per partition (" + prq.getMaxBytes() +")");
                            }
                        }
                        prs.addBlock(block);
                        byteCount += block.getByteCount();
                        // Another round follows, since some reader may still have data.
                        polledBlocks = true;
                    }
                    else if (poll.getFirst() != PollStatus.OK && !prs.hasBlocks()) {
                        prs.setStatus(poll.getFirst());
                        if (prs.getStatus() == PollStatus.GAP) {
                            prs.setGap(reader.getGap());
                        }
                    }
                } while (!m_topics.isEmpty());

                // After a full round every topic is re-queued in its original order, and the
                // round-robin list is empty again before the next round.
                m_topics.addAll(polledTopics);
                polledTopics.clear();
            }
            while (polledBlocks);
        }
        finally {
            // Re-add any partitions taken off the queue, so that no assigned
            // partition is lost from the round-robin list.
            m_topics.addAll(polledTopics);
        }

        // This total is the whole poll's byte count, not just this pass's.
        return byteCount;
    }
}
