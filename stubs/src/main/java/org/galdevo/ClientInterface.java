/*
 * Stands in for the server core: the host's procedure dispatch. System and user procedures are
 * registered under their names; a call runs on the interface's thread and answers the callback.
 */
package org.galdevo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.client.SyncCallback;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class ClientInterface {
    private static final VoltLogger log = new VoltLogger("HOST");

    /** The body of a procedure the host runs. */
    @FunctionalInterface
    public interface HostProcedure {
        ClientResponseImpl run(AuthUser user, Object[] params) throws Exception;
    }

    /** Connection ids of the DR consumer's adapters: one per producer partition from each base. */
    public static final long DR_REPLICATION_NORMAL_BASE_CID = Long.MIN_VALUE + (1L << 20);
    public static final long DR_REPLICATION_SNAPSHOT_BASE_CID = Long.MIN_VALUE + (2L << 20);

    /** The name of the system procedure that runs an execute-task buffer. */
    public static final String EXECUTE_TASK = "@ExecuteTask";

    /** The dispatcher of the host's procedure calls; its internal adapter calls procedures. */
    public class Dispatcher {
        public InternalConnectionHandler getInternalAdapterNT() {
            return m_internalConnectionHandler;
        }

        public InternalConnectionHandler getInternalAdapter() {
            return m_internalConnectionHandler;
        }
    }

    private final Dispatcher m_dispatcher = new Dispatcher();
    private final GaldeVoInterface m_host;
    private final Map<String, HostProcedure> m_procedures = new ConcurrentHashMap<>();
    private final InternalConnectionHandler m_internalConnectionHandler = new InternalConnectionHandler(this);
    private final ExecutorService m_es = CoreUtils.getSingleThreadExecutor("Client interface");
    /** Connections of the host's own, by connection id */
    private final Map<Long, SimpleClientResponseAdapter> m_internalAdapters = new ConcurrentHashMap<>();

    public ClientInterface(GaldeVoInterface host) {
        m_host = host;
    }

    public void registerProcedure(String name, HostProcedure procedure) {
        m_procedures.put(name, procedure);
    }

    /** The body of a procedure that runs on the partition the invocation is routed to (-1 when not routed). */
    @FunctionalInterface
    public interface RoutedProcedure {
        ClientResponseImpl run(AuthUser user, int partition, Object[] params) throws Exception;
    }

    private final Map<String, RoutedProcedure> m_routedProcedures = new ConcurrentHashMap<>();

    public void registerProcedure(String name, RoutedProcedure procedure) {
        m_routedProcedures.put(name, procedure);
    }

    /** The procedure registered under the name; null when none. */
    public HostProcedure getRegisteredProcedure(String name) {
        return m_procedures.get(name);
    }

    public void deregisterProcedure(String name) {
        m_procedures.remove(name);
    }

    public InternalConnectionHandler getInternalConnectionHandler() {
        return m_internalConnectionHandler;
    }

    public Dispatcher getDispatcher() {
        return m_dispatcher;
    }

    /**
     * Runs the execute-task buffer (task type int first) through @ExecuteTask and waits for the
     * response; null on timeout.
     */
    public ClientResponse callExecuteTask(long timeoutMillis, byte[] params) throws IOException, InterruptedException {
        SyncCallback cb = new SyncCallback();
        if (!submit(getInternalUser(), EXECUTE_TASK, new Object[] { params }, cb)) {
            throw new IOException("The host is shutting down");
        }
        return cb.waitForResponse(timeoutMillis) ? cb.getResponse() : null;
    }

    /** Runs @ExecuteTask with the task's bytes; the response goes to the callback. */
    public void callExecuteTaskAsync(SimpleClientResponseAdapter.Callback cb, byte[] params) {
        if (!submit(getInternalUser(), EXECUTE_TASK, new Object[] { params }, cb::handleResponse)) {
            log.warn("@ExecuteTask not queued: the host is shutting down");
        }
    }

    /** The internal admin user of the catalog in force. */
    public AuthUser getInternalUser() {
        return m_host.getCatalogContext().authSystem.getInternalAdminUser();
    }

    /** The user procedure of the catalog with the name, or null. */
    public Procedure getProcedureFromName(String procName) {
        return m_host.getCatalogContext().database.getProcedures().get(procName);
    }

    /** Runs the procedure in the calling thread. */
    public ClientResponseImpl invoke(AuthUser user, String procName, Object[] params) {
        return invoke(user, procName, -1, params);
    }

    /** Runs the procedure in the calling thread on the given partition (-1 when not routed). */
    public ClientResponseImpl invoke(AuthUser user, String procName, int partition, Object[] params) {
        RoutedProcedure routed = m_routedProcedures.get(procName);
        HostProcedure proc = routed == null ? m_procedures.get(procName) : (u, p) -> routed.run(u, partition, p);
        if (proc == null) {
            return new ClientResponseImpl(ClientResponse.UNEXPECTED_FAILURE, new VoltTable[0],
                    "Procedure " + procName + " was not found");
        }
        try {
            return proc.run(user, params == null ? new Object[0] : params);
        } catch (Exception | Error e) {
            log.warn("Procedure " + procName + " failed", e);
            return new ClientResponseImpl(ClientResponse.UNEXPECTED_FAILURE, new VoltTable[0],
                    "Procedure " + procName + " failed: " + e);
        }
    }

    boolean submit(AuthUser user, String procName, Object[] params, ProcedureCallback cb) {
        return submit(user, procName, -1, params, cb);
    }

    boolean submit(AuthUser user, String procName, int partition, Object[] params, ProcedureCallback cb) {
        try {
            m_es.execute(() -> {
                ClientResponseImpl response = invoke(user, procName, partition, params);
                try {
                    cb.clientCallback(response);
                } catch (Exception e) {
                    log.warn("Callback of " + procName + " failed", e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void shutdown() throws InterruptedException {
        m_es.shutdown();
        m_es.awaitTermination(10, TimeUnit.SECONDS);
    }


    private final Map<Long, ClientInterfaceRepairCallback> m_repairCallbacks = new ConcurrentHashMap<>();

    /** Binds an internal adapter; its callback hears of partition leadership changes. */
    public void bindAdapter(SimpleClientResponseAdapter adapter, ClientInterfaceRepairCallback repairCallback) {
        m_internalAdapters.put(adapter.connectionId(), adapter);
        if (repairCallback != null) {
            m_repairCallbacks.put(adapter.connectionId(), repairCallback);
        }
    }

    /** Tells the bound adapters that the partition's leader is now the given initiator, as a repair does. */
    public void repairCompleted(int partitionId, long initiatorHSId) {
        if (m_host.getCartographer() != null) {
            m_host.getCartographer().setLeader(partitionId, CoreUtils.getHostIdFromHSId(initiatorHSId));
        }
        for (ClientInterfaceRepairCallback cb : m_repairCallbacks.values()) {
            cb.repairCompleted(partitionId, initiatorHSId);
        }
    }



    private final Map<Long, org.voltcore.network.Connection> m_adapters = new ConcurrentHashMap<>();

    /** A response on its way back to the connection that sent the invocation. */
    public static class ClientResponseWork implements org.voltcore.network.util.DeferredSerialization {
        private final ClientResponseImpl m_response;
        private boolean m_restartMispartitionedTxn = true;

        public ClientResponseWork(ClientResponseImpl response) {
            m_response = response;
        }

        public ClientResponseImpl getClientResponse() {
            return m_response;
        }

        public void setRestartMispartitionedTxn(boolean restart) {
            m_restartMispartitionedTxn = restart;
        }

        @Override
        public void serialize(java.nio.ByteBuffer buf) {
        }

        @Override
        public void cancel() {
        }

        @Override
        public int getSerializedSize() {
            return 0;
        }
    }

    /** Routes the responses of invocations made with the adapter's connection id back to it. */
    public void bindAdapter(org.voltcore.network.Connection adapter, ClientInterfaceRepairCallback repairCallback) {
        m_adapters.put(adapter.connectionId(), adapter);
    }

    public void unbindAdapter(org.voltcore.network.Connection adapter) {
        m_adapters.remove(adapter.connectionId(), adapter);
    }

    /**
     * Runs an invocation for a bound adapter: the response, with the invocation's client handle,
     * is enqueued on the adapter's write stream.
     */
    public CreateTransactionResult createTransaction(long connectionId, StoredProcedureInvocation spi,
            boolean isAdmin, boolean isSinglePartition, boolean isEveryPartition, int partition, int messageSize,
            long nowNanos) {
        org.voltcore.network.Connection adapter = m_adapters.get(connectionId);
        SimpleClientResponseAdapter internalAdapter = m_internalAdapters.get(connectionId);
        if (adapter == null && internalAdapter == null) {
            return CreateTransactionResult.NO_CLIENT_HANDLER;
        }
        try {
            m_es.execute(() -> {
                ClientResponseImpl r = invoke(null, spi.getProcName(), spi.getParams().toArray());
                ClientResponseImpl response = new ClientResponseImpl(r.getStatus(), r.getAppStatus(),
                        r.getAppStatusString(), r.getResults(), r.getStatusString(), spi.getClientHandle());
                if (adapter == null) {
                    try {
                        internalAdapter.handleResponse(response);
                    } catch (Exception e) {
                        log.warn("Response handling of " + spi.getProcName() + " failed", e);
                    }
                    return;
                }
                adapter.writeStream().enqueue(new ClientResponseWork(response));
            });
        } catch (RejectedExecutionException e) {
            return CreateTransactionResult.NO_CLIENT_HANDLER;
        }
        return CreateTransactionResult.SUCCESS;
    }



}
