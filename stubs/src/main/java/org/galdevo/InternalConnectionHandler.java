/* Stands in for the server core: calls procedures from inside the host. */
package org.galdevo;

import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ProcedureCallback;

public class InternalConnectionHandler {
    private final ClientInterface m_ci;

    InternalConnectionHandler(ClientInterface ci) {
        m_ci = ci;
    }

    /**
     * Runs the procedure registered under the name with the parameters and hands the response to
     * the callback; an unknown name answers with an error response. False if the call could not
     * be queued (the host is shutting down).
     */
    public boolean callProcedure(AuthUser user, boolean isAdmin, int timeout, ProcedureCallback cb,
            String procName, Object... args) {
        return m_ci.submit(user, procName, args, cb);
    }

    /** Runs an invocation as callProcedure does, on its partition destination; a batch call passes its table. */
    public boolean callProcedure(Object clientData, AuthUser user, boolean isAdmin, StoredProcedureInvocation spi,
            Procedure procedure, ProcedureCallback cb, boolean ntPriority, Object backPressure) {
        Object[] params = spi.getParams() == null ? new Object[0] : spi.getParams().toArray();
        if (spi.isBatchCall()) {
            params = new Object[] {spi.getBatchCall()};
        }
        return m_ci.submit(user, spi.getProcName(), spi.getPartitionDestination(), params, cb);
    }
}
