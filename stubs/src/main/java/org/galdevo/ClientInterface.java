/* Stands in for the server core: runs the host's procedures for its own connections. */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.galdevo.auth.AuthUser;
import org.galdevo.client.ClientResponse;
import org.galdevo.sysprocs.BalancePartitions;
import org.galdevo.sysprocs.GetHashinatorConfig;
import org.galdevo.sysprocs.PingPartitions;
import org.galdevo.sysprocs.RestartDRConsumerNT;
import org.galdevo.sysprocs.UpdateSettings;
import org.voltcore.logging.VoltLogger;

public class ClientInterface {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final Map<Long, SimpleClientResponseAdapter> m_adapters = new ConcurrentHashMap<>();
    private final Map<String, Function<Object[], ClientResponse>> m_procedures = new ConcurrentHashMap<>();
    private final InternalConnectionHandler m_internalConnectionHandler = new InternalConnectionHandler(this);
    private final AuthUser m_internalUser = new AuthUser();

    public ClientInterface() {
        registerProcedure("@PingPartitions", PingPartitions::run);
        registerProcedure("@UpdateSettings", UpdateSettings::run);
        registerProcedure("@BalancePartitions", BalancePartitions::run);
        registerProcedure("@GetHashinatorConfig", GetHashinatorConfig::run);
        registerProcedure("@RestartDRConsumerNT", RestartDRConsumerNT::run);
    }

    /** Replaces or adds a procedure */
    public void registerProcedure(String name, Function<Object[], ClientResponse> procedure) {
        m_procedures.put(name, procedure);
    }

    boolean hasProcedure(String name) {
        return m_procedures.containsKey(name);
    }

    ClientResponse callProcedure(String name, Object... params) {
        try {
            return m_procedures.get(name).apply(params);
        } catch (RuntimeException e) {
            log.error("Procedure " + name + " failed", e);
            return new ClientResponseImpl(ClientResponse.UNEXPECTED_FAILURE, (byte) 0, null, new VoltTable[0],
                    String.valueOf(e));
        }
    }

    public void bindAdapter(SimpleClientResponseAdapter adapter, Object repairCallback) {
        m_adapters.put(adapter.connectionId(), adapter);
    }

    public InternalConnectionHandler getInternalConnectionHandler() {
        return m_internalConnectionHandler;
    }

    public AuthUser getInternalUser() {
        return m_internalUser;
    }

    /** Runs the invocation; its response goes to the adapter bound to connectionId */
    public boolean createTransaction(long connectionId, StoredProcedureInvocation invocation, boolean isReadOnly,
            boolean isSinglePartition, boolean isEveryPartition, int partition, int messageSize, long nowNanos) {
        SimpleClientResponseAdapter adapter = m_adapters.get(connectionId);
        ClientResponse response = hasProcedure(invocation.getProcName())
                ? callProcedure(invocation.getProcName(), invocation.getParams())
                : new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0],
                        "Procedure " + invocation.getProcName() + " was not found");
        if (adapter != null) {
            try {
                adapter.handleResponse(invocation.getClientHandle(), response);
            } catch (Exception e) {
                log.error("Response handling of " + invocation.getProcName() + " failed", e);
            }
        }
        return true;
    }

    /** Runs a task on every site; here no engine runs tasks */
    public ClientResponse callExecuteTask(long timeoutMillis, byte[] params) {
        return ClientResponseImpl.success();
    }
}
