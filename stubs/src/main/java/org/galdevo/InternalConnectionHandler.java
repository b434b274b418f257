/* Stands in for the server core: calls procedures from inside the host. */
package org.galdevo;

import org.galdevo.auth.AuthUser;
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
}
