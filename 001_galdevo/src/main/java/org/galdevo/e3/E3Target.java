package org.galdevo.e3;

import com.google_voltpatches.common.collect.Sets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsRow;
import org.galdevo.GaldeVo;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.E3TopicPartition;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.export.AdvertisedDataSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.exportclient.ExportClientBase;
import org.galdevo.exportclient.ExportDecoderBase;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;

/**
 * An E3Target encapsulates an export target. Valid E3Targets are enabled and
 * have assigned data sources to one or more partitions. A node that hosts several
 * partitions will receive export data for each partition and hence respond to
 * several assignments.
 */
public  class E3Target {
    private final static VoltLogger exportLog = new VoltLogger("EXPORT");
    /**
     * Both limited loggers emit at most one message per minute.
     */
    private final RateLimitedLogger exportLogLimitedDebug =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.DEBUG);

    private final RateLimitedLogger exportLogLimitedWarn =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.WARN);

    // Schedules block processing timeouts and backoff retries
    private final static ScheduledThreadPoolExecutor s_timeoutExecutor =
            CoreUtils.getScheduledThreadPoolExecutor("Block Processing Timeouts", 1, 524288);

    // Default to 10 minutes
    private static final int DEFAULT_RECONNECT_TIMEOUT_SECONDS = 600;

    // Upper bound of the backoff, in milliseconds
    private static final int BACKOFF_CAP_MS = 8000;

    // It is a legal but atypical use-case not to define a client
    private final String m_name;
    private String m_exportClientName;
    private String m_threadPoolName; // may be null
    private volatile ThreadPoolExecutor m_thPool;
    private volatile int m_reconnectSeconds;
    private Properties m_properties = new Properties();
    private Set<String> m_tableNames;

    private volatile ExportClientBase m_exportClient;
    private volatile boolean m_isCoordinated = true; // coordination flag,default true

    private final Object m_lock = new Object();

    /**
     * Indicates if this target has an export client
     * @return true if an export client has been created
     */
    private boolean hasClient() {
        return m_exportClient != null;
    }

    /**
     * Per-topic decoder state. The decoder, block id and generation are guarded by this object's
     * monitor.
     */
    private class DataSource {
        private final E3TopicPartition m_topic;
        private AdvertisedDataSource m_ads;
        private E3ExportDataSource m_eds;
        private ExportDecoderBase m_edb;

        private int m_blockId = 0;
        private int m_generation = 1;

        DataSource(final E3TopicPartition topic) {
            m_topic = topic;
        }

        E3TopicPartition getTopic() {
            return m_topic;
        }

        DataSource setAdvertised(AdvertisedDataSource ads) {
            m_ads = ads;
            return this;
        }

        E3ExportDataSource getDataSource() {
            return m_eds;
        }

        DataSource setDataSource(E3ExportDataSource eds) {
            m_eds = eds;
            return this;
        }

        synchronized ExportDecoderBase getDecoder() {
            return m_edb;
        }

        synchronized void createOrResumeDecoder(ExportClientBase exportClient) {
            if (m_edb != null) {
                m_edb.resume();
            } else {
                createDecoder(exportClient);
            }
        }

        private synchronized void createDecoder(ExportClientBase exportClient) {
            assert(exportClient != null) : E3Target.this + " has no export client for " + m_topic;
            assert(m_eds != null) : E3Target.this + " has no data source for " + m_topic;
            assert(m_ads != null) : E3Target.this + " has no advertisement " + m_topic;
            m_edb = exportClient.constructExportDecoder(m_ads);
        }

        synchronized void finalizeDecoder() {
            // The generation advances even when there is no decoder, so every finalize or reset
            // counts as a new generation for processBlock's comparison.
            m_generation++;
            if (m_edb == null) {
                return;
            }

            assert(m_ads != null): E3Target.this + " has no advertisement " + m_topic;
            try {
                m_edb.sourceNoLongerAdvertised(m_ads);
            } catch (Exception e) {
                exportLog.error(E3Target.this + " failed to close decoder for " + m_topic, e);
            }
            m_edb = null;
        }

        synchronized void resetDecoder(ExportClientBase exportClient) {
            finalizeDecoder();
            createDecoder(exportClient);
        }

        synchronized int nextBlockId() {
            return ++m_blockId;
        }

        synchronized int getBlockId() {
            return m_blockId;
        }

        synchronized int getGeneration() {
            return m_generation;
        }
    }

    private final ConcurrentHashMap<E3TopicPartition, DataSource> m_dataSources =
            new ConcurrentHashMap<E3TopicPartition, DataSource>();

    /**
     * Backs off on a topic if subsequent calls to process stream blocks fail.
     */
    private class Backoff {
        /**
         * Starts between 10 and 19 ms. The random part spreads out retries from topics that fail
         * together.
         */
        int m_quantity = 10 + (int)(10.0 * ThreadLocalRandom.current().nextDouble()); // ms
        ScheduledFuture<?> m_timeout;

        public Backoff() {}

        /**
         * Sets the next back off value that addresses the thundering herd problem.
         * @return this instance
         */
        public synchronized Backoff next() {
            if (m_quantity < BACKOFF_CAP_MS) {
                // Each step multiplies by 1.5 and then adds up to 50% more at random. For example,
                // 10 grows to 15, and then to between 15 and 22.
                m_quantity = (int)((double)m_quantity + (double)m_quantity * 0.5);
                m_quantity = (int)((double)m_quantity + (double)m_quantity * 0.5 * ThreadLocalRandom.current().nextDouble());
                // Once at the cap, the value stays at 8000 ms for every further call.
                m_quantity = Math.min(m_quantity, BACKOFF_CAP_MS);
            }
            return this;
        }

        public synchronized int getQuantity() {
            return m_quantity;
        }

        /**
         * Returns the previous timeout so the caller can cancel it outside this lock.
         */
        public synchronized ScheduledFuture<?> set(ScheduledFuture<?> timeout) {
            ScheduledFuture<?> ret = m_timeout;
            m_timeout = timeout;
            return ret;
        }

        public synchronized Backoff clear(final boolean cancel) {
            if (cancel && m_timeout != null) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(E3Target.this + " clearing active backoff");
                }
                m_timeout.cancel(false);
            }
            m_timeout = null;

            return this;
        }
    }

    private final ConcurrentHashMap<E3TopicPartition, Backoff> m_backoffs =
            new ConcurrentHashMap<E3TopicPartition, Backoff>();

    private final ConcurrentHashMap<String, ConsumerProxy> m_proxies =
            new ConcurrentHashMap<String, ConsumerProxy>();

    // Outstanding polls: number of submitted polls
    private final AtomicInteger m_outstanding = new AtomicInteger(0);
    // Polled proxies that have not exited polling yet
    private final Set<ConsumerProxy> m_proxyExits = Sets.newConcurrentHashSet();

    private volatile ExportClientBase.DecodingPolicy m_decodingPolicy =
            ExportClientBase.DecodingPolicy.BY_PARTITION_TABLE; // the default policy

    /**
     * BY_PARTITION_TABLE gives one proxy per topic-partition. Any other policy shares one proxy
     * among all partitions of a topic name.
     */
    private String getProxyKey(E3TopicPartition topic) {
        return m_decodingPolicy == ExportClientBase.DecodingPolicy.BY_PARTITION_TABLE ? topic.toString() : topic.topic();
    }

    private volatile CountDownLatch m_stopLatch = null;
    private volatile State m_state = State.DISABLED;
    private enum State {
        DISABLED,   // target is disabled (default)
        ENABLED,    // target is enabled -- this remains true if an error occurs
        POLLING,    // polling
        STOPPING    // stopping polls
    }

    private boolean canPoll() {
        return m_state == State.POLLING;
    }

    public boolean isRunning() {
        return m_state == State.POLLING || m_state == State.STOPPING;
    }

    private boolean isDisabled() {
        return m_state == State.DISABLED;
    }

    public E3Target(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public String getUniqueExportTargetName() {
        return new StringBuilder("Export:")
                    .append(m_name)
                    .toString();
    }

    @Override
    public String toString() {
        String exportClientName = m_exportClientName != null ? m_exportClientName : "undefined export client";
        return "Target " + m_name + " for " + exportClientName + "(" + m_state + ", " + m_outstanding.get() + " polls)";
    }

    // Should only be called when it is safe to assign to m_thPool
    public synchronized void updateTarget(
            boolean enabled,
            int reconnectSeconds,
            String threadPoolName,
            int threadPoolSize,
            Properties properties,
            Set<String> tableNames
            ) throws ClassNotFoundException, Exception {
        assert(!isRunning()) : this + " cannot update target while running";

        // A blank pool name means the default pool.
        threadPoolName = threadPoolName.trim().equals("") ? null : threadPoolName;

        boolean isThreadPoolChanged = !Objects.equals(threadPoolName, m_threadPoolName);
        m_threadPoolName = StringUtils.isBlank(threadPoolName) ? null : threadPoolName;
        // A named pool is reused when it is already registered and created with threadPoolSize
        // otherwise. A size change for an existing pool has no effect here.
        if (m_thPool == null || isThreadPoolChanged) {
            if (StringUtil.isEmpty(m_threadPoolName)) {
                m_thPool = E3ThreadPoolRegistry.instance().getDefaultThreadPool();
            } else {
                m_thPool = E3ThreadPoolRegistry.instance().getThreadPool(m_threadPoolName);
                if (m_thPool == null) {
                    m_thPool = E3ThreadPoolRegistry.instance().addThreadPool(m_threadPoolName, threadPoolSize);
                }
            }

            // Existing proxies are moved to the new pool so that all polling runs on the same
            // executor.
            for (ConsumerProxy cp: m_proxies.values()) {
                cp.setExecutor(m_thPool);
            }
            if (exportLog.isDebugEnabled()) {
                String thPoolName = m_threadPoolName == null ? "default" : m_threadPoolName;
                if (!m_proxies.isEmpty()) {
                    exportLog.debug(this + " updated " + m_proxies.size()
                            + " proxies with thread pool " + thPoolName + ", size " + m_thPool.getMaximumPoolSize());
                } else {
                    exportLog.debug(this + " using thread pool " + thPoolName + ", size " + m_thPool.getMaximumPoolSize());
                }
            }
        }

        boolean propsChanged = !m_properties.equals(properties);
        if (propsChanged && exportLog.isDebugEnabled()) {
            exportLog.debug(this + " changed properties");
            exportLog.debug("    Old: " + m_properties);
            exportLog.debug("    New: " + properties);
        }

        String exportClientClassName = properties.getProperty("__EXPORT_TO_TYPE__");
        String exportClientName = null;
        if (exportClientClassName == null) {
            if (enabled) {
                throw new IllegalArgumentException("Invalid target " + m_name + ": export to type is undefined or custom export plugin class missing.");
            }
        } else {
            // Only the simple class name is kept. It names the client in logs and detects a change
            // of client class.
            exportClientName = exportClientClassName.substring(exportClientClassName.lastIndexOf(".") + 1);
        }

        boolean newClient = exportClientName != null && !exportClientName.equals(m_exportClientName);

        m_exportClientName = exportClientName;
        m_properties = properties != null ? properties : new Properties();
        m_tableNames = tableNames;
        m_state = enabled ? State.ENABLED : State.DISABLED;
        // Zero selects the 600-second default.
        m_reconnectSeconds = reconnectSeconds == 0 ? DEFAULT_RECONNECT_TIMEOUT_SECONDS : reconnectSeconds;

        // Any change of enablement, client class, properties or pool discards the current client.
        // It is rebuilt below only when enabled.
        if ((m_state == State.DISABLED || newClient || propsChanged || isThreadPoolChanged)
                && m_exportClient != null
                ) {
            shutdownExportClient();
        }

        if (m_state == State.ENABLED) {
            exportLog.infoFmt("Export target %s enabled with a reconnect timeout of %d seconds, using threadpool %s"
                    , this, m_reconnectSeconds, m_threadPoolName == null ? "default" : m_threadPoolName);
            if (m_exportClient == null) {
                assert(exportClientClassName != null);
                m_exportClient = createExportClient(exportClientClassName, properties);
                // Run-everywhere clients are uncoordinated and export without checking mastership.
                m_isCoordinated = !m_exportClient.isRunEverywhere();

                ExportClientBase.DecodingPolicy decodingPolicy = m_decodingPolicy;
                m_decodingPolicy = m_exportClient.getDecodingPolicy();

                // Proxy keys depend on the policy, so a changed policy rebuilds every proxy. With
                // the same policy, only the coordination flag is updated.
                if (m_decodingPolicy == decodingPolicy) { // if the decoding policy has not changed
                    boolean logged = false;
                    for (ConsumerProxy cp: m_proxies.values()) {
                        // Stops at the first proxy that already matches, because all proxies are
                        // updated together and share one flag.
                        if (cp.isCoordinated() == m_isCoordinated) {
                            break;  // no need to continue
                        }
                        if (!logged) {
                            exportLog.info(this + "changing coordination to " + m_isCoordinated);
                            logged = true;
                        }
                        cp.setCoordinated(m_isCoordinated);
                    }
                } else {
                    resetProxies();
                }
            }
        }
    }

    private ExportClientBase createExportClient(String exportClientClassName, Properties properties) throws ClassNotFoundException, Exception {
        Class<?> clientClass = Class.forName(exportClientClassName);
        ExportClientBase client = (ExportClientBase)clientClass.newInstance();
        client.configure(properties);
        client.setTargetName(m_name);
        return client;
    }

    private void resetProxies() throws IOException {
        Map<E3TopicPartition, Long> lastReleasedSeqNos = new HashMap<>();
        // Last released sequence numbers are collected before shutdown so the rebuilt proxies
        // resume where the old ones stopped.
        for (ConsumerProxy cp: m_proxies.values()) {
            lastReleasedSeqNos.putAll(cp.getLastReleasedSeqNos());
            cp.shutdown();
        }
        m_proxies.clear();

        for (Map.Entry<E3TopicPartition, DataSource> entry : m_dataSources.entrySet()) {
            E3TopicPartition topic = entry.getKey();
            E3ExportDataSource eds = entry.getValue().getDataSource();
            assert(eds != null) : this + " has an undefined data source for " + topic;
            String proxyKey = getProxyKey(topic);
            ConsumerProxy cp = m_proxies.get(proxyKey);
            if (cp == null) {
                cp = new ConsumerProxy(getUniqueExportTargetName(), m_thPool, m_isCoordinated, () -> !isDisabled());
                m_proxies.put(proxyKey, cp);
            }
            cp.assign(eds);
            Long lastReleasedSeqNo = lastReleasedSeqNos.get(topic);
            assert(lastReleasedSeqNo != null) : this + " unable to find last released sequence number for " + topic;
            // Every assigned topic must have a released sequence number from a proxy that was shut
            // down above.
            cp.setLastReleasedSeqNo(topic, lastReleasedSeqNo);
        }
        exportLog.info(this + " has reset " + m_proxies.size() + " polling proxies to poll " + m_decodingPolicy);
    }

    public boolean isAssigned(E3ExportDataSource source) {
        for (ConsumerProxy cp: m_proxies.values()) {
            if (cp.isAssigned(source)) {
                return true;
            }
        }
        return false;
    }

    public void assignDataSources(Map<E3TopicPartition, E3ExportDataSource> dataSources) throws IOException {
        assert(!isRunning()) : this + " cannot assign sources while running";

        // An empty map shuts down every proxy but keeps the data source entries.
        if (dataSources.isEmpty()) {
            exportLog.info(this + "has no data sources for client " + m_exportClientName);
            for (ConsumerProxy cp: m_proxies.values()) {
                cp.shutdown();
            }
            m_proxies.clear();
            return;
        }

        // Whatever remains in this set after the loop is unassigned.
        Set<E3TopicPartition> topics = new HashSet<E3TopicPartition>(m_dataSources.keySet()); // assume all to be removed
        for (Map.Entry<E3TopicPartition, E3ExportDataSource> entry : dataSources.entrySet()) {
            E3ExportDataSource source = entry.getValue();
            E3TopicPartition topic = entry.getKey();

            if (m_dataSources.containsKey(topic) && m_tableNames.contains(source.getTableName())) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Topic " + topic + " is already assigned to target " + this);
                }
                topics.remove(topic); // the assignment should be maintained
                continue;
            }

            // if the table name is not in our list of tables of interest, ignore it
            if (!m_tableNames.contains(source.getTableName())) {
                // A previously assigned topic whose table is no longer of interest stays in the
                // set and is unassigned.
                continue;
            }

            // if this is an orphaned data source, ignore it
            if (!source.isLocalPartition()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Topic " + topic + " is orphaned and not assigned to target " + this);
                }
                // A non-local source is neither assigned nor unassigned.
                topics.remove(topic); // removing an orphaned data source
                continue;
            }

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Assign " + topic + " to target " + this);
            }

            // this is a new data source that we will assign to this target
            AdvertisedDataSource ads = new AdvertisedDataSource(source.getPartitionId(), source.getTableName());
            DataSource ds = new DataSource(topic).setAdvertised(ads).setDataSource(source);
            m_dataSources.put(topic, ds);

            String proxyKey = getProxyKey(topic);
            ConsumerProxy cp = m_proxies.get(proxyKey);
            if (cp == null) {
                cp = new ConsumerProxy(getUniqueExportTargetName(), m_thPool, m_isCoordinated, () -> !isDisabled());
                m_proxies.put(proxyKey, cp);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Added polling proxy " + proxyKey + " to target " + this);
                }
            }
            cp.assign(source);
        }

        for (E3TopicPartition topic : topics) {
            unassign(topic);
        }
    }

    private void unassign(E3TopicPartition topic) throws IOException {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Unassign " + topic + " from target " + this);
        }

        // Unassigning happens only while stopped, when exitPolling has emptied the backoffs.
        assert(m_backoffs.isEmpty()) : " backoffs should have been cleared when stopping polling";
        DataSource ds = m_dataSources.remove(topic);
        assert(ds != null) : this + " has no data source for " + topic + " to remove";
        ds.finalizeDecoder();

        String proxyKey = getProxyKey(topic);
        ConsumerProxy cp = m_proxies.get(proxyKey);
        assert(cp != null);
        // A proxy is shut down when its last topic is unassigned.
        if (cp.unassign(topic) == 0) {
            m_proxies.remove(proxyKey);
            cp.shutdown();
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Removed polling proxy " + proxyKey + " from target " + this);
            }
        }
    }

    /**
     * Shuts down the polling proxies and the export client, if any.
     */
    public void shutdown() {
        assert(!isRunning()) : this + " cannot shutdown while active";
        exportLog.info(this + " shutting down ");

        for (ConsumerProxy cp: m_proxies.values()) {
            cp.shutdown();
        }
        if (m_exportClient != null) {
            shutdownExportClient();
        }
    }

    private void shutdownExportClient() {
        assert(m_exportClient != null);
        exportLog.info(this + " shutting down export client " + m_exportClient.getClass().getSimpleName());
        finalizeDecoders();

        // Decoders are finalized first, so none outlives the client that created it.
        m_exportClient.shutdown();
        m_exportClient = null; // the state has not changed as a client can always be re-created
    }

    /**
     * Poll indefinitely until disabled with deferred attempts if we get ahead of the data
     */
    public void startPolling() {
        if (isDisabled() || !hasClient()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Will not start polling " + this);
            }
            return;
        }

        assert(m_state == State.ENABLED) : this + " cannot start polling, already running";

        if (m_dataSources.isEmpty()) {
            exportLog.info(this + " has no data sources to poll");
            return;
        }

        // Decoders must exist before POLLING is set. Otherwise processBlock would find none and
        // back off.
        createOrResumeDecoders();
        m_state = State.POLLING;
        runPoll();
    }

    /**
     * Stops polling; call back when done
     * @param stopLatch CountDownLatch which is decreased to 0 when stopPolling is over
     */
    public void stopPolling(CountDownLatch stopLatch) {
        assert(m_state != State.STOPPING) : this + " cannot stop target, already stopping";

        if (!canPoll()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No need to stop polling " + this);
            }
            if (stopLatch != null) {
                stopLatch.countDown();
            }
            return;
        }

        // The latch is published before STOPPING is set, so an exiting poll that sees STOPPING
        // also sees the latch.
        synchronized(m_lock) {
            m_stopLatch = stopLatch;
        }
        // Counted while still POLLING, when no poll can exit yet; a count read after STOPPING can
        // be 0 from an exitPolling that has not yet set ENABLED.
        boolean noneOutstanding = m_outstanding.get() == 0;
        m_state = State.STOPPING;

        for (Map.Entry<E3TopicPartition, DataSource> entry : m_dataSources.entrySet()) {
            E3TopicPartition topic = entry.getKey();
            DataSource ds = entry.getValue();

            ExportDecoderBase edb = ds.getDecoder();
            if (edb == null) {
                continue;
            }

            // Paused decoders are resumed, not recreated, by the next startPolling.
            edb.pause();

            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " paused decoder for " + topic);
            }
        }

        cancelPoll();
        // With no polls outstanding, no exitPolling will come to release the caller, so it is
        // released here.
        if (noneOutstanding) {
            if (m_stopLatch != null) {
                m_stopLatch.countDown();
                m_stopLatch = null;
            }
        }
    }

    private void createOrResumeDecoders() {
        for (DataSource ds : m_dataSources.values()) {
            ds.createOrResumeDecoder(m_exportClient);
        }
    }

    private void finalizeDecoders() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " finalizing " + m_dataSources.size() + " export decoders");
        }
        for (DataSource ds : m_dataSources.values()) {
            ds.finalizeDecoder();
        }
    }

    private void runPoll() {
        assert(canPoll());

        // One count per proxy. Each proxy's exitPolling decrements it, and the last one restores
        // ENABLED. A non-zero previous value means a prior poll never fully exited.
        int outstanding = m_outstanding.getAndSet(m_proxies.size());
        assert(outstanding == 0) : this + " cannot start a poll when " + outstanding + " other polls are outstanding";

        m_proxyExits.clear();
        for (ConsumerProxy cp : m_proxies.values()) {
            cp.enable(); // should not be necessary: for consistency's sake, a proxy must be enabled whenever it has been polled
            runProxyPoll(cp);
            // Tracked until exitPolling removes it, so checkProxyPolling can finish proxies that
            // stopped without calling back.
            m_proxyExits.add(cp);
        }
    }

    /**
     * Chain another data block acquisition instead of blocking.
     * @param cp consumer proxy
     */
    private void runProxyPoll(ConsumerProxy cp) {
        cp.poll(new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Throwable thr) {
                // Polls that failed are not handled but still count toward the exit decision
                // below.
                if (thr == null) {
                    handlePollResult(cp, result);
                }
                // A proxy stops chaining polls once the target leaves POLLING or the proxy is shut
                // down. Otherwise polling continues without blocking a thread.
                if (!canPoll() || cp.isShutdown()) {
                    exitPolling(cp);
                } else {
                    runProxyPoll(cp); // otherwise, reissue a poll without much ado!
                }
            }
        });
    }

    private void cancelPoll() {
        for (ConsumerProxy cp: m_proxies.values()) {
            cp.disable();
            cp.cancelPoll();
        }
    }

    /**
     * It is OK to have the polling proxy disabled on exit because runPoll enables everyone.
     * Backoffs need being cleared as they have been added asynchronously when processing the topic,
     * which might have taken time. This target might be started again at some point.
     */
    private void exitPolling(ConsumerProxy proxy) {
        // Only the last proxy to exit clears backoffs, restores ENABLED and releases the stop
        // latch.
        int outstanding = m_outstanding.decrementAndGet();
        m_proxyExits.remove(proxy);
        assert(outstanding >= 0);
        if (outstanding > 0) {
            return;
        }

        if (m_backoffs.size() > 0 && exportLog.isDebugEnabled()) {
            exportLog.debug(this + " clearing backoffs on " + m_backoffs.keySet());
        }
        // Topics disabled by a pending backoff are re-enabled here, so a later startPolling does
        // not find them blocked.
        m_backoffs.forEach((k, v) -> {
                ConsumerProxy cp = m_proxies.get(getProxyKey(k));
                assert(cp != null): "Target " + m_name + " unable to get proxy for topic " + k;
                cp.enableTopic(k);
                v.clear(true);
        });
        m_backoffs.clear();

        m_state = State.ENABLED; // once we are here polling has stopped
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Finished polling " + this);
        }
        // Guarded by m_lock because stopPolling publishes the latch under the same lock, so it is
        // counted down once.
        synchronized(m_lock) {
            if (m_stopLatch != null) {
                // Inform the caller that the target polls have stopped
                m_stopLatch.countDown();
                m_stopLatch = null;
            }
        }
    }

    /**
     * Code fragment for processing the result from a poll, following the PollCallback::onPollCompleted call
     */
    private void handlePollResult(ConsumerProxy cp, PollResult result) {
        for (Map.Entry<E3TopicPartition, PollPartitionResult> e : result.entrySet()) {
            E3TopicPartition topic = e.getKey();
            handlePollPartitionResult(cp, topic, e.getValue());
        }
    }

    /**
     * Code fragment for processing the result from a partition poll
     */
    private void handlePollPartitionResult(ConsumerProxy cp, E3TopicPartition topic, PollPartitionResult ppResult) {
        // Long.MAX_VALUE is the "no rewind needed" marker.
        long rewindPos = Long.MAX_VALUE;

        try {
            // Non-OK results carry no blocks, so there is nothing to process or discard. A gap is
            // logged at most once a minute.
            if (!ppResult.getStatus().equals(PollStatus.OK)) {
                assert(!ppResult.hasBlocks());
                if (ppResult.getStatus().equals(PollStatus.GAP) && exportLog.isDebugEnabled()) {
                    exportLogLimitedDebug.log(this + " hits gap " + ppResult.getGap() + " on topic " + topic, EstTime.currentTimeMillis());
                }

                return;
            }

            if (!ppResult.hasBlocks()) {
                return;
            }

            for (Iterator<PollBlock> it = ppResult.getBlocks().iterator(); it.hasNext(); ) {
                PollBlock block = it.next();
                long start = 0;
                if (exportLog.isDebugEnabled()) {
                    exportLog.debugFmt("%s processing %s on %s", this, block, topic);
                    start = System.nanoTime();
                }

                try {
                    // The state is checked per block. Once stopping, the first remaining block is
                    // rewound rather than processed.
                    if (canPoll() && processBlock(topic, block)) {
                        if (exportLog.isDebugEnabled()) {
                            long elapsedMs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
                            long elapsedS = TimeUnit.SECONDS.convert(elapsedMs, TimeUnit.MILLISECONDS);
                            // Elapsed seconds are truncated, so anything under one second divides
                            // by 1. For example, 5000 rows in 400 ms reports 5000 rows/s.
                            long rowsS = block.getTupleCount() / ((elapsedS > 0) ? elapsedS : 1L);
                            exportLog.debugFmt("Processed %s on %s, %d rows in %d ms (%d rows/s)",
                                    block, topic, block.getTupleCount(), elapsedMs, rowsS);
                        }
                        // Remove the processed block so that it is not discarded again below
                        it.remove();
                        block.discard();
                        // Acks come only after a block is fully processed, so a rewind position
                        // always lies past every acked sequence number.
                        cp.ack(topic, block.getLastSeqNo(), block.getCommittedSeqNo(), block.lastTimestamp(),
                                block.getCommittedTxnId(), block.getStartTime());
                    } else {
                        // Need to rewind upon processBlock returning false
                        rewindPos = block.getStartSeqNo();
                        break;
                    }
                } catch (Exception ex) {
                    // Restart the entire block for any other raised exception and reset decoder.
                    exportLog.errorFmt(ex, "%s got an error processing block %s, on %s: reset decoder", this, block, topic);
                    // A failing block restarts from its first sequence number with a new decoder.
                    // Blocks after it in this result are left to the finally clause to discard.
                    rewindPos = block.getStartSeqNo();
                    DataSource ds = m_dataSources.get(topic);
                    ExportClientBase exportClient = m_exportClient;
                    if (ds == null) {
                        exportLog.warnFmt("%s failed to reset decoder, no data source was found", this);
                    } else if (exportClient == null) {
                        exportLog.warnFmt("%s failed to reset decoder, no export client was found", this);
                        // Without a client the decoder cannot be rebuilt, so the method returns
                        // without rewinding. The finally clause still discards the remaining
                        // blocks.
                        return;
                    } else {
                        ds.resetDecoder(exportClient);
                    }
                    break;
                }
            }

            // Rewind to a position that has not been acked
            if (rewindPos < Long.MAX_VALUE) {
                cp.rewind(topic, rewindPos);
            }
        } catch (Throwable t) {
            // Any error outside block processing, including from rewind or ack, takes down the
            // local node.
            GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing export block", true, t);
        } finally {
            try {
                // Blocks still held here were never processed, because processed blocks are
                // removed from the iterator. Each block is therefore discarded exactly once.
                if (ppResult.hasBlocks()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " discarding " + ppResult.getBlocks().size() + " unprocessed blocks on topic " + topic);
                    }
                    for (PollBlock block : ppResult.getBlocks()) {
                        block.discard();
                    }
                }
            } catch (Exception e) {
                exportLog.error(this + "failed to discard export blocks", e);
            }
        }
    }

    /**
     * Reliable block processing
     * @param topic topic the block belongs to
     * @param block block to process
     * @return true if the block has been fully processed, false otherwise.
     * @throws Exception if the block could not be processed by the current decoder
     */
    private boolean processBlock(E3TopicPartition topic, final PollBlock block) throws Exception {
        DataSource ds = m_dataSources.get(topic);
        assert(ds != null) : this + " cannot process data for unassigned topic " + topic;
        E3ExportDataSource source = ds.getDataSource();
        assert(source != null) : this + " has no data source for " + topic;

        int startPosition = block.b().position();
        long committedTxnId = 0;
        long currSeqNo = block.getStartSeqNo();
        long unreleasedSeqNo = block.getStreamBlock().unreleasedSequenceNumber(); // the first sequence number that has not been released

        if (!canPoll()) {
            return false;
        }

        // The generation is captured before decoding so the catch block can tell a failure caused
        // by a decoder reset during this block (generation moved on) from a failure of the decoder
        // itself (generation unchanged).
        final int decoderGeneration = ds.getGeneration();
        // Each block gets a fresh id. The reconnect timeout scheduled below resets the decoder
        // only if this id is still the latest for the topic.
        final int blockId = ds.nextBlockId();
        // Schedule timeout on the executor to reset the connection. If it pops then someone is stuck.
        ScheduledFuture<?> reconnectTimeout = s_timeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                handleReconnectTimeout(topic, block, blockId);
            }
        }, m_reconnectSeconds, TimeUnit.SECONDS);

        ExportRow row = null;
        ExportDecoderBase edb = null;
        try {
            // Process all rows in this block.
            long tupleCount = 0;
            ByteBuffer buf = block.b();
            buf.position(startPosition);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            boolean firstRowOfBlock = true;

            int originalLimit = buf.limit();
            // Get decoder before looping the buffer, to allow the client to throw
            // a RestartBlockException (to request backoff) before processing any row.
            edb = getDecoder(ds, block);
            while (buf.hasRemaining() && canPoll()) {
                // Checked before each row, so a coordinated target stops mid-block as soon as it
                // loses mastership.
                if (m_isCoordinated && !source.getCoordinator().isMaster()) { // easily interruptible
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " lost mastership after processing " + tupleCount + " rows in block " +
                                block + ", on " + topic + ", these rows will be re-exported by the new master");
                    }
                    break;
                }
                // First 4 bytes is the row length
                int length = buf.getInt();
                block.updateStartTime();
                // Drop part of a previously exported block to avoid double export to the client
                if (currSeqNo < unreleasedSeqNo) { // currSeqNo is the last released sequence number + 1
                    // Catch up the buffer position
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Not sending sequence number " + currSeqNo + " to " + this
                                + " because it was already acked");
                    }
                    // Skips a row already acked to the client, using its length prefix. For
                    // example, with a start sequence of 100 and an unreleased sequence of 103,
                    // rows 100 to 102 are skipped and 103 onward are decoded.
                    buf.position(buf.position() + length);
                } else {
                    ExportRow schema = edb.getExportRowSchema();
                    // A schema change is only expected on the first row of a block. A null schema
                    // means this decoder has not yet been given one.
                    if (schema == null || schema.generation != block.getSchema().generation) { // schema changed
                        assert(firstRowOfBlock);
                        ExportRowSchema newSchema = block.getSchema();
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(this + " sets topic " + topic + " schema to: " + newSchema);
                        }
                        edb.setExportRowSchema(newSchema);
                    }
                    // Asserts make sure that ExportRow.decodeRow() consumes exactly length bytes.
                    assert(buf.limit(buf.position() + length) != null);
                    // Both surrounding asserts always pass because limit() returns the buffer.
                    // Their side effect, narrowing the limit to this row and then restoring
                    // originalLimit, happens only when assertions are enabled.
                    row = ExportRow.decodeRow(edb.getExportRowSchema(), source.getPartitionId(), buf);
                    assert (!buf.hasRemaining() && buf.limit(originalLimit) != null)
                            : "ExportRow.decodeRow: did not consume: " + buf.remaining();
                    if (firstRowOfBlock) {
                        edb.onBlockStart(row);
                        firstRowOfBlock = false;
                    }
                    edb.processRow(row);
                    // Only the first row whose sequence number equals the block's committed
                    // sequence number supplies the transaction id. Later rows are not checked.
                    if (committedTxnId == 0) {
                        committedTxnId = extractCommittedTxnId(row, block.getCommittedSeqNo());
                    }
                }

                tupleCount++;
                currSeqNo++;
            }
            if (row != null) {
                edb.onBlockCompletion(row);
            }
            if (committedTxnId != 0) { // had a transaction-complete marker
                block.setCommittedTxnId(committedTxnId);
            }

            // The block has been processed, no need to back off anymore
            exitBackoff(topic);
            // False whenever the loop stopped early (mastership lost or polling stopped). The
            // caller then rewinds to this block's start sequence number.
            return tupleCount == block.getTupleCount();
        } catch (ExportDecoderBase.RestartBlockException e) {
            // Either backoff and retry or ignore the exception.
            if (!canPoll()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " ignores block restart exception when stopping polling.");
                }
            } else if (e.requestBackoff) {
                // Without a backoff request the exception is swallowed and false is returned, so
                // the block is rewound and re-polled at once.
                enterBackoff(topic, block);
            }
        } catch (Exception e) {
            // for a decoding error, restart the entire block from the beginning.
            if (ds.getGeneration() == decoderGeneration) {
                // The generation has not changed, so unhappy
                throw e;
            }
            if (!canPoll()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " ignores exception when stopping polling: ", e);
                }
            } else {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " ignores exception and restarts block: ", e);
                }
            }
            // Reached only after the decoder was reset during this block. The block is retried
            // after a backoff instead of failing the caller.
            enterBackoff(topic, block);
        } finally {
            // Always cancelled, on success or failure, so a timeout can never reset a decoder that
            // is already handling a later block.
            reconnectTimeout.cancel(false);
        }
        return false;
    }

    /**
     *  Backs off the topic whose block processing has to be restarted.
     */
    private void enterBackoff(E3TopicPartition topic, PollBlock block) {
        // The first backoff keeps the initial 10-19 ms. Each further failure on the same topic
        // grows it through next(). compute makes the create-or-grow step atomic per topic.
        Backoff backoff = m_backoffs.compute(topic, (k,v)-> { return v == null ? new Backoff() : v.next(); });

        int backoffms = backoff.getQuantity();
        if (backoffms >= BACKOFF_CAP_MS) {
            exportLogLimitedWarn.log(
                    "Target " + m_name + " runs maximum backoff on topic " + topic + ", for block " + block
                    , EstTime.currentTimeMillis());
        } else if (exportLog.isDebugEnabled()) {
            exportLog.debug("Target " + m_name + " runs backoff of " + backoffms + " milliseconds on " + topic);
        }

        // Disable the topic: no more polling until the backoff elapses
        ConsumerProxy cp = m_proxies.get(getProxyKey(topic));
        assert(cp != null): "Target " + m_name + " unable to get proxy for topic " + topic;
        // The topic stays disabled until handleBackoffElapsed or exitPolling re-enables it.
        cp.disableTopic(topic);

        // Schedule the re-enabling of the topic, cancelling any previous schedule
        ScheduledFuture<?> backoffTimeout = backoff.set(s_timeoutExecutor.schedule(() -> { handleBackoffElapsed(topic); }, backoffms, TimeUnit.MILLISECONDS));
        // A backoff holds only one pending re-enable. The one it replaced is cancelled without
        // interrupting it.
        if (backoffTimeout != null) {
            backoffTimeout.cancel(false);
        }
    }

    /**
     *  Exits the backoff state by removing the topic from back-offs. Cancels the timeout immediately if there is one
     *  set up
     */
    private void exitBackoff(E3TopicPartition topic) {
        Backoff backoff = m_backoffs.remove(topic);
        if (backoff != null) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Target " + m_name + " exits backoff on " + topic);
            }
            backoff.clear(true); // cancel timeout
        }
    }

    /**
     *  Unblocks the topic and uses the polling thread to re-acquire the unfinished block
     */
    private void handleBackoffElapsed(E3TopicPartition topic) {
        // The backoff stays in the map, so the next failure keeps growing from the current
        // quantity. clear(false) is used because the timeout that ran is this task.
        Backoff backoff = m_backoffs.computeIfPresent(topic, (k,v)-> v.clear(false));

        if (exportLog.isDebugEnabled()) {
            if (backoff != null) {
                exportLog.debug("Target " + m_name + " handling elapsed backoff on " + topic);
            } else {
                exportLog.debug("Target " + m_name + " handling spurious elapsed backoff on " + topic);
            }
        }

        ConsumerProxy cp = m_proxies.get(getProxyKey(topic));
        if (cp == null) {
            return;
        }

        // The topic may have been unassigned while the backoff was pending.
        if (!cp.isAssigned(topic)) {
            return;
        }
        cp.enableTopic(topic);

        // Resume polling of the re-enabled topic
        if (backoff != null && canPoll()) {
            // A null backoff means exitPolling or exitBackoff already removed it. The topic is
            // re-enabled, but polling is not resumed.
            cp.resumePolling();
        }
    }

    /**
     * Resets the decoder if the block has not been processed within the reconnect timeout
     * (defaults to 10 minutes).
     */
    private void handleReconnectTimeout(E3TopicPartition topic, PollBlock block, int blockId) {
        DataSource ds = m_dataSources.get(topic);
        if (ds == null) {
            exportLog.warnFmt("%s hit a reconnect timeout after %d seconds, on %s, block %s, but no data source was found",
                    this, m_reconnectSeconds, topic, block);
            return;
        }

        int curBlockId = ds.getBlockId();
        // A different id means this block finished and a newer one started, so resetting now would
        // disrupt a block that is not stuck.
        if (curBlockId != blockId) {
            exportLog.warnFmt("%s hit a reconnect timeout after %d seconds, on %s, block %s, expected %d, got %d", this,
                    m_reconnectSeconds, topic, block, blockId, curBlockId);
            return;
        }

        ExportClientBase exportClient = m_exportClient;
        if (exportClient == null) {
            exportLog.warnFmt("%s hit a reconnect timeout after %d seconds, on %s, block %s, but no export client was found",
                    this, m_reconnectSeconds, topic, block);
            return;
        }

        exportLog.warnFmt("%s hit a reconnect timeout after %d seconds, on %s, block %s, reset decoder", this, m_reconnectSeconds, topic, block);
        // Resetting bumps the generation, so if processBlock is still decoding this block, its
        // next failure is turned into a backoff rather than rethrown.
        ds.resetDecoder(exportClient);
    }

    /**
     * Gets the export decoder associated with the block.
     * @param ds The data source of interest
     * @param block Block currently processed
     * @return the export decoder of interest, never null
     * @throws org.galdevo.exportclient.ExportDecoderBase.RestartBlockException if the decoder is null
     */
    ExportDecoderBase getDecoder(DataSource ds, PollBlock block) throws ExportDecoderBase.RestartBlockException {
        ExportDecoderBase edb = ds.getDecoder();
        if (edb == null) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " found no decoder for " + ds.getTopic() + ", block " + block);
            }
            // The decoder can be missing after a reset or shutdown. A backoff-requesting restart
            // lets the block retry later.
            throw new ExportDecoderBase.RestartBlockException(true); // deleted by the reset
        }
        return edb;
    }

    /**
     * Extracts the transaction id from the committed row, or 0 if the row is not the committed one.
     */
    private long extractCommittedTxnId(ExportRow row, long committedSeqNo) {
        long ret = 0;
        // Without a committed sequence number, no row can carry the transaction id.
        if (committedSeqNo == ExportDataSource.NULL_COMMITTED_SEQNO) {
            return ret;
        }

        long seqNo = (Long)row.values[2];
        if (seqNo != committedSeqNo) {
            return ret;
        }

        ret = (Long)row.values[0];
        return ret;
    }

    public List<ExportStatsRow> getStats(boolean interval) {
        ArrayList<ExportStatsRow> stats = new ArrayList<>();
        // Disabled targets report with an empty target name.
        String name = isDisabled() ? "" : m_name;
        for (ConsumerProxy cp: m_proxies.values()) {
            stats.addAll(cp.getStats(interval, name));
        }
        return stats;
    }

    public int getOutstanding() {
        return m_outstanding.get();
    }

    /**
     * Calls exitPolling on proxies that have just stopped.
     */
    public void checkProxyPolling() {
        // Safe to iterate while exitPolling removes entries, because the set is concurrent.
        for (ConsumerProxy cp : m_proxyExits) {
            if (!cp.isPolling()) {
                exitPolling(cp);
            }
        }
    }
}
