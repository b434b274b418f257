/* Stands in for the server core: calls procedures as the host itself. */
package org.galdevo;

import org.galdevo.auth.AuthUser;
import org.galdevo.client.ProcedureCallback;
import org.voltcore.logging.VoltLogger;

public class InternalConnectionHandler {
    private static final VoltLogger log = new VoltLogger("HOST");
    private final ClientInterface m_ci;

    InternalConnectionHandler(ClientInterface ci) {
        m_ci = ci;
    }

    /** Runs the procedure and hands its response to cb; false if the call could not be made */
    public boolean callProcedure(AuthUser user, boolean isAdmin, int timeout, ProcedureCallback cb,
            String procName, Object... args) {
        if (!m_ci.hasProcedure(procName)) {
            return false;
        }
        try {
            cb.clientCallback(m_ci.callProcedure(procName, args));
        } catch (Exception e) {
            log.error("Callback of " + procName + " failed", e);
        }
        return true;
    }
}
