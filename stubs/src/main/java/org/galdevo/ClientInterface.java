/*
 * Stands in for the server core: the host's procedure dispatch. System and user procedures are
 * registered under their names; a call runs on the interface's thread and answers the callback.
 */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class ClientInterface {
    private static final VoltLogger log = new VoltLogger("HOST");

    /** The body of a procedure the host runs. */
    @FunctionalInterface
    public interface HostProcedure {
        ClientResponseImpl run(AuthUser user, Object[] params) throws Exception;
    }

    private final GaldeVoInterface m_host;
    private final Map<String, HostProcedure> m_procedures = new ConcurrentHashMap<>();
    private final InternalConnectionHandler m_internalConnectionHandler = new InternalConnectionHandler(this);
    private final ExecutorService m_es = CoreUtils.getSingleThreadExecutor("Client interface");

    public ClientInterface(GaldeVoInterface host) {
        m_host = host;
    }

    public void registerProcedure(String name, HostProcedure procedure) {
        m_procedures.put(name, procedure);
    }

    public void deregisterProcedure(String name) {
        m_procedures.remove(name);
    }

    public InternalConnectionHandler getInternalConnectionHandler() {
        return m_internalConnectionHandler;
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
        HostProcedure proc = m_procedures.get(procName);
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
        try {
            m_es.execute(() -> {
                ClientResponseImpl response = invoke(user, procName, params);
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

    /** The dispatcher of the host's internal calls. */
    public class Dispatcher {
        public InternalConnectionHandler getInternalAdapterNT() {
            return m_internalConnectionHandler;
        }
    }

    private final Dispatcher m_dispatcher = new Dispatcher();

    public Dispatcher getDispatcher() {
        return m_dispatcher;
    }

    /** Binds an internal adapter; its callback hears of partition leadership changes. */
    public void bindAdapter(SimpleClientResponseAdapter adapter, ClientInterfaceRepairCallback repairCallback) {
        if (repairCallback != null) {
            m_repairCallbacks.put(adapter.connectionId(), repairCallback);
        }
    }

    /** Tells the bound adapters that the partition's leader is now the given initiator, as a repair does. */
    public void repairCompleted(int partitionId, long initiatorHSId) {
        for (ClientInterfaceRepairCallback cb : m_repairCallbacks.values()) {
            cb.repairCompleted(partitionId, initiatorHSId);
        }
    }

}
