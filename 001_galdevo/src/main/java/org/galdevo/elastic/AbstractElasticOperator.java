/*
 * Base for elastic cluster operations, run as a state machine whose state, goal hashinator and
 * snapshot nonce are restored from a persisted info object and written back through the
 * coordinator's state. Subclasses supply the per-state work in handleStateTransitioned and
 * errorOccurred, and move between states with setState, which persists each change before acting
 * on it. buildIndex and migrateData start asynchronous work and advance the machine from listeners
 * on the coordinator's executor. reset cancels that pending work. Helpers update the cluster host
 * count, emit DR elastic-change events and restart DR consumers through internal procedure calls.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;
import com.google_voltpatches.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.RealGaldeVo;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotCompletionInterest;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltZK;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.Settings;
import org.galdevo.sysprocs.RestartDRConsumerNT;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;

abstract class AbstractElasticOperator<I extends AbstractElasticOperationInfo<S>, S extends Enum<S>>
implements ElasticOperator<I>
{
    static final VoltLogger log = new VoltLogger("ELASTIC");
    /**
     * Passed as the timeout to callExecuteTask when emitting DR elastic-change events.
     */
    static final int EXECUTETASK_TIMEOUT = 30000;

    final ElasticCoordinatorState.Operation m_operation;
    final ElasticCoordinator m_coordinator;
    final SnapshotUtil.SnapshotResponseHandler m_snapshotResponseHandler;

    private final Class<I> m_infoClass;
    private final S m_initialState;

    private String m_snapshotNonce;

    /**
     * In-memory copy of the state; setState compares against it to skip repeated transitions, and
     * reset puts it back to m_initialState, which the index-build listener treats as a sign that
     * reset ran.
     */
    private S m_state;

    private ElasticHashinator m_goalHashinator;

    /**
     * Pending index snapshot and migration results, kept so reset can cancel them.
     */
    private ListenableFuture<SnapshotCompletionInterest.SnapshotCompletionEvent> m_indexBuildFuture;
    private ListenableFuture<Boolean> m_migrateFuture;

    /**
     * Cached hashinator fetched by getMpiHashinator; it is reused until a caller passes
     * ignoreCache.
     */
    private ElasticHashinator m_mpiHashinator;

    @SuppressWarnings("unchecked")
    AbstractElasticOperator(ElasticCoordinatorState.Operation operation, ElasticCoordinator coordinator, I info)
    {
        m_operation = operation;
        m_coordinator = coordinator;
        m_initialState = info.getInitialState();
        m_state = info.getState();
        // A response counts as failed when it is null, has a non-success status, has results that
        // do not report success, or reports success with a null app status string. On failure
        // errorOccurred is handed to the coordinator executor instead of running on the callback
        // thread.
        m_snapshotResponseHandler = resp -> {
            boolean failed = false;
            if (resp == null) {
                log.error("Failed to initiate snapshot");
                failed = true;
            } else {
                if (resp.getStatus() != ClientResponse.SUCCESS) {
                    log.error("Failed to initiate snapshot: " + resp.getStatusString());
                    failed = true;
                }

                VoltTable[] results = resp.getResults();
                if (SnapshotUtil.didSnapshotRequestSucceed(results)) {
                    if (resp.getAppStatusString() == null) {
                        log.error("Snapshot request failed: " + resp.getStatusString());
                        failed = true;
                    }
                } else {
                    failed = true;
                }

                // Result tables are logged only on failure, and only when there are any.
                if (failed && results != null) {
                    for (VoltTable result : resp.getResults()) {
                        log.error(result);
                    }
                }
            }

            if (failed) {
                m_coordinator.getExecutorService().execute(this::errorOccurred);
            }
        };

        // The runtime class lets the SelectOperationInfoUpdater calls below pick this operation's
        // info out of the coordinator state.
        m_infoClass = (Class<I>)info.getClass();
        setGoalHashinator(info);
        setState(info);
        setSnapshotNonce(info);
    }

    @Override
    public ElasticCoordinatorState.Operation getOperation() {
        return m_operation;
    }

    @Override
    public void reset() {
        // The reset state is not persisted here; it only stops the buildIndex listener from
        // advancing.
        m_state = m_initialState;

        if (m_indexBuildFuture != null) {
            // cancel(false) does not interrupt a running task; it only marks the future so
            // listeners see isCancelled.
            m_indexBuildFuture.cancel(false);
            m_indexBuildFuture = null;
        }

        if (m_migrateFuture != null) {
            m_migrateFuture.cancel(false);
            // Once the future is cancelled, get throws CancellationException, which is ignored. If
            // the migration had already ended with an exception, get throws ExecutionException and
            // the local node is crashed.
            try {
                m_migrateFuture.get();
            } catch (CancellationException e) {
                // ignore
            } catch (Exception e) {
                GaldeVo.crashLocalGaldeVo("Unexpected exception resetting operator", true, e);
            }
        }
    }

    void setGoalHashinator(ElasticHashinator goalHashinator) {
        m_goalHashinator = goalHashinator;
    }

    void setGoalHashinator(I info) {
        m_goalHashinator = info.getHashinator();
    }

    ElasticHashinator getGoalHashinator() {
        return m_goalHashinator;
    }

    void setState(I info) {
        m_state = info.getState();
    }

    abstract void setState(S state);

    /**
     * m_state changes before the write, so it keeps the new value even when persisting fails. The
     * updater returns null when the stored info already holds the state. handleStateTransitioned
     * runs only when updateInfo returns true, and an exception from it calls errorOccurred.
     */
    void setState(S state, String message)
    {
        if (m_state == state) {
            return;
        }
        m_state = state;

        boolean updated;
        try {
            updated = m_coordinator.getState()
                .updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<I>(m_infoClass, true) {
                @Override
                I updateInternal(I info) {
                    if (state == info.getState()) {
                        return null;
                    }
                    info.setState(state);
                    info.setMessage(message);
                    return info;
                }
            });
        } catch (Exception e) {
            log.error("Failed to update state of operation", e);
            updated = false;
        }

        try {
            if (updated) {
                handleStateTransitioned(state);
            }
        } catch (Exception e) {
            log.error("Failed to perform state transition: State " + m_state, e);
            errorOccurred();
        }
    }

    S getState() {
        return m_state;
    }

    /**
     * A nonce already in the persisted info is reused, so a restored operation keeps naming its
     * snapshots the same way. Otherwise one is made from the operation name and the snapshot HSID
     * and written back; if that write fails, errorOccurred runs.
     */
    void setSnapshotNonce(I info)
    {
        m_snapshotNonce = info.getSnapshotNonce();
        if (m_snapshotNonce == null) {
            m_snapshotNonce = SnapshotUtil.makeSnapshotNonce(m_operation.toString(), ElasticService.getSnapshotHsid());
            try {
                m_coordinator.getState()
                    .updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<I>(m_infoClass, true) {
                    @Override
                    I updateInternal(I info) {
                        info.setSnapshotNonce(m_snapshotNonce);
                        return info;
                    }
                });
            } catch (InterruptedException | ElasticOperationStateException e) {
                log.error("Failed to update snapshot nonce", e);
                errorOccurred();
            }
        }
    }

    String getSnapshotNonce() {
        return m_snapshotNonce;
    }

    /**
     * Request an index snapshot to be built in order to perform data migration
     *
     * @param nextState the next state after the index build completed succesfully
     */
    void buildIndex(final S nextState)
    {
        log.info("Building index for data migration");
        try {
            Multimap<Integer, ElasticRangeOwnership> rangeOwnerships = calculateRanges(false);
            // Example: a nonce N gives the index snapshot nonce "N_index". The watch is registered
            // before the request is issued.
            String indexSnapshotNonce = m_snapshotNonce + "_index";
            m_indexBuildFuture = SnapshotUtil.watchSnapshot(indexSnapshotNonce);

            ElasticOperationUtils.requestIndexSnapshot(
                    indexSnapshotNonce, false,
                    GaldeVo.instance().getCatalogContext().database,
                    rangeOwnerships, m_snapshotResponseHandler);

            m_indexBuildFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    // Every path except the reset check ends in setState(nextState). That includes
                    // cancellation by the two-hour timer and a failed wait, so an index build
                    // failure is logged and does not stop the operation.
                    if (getState() == m_initialState) { // failed to complete index build, reset was called
                        return;
                    }
                    if (m_indexBuildFuture.isCancelled()) {
                        log.error("Timed out waiting for index snapshot to complete, going to attempt next state");
                        setState(nextState);
                        return;
                    }

                    try {
                        m_indexBuildFuture.get();
                    } catch (ExecutionException e) {
                        log.error("Failed to wait for the index snapshot to finish", e.getCause());
                    } catch (InterruptedException e) {
                        GaldeVo.crashLocalGaldeVo("Don't expect to get interrupted", true, e);
                    }

                    setState(nextState);
                }
            }, m_coordinator.getExecutorService());

            // The local copy makes the timer cancel this particular future, even if reset has
            // nulled the field or a later buildIndex has replaced it.
            final ListenableFuture<SnapshotCompletionInterest.SnapshotCompletionEvent> indexBuildFuture = m_indexBuildFuture;
            GaldeVo.instance().getSES(true).schedule(new Runnable() {
                @Override
                public void run() {
                    indexBuildFuture.cancel(false);
                }
            }, 2, TimeUnit.HOURS);
        } catch (Exception e) {
            // If the request cannot even be issued, the operation still moves on to nextState.
            log.error("Failed to request elastic index snapshot", e);
            setState(nextState);
        }
    }

    /**
     * Migrate data to the partitions specified in the goal hashinator
     *
     * @param resultConsumer receives the migration future once it completes
     */
    void migrateData(Consumer<ListenableFuture<Boolean>> resultConsumer)
    {
        try {
            // The reference lets a failed attempt inside the callable swap in ranges recomputed
            // from a freshly fetched MPI hashinator before the retry.
            AtomicReference<Multimap<Integer, ElasticRangeOwnership>> rangeOwnerships =
                    new AtomicReference<>(calculateRanges(false));

            // The total is computed once from the first ranges and is not recomputed on retry.
            // Example: ranges [0,100) and [200,250) give 100 + 50 = 150, which is passed to
            // stats.initialize.
            long accum = 0;
            // Tree sets keep the logged partition ids sorted.
            Set<Integer> destPartitions = Sets.newTreeSet();
            for (ElasticRangeOwnership rangeOwnership : rangeOwnerships.get().values()) {
                accum += rangeOwnership.rangeEnd - rangeOwnership.rangeStart;
                destPartitions.add(rangeOwnership.partition);
            }
            final long totalRanges = accum;

            log.info("Start rebalancing from partitions " + Sets.newTreeSet(rangeOwnerships.get().keySet()) +
                    " to partitions " + destPartitions);

            final ZooKeeper zooKeeper = m_coordinator.getZooKeeper();

            SettableFuture<Boolean> settableFuture = SettableFuture.create();

            Callable<Boolean> migrateCallable = new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // An ephemeral migration blocker is created if it is absent. Failing to create
                    // it throws RetryException, so retryHelper runs the callable again.
                    if (!VoltZK.zkNodeExists(zooKeeper, "/db/action_blockers/elastic_migration_blocker")) {
                        String blockerError = VoltZK.createActionBlocker(
                                zooKeeper, "/db/action_blockers/elastic_migration_blocker", CreateMode.EPHEMERAL, log,
                                "elastic " + AbstractElasticOperator.this.m_operation.name().toLowerCase());
                        if (blockerError != null) {
                            log.warn("Failed to create elasticJoinMigration blocker: " + blockerError);
                            throw new CoreUtils.RetryException(blockerError);
                        }
                    }
                    // Safe to remove blocker anyways.
                    VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_blocker", log);

                    BalancePartitionsStatistics stats = m_coordinator.getBalancePartitionStats();
                    stats.initialize(totalRanges);
                    // A cancelled future ends the attempt after stats are initialized: the blocker
                    // is removed and null is returned without migrating.
                    if (settableFuture.isCancelled()) {
                        VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_migration_blocker", log);
                        return null;
                    }

                    boolean success = false;
                    try {
                        SimpleClientResponseAdapter adapter = m_coordinator.getClientResponseAdapter();
                        try {
                            success = ElasticOperationUtils.migrateData(
                                    m_coordinator.getClientInterface(),
                                    adapter.connectionId(), adapter.getSyncCallbackSupplier(),
                                    getMpiHashinator(false), m_goalHashinator,
                                    rangeOwnerships.get(), stats);
                        } catch (ElasticOperationUtils.NoDestPartitionException e) {
                            log.warn("@BalancePartitions found the destination partition didn't exist, aborting migration");
                            success = true;
                            return Boolean.FALSE;
                        }

                        // On failure the ranges are recomputed with ignoreCache and RetryException
                        // is thrown. Since success is false, stats are not finished, but the
                        // finally block still removes the blocker, so the next attempt creates it
                        // again.
                        if (!success) {
                            log.warn("Data migration failed, retrying...");
                            rangeOwnerships.set(calculateRanges(true));
                            throw new CoreUtils.RetryException();
                        }
                        log.info("Data migration completed");
                        success = true;
                    } catch (CoreUtils.RetryException e) {
                        throw e;
                    } catch (Exception e) {
                        log.error("Failed to complete rebalancing. There will be a data skew in the cluster. " +
                                "To redistribute data, do a snapshot save and recover the cluster.", e);
                        throw e;
                    } finally {
                        if (success) {
                            stats.finish();
                        }
                        VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_migration_blocker", log);
                    }

                    return success;
                }
            };

            // The field is set before scheduling so that reset can cancel the same future that
            // retryHelper completes.
            m_migrateFuture = settableFuture;
            // The callable runs under CoreUtils.retryHelper on the scheduled executor and the
            // coordinator executor, and its outcome is delivered into settableFuture.
            CoreUtils.retryHelper(
                    GaldeVo.instance().getSES(true),
                    m_coordinator.getExecutorService(),
                    migrateCallable, 0, 10, TimeUnit.SECONDS, 1, TimeUnit.HOURS,
                    settableFuture);

        } catch (Exception e) {
            log.error("Failed to complete rebalancing. There will be a data skew in the cluster. " +
                    "To redistribute data, do a snapshot save and recover the cluster.", e);
            // A setup failure yields an already-failed future, so the listener below still fires
            // and the consumer sees the exception.
            m_migrateFuture = Futures.immediateFailedFuture(e);
        }

        // The consumer is called on the coordinator executor with the future on every path,
        // including the failed setup path.
        m_migrateFuture.addListener(
                () -> resultConsumer.accept(m_migrateFuture),
                m_coordinator.getExecutorService());
    }

    boolean updateHostCountInClusterSettings(int hostCount) {
        assert hostCount > 0;

        for (int i = 0; i < 10; ++i) {
            final ClusterSettings settings = m_coordinator.getClusterSettings();
            if (hostCount == settings.hostcount()) {
                log.infoFmt("Updated cluster settings to %d hosts", hostCount);
                return true;
            }

            Properties props = settings.asProperties();
            props.setProperty(ClusterSettings.HOSTCOUNT, Integer.toString(hostCount));

            final byte[] updatePayload = Settings.propertiesToBytes(props);
            SyncCallback scb = new SyncCallback();
            ClientInterface ci = m_coordinator.getClientInterface();
            if (!ci.getInternalConnectionHandler()
                  .callProcedure(ci.getInternalUser(), true, -1, scb,
                          "@UpdateSettings", new Object[]{ updatePayload })) {
                log.error("Failed calling procedure to update host count");
                return false;
            }

            try {
                scb.waitForResponse();
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for @UpdateSettings responses, retrying", e);
                continue;
            }

            final ClientResponse cr = scb.getResponse();
            if (cr.getStatus() == ClientResponse.SUCCESS) {
                // Settings update was successful, kick off the service to migrate partition leaders
                RealGaldeVo galdevo = (RealGaldeVo)GaldeVo.instance();
                galdevo.startMigratePartitionLeaderTask();

                log.infoFmt("Updated cluster settings to %d hosts", hostCount);
                return true;
            }
            log.error("Invocation to @UpdateSettings failed, retrying:\n\t" + cr.getStatusString());
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }

        log.error("Failed to update host count after 10 attempts");
        return false;
    }

    /**
     * Nothing is sent when there is no DR gateway. Otherwise the 12-byte task is three ints: the
     * ELASTIC_CHANGE ordinal, then the old and new partition counts. Failures are only logged.
     */
    void generateElasticChangeEvent(int oldPartitionCount, int newPartitionCount) {
        if (GaldeVo.instance().getNodeDRGateway() == null) {
            return;
        }

        log.debug("Generating DR Events for Elastic Operation and Stream Start");
        // Construct the task and invoke callExecuteTask here.
        ByteBuffer params = ByteBuffer.allocate(12);
        params.putInt(ExecutionEngine.TaskType.ELASTIC_CHANGE.ordinal());
        params.putInt(oldPartitionCount);
        params.putInt(newPartitionCount);
        try {
            m_coordinator.getClientInterface().callExecuteTask(EXECUTETASK_TIMEOUT, params.array());
        } catch (Exception e) {
            log.warn("Failed to create Elastic Add Events for DR", e);
        }
    }

    /**
     * A successful response still logs any non-empty restart error details from its single result
     * table, and still returns true. Any Throwable, including a failure to issue the call, returns
     * false.
     */
    boolean restartDrConsumers() {
        try {
            ClientResponse resp = executeProcedure("@RestartDRConsumerNT");
            if (resp.getStatus() != ClientResponse.SUCCESS) {
                log.error("Failed to restart DR consumer " +
                        (resp.getStatusString() != null ? resp.getStatusString() : ""));
                return false;
            } else {
                assert resp.getResults().length == 1;
                CharSequence errorDetails = RestartDRConsumerNT.getRestartErrorDetails(resp.getResults()[0]);
                if (errorDetails.length() != 0) {
                    log.warn(errorDetails);
                }
                return true;
            }
        } catch (Throwable t) {
            log.error("Failed to restart DR consumer", t);
            return false;
        }
    }

    /**
     * Blocks the caller until the response arrives. Throws IllegalStateException when the internal
     * connection refuses the call.
     */
    ClientResponse executeProcedure(String procName, Object... params)
        throws InterruptedException
    {
        SyncCallback scb = new SyncCallback();
        ClientInterface ci = m_coordinator.getClientInterface();
        if (!ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), true, -1, scb,
                procName, params)) {
            throw new IllegalStateException("Failed calling procedure " + procName);
        }
        scb.waitForResponse();
        return scb.getResponse();
    }

    abstract boolean handleStateTransitioned(S state);
    abstract void errorOccurred();

    /**
     * Diffs the current MPI hashinator against the goal. The keys are what migrateData logs as the
     * source partitions, and the values are the ranges to move.
     */
    Multimap<Integer, ElasticRangeOwnership> calculateRanges(boolean ignoreCache)
    {
        return ElasticOperationUtils.diffHashinators(
                getMpiHashinator(ignoreCache),
                m_goalHashinator);
    }

    /**
     * ignoreCache forces at most one refetch, because it is cleared inside the loop. A null result
     * sleeps 5 seconds and retries with no limit, blocking the caller. An interrupt is rethrown as
     * a RuntimeException.
     */
    ElasticHashinator getMpiHashinator(boolean ignoreCache)
    {
        SimpleClientResponseAdapter adapter = m_coordinator.getClientResponseAdapter();
        while (m_mpiHashinator == null || ignoreCache) {
            ignoreCache = false;
            m_mpiHashinator = ElasticOperationUtils.retrieveMPIHashinator(
                    m_coordinator.getClientInterface(),
                    adapter.connectionId(),
                    adapter.getSyncCallbackSupplier());
            if (m_mpiHashinator == null) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return m_mpiHashinator;
    }
}
