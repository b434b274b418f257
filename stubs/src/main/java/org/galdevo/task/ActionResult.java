/* Stands in for the server core: what the action that just ran left for the next one (for a procedure call, its procedure, parameters and response). */
package org.galdevo.task;

import org.galdevo.client.ClientResponse;

public class ActionResult {
    private final ScheduledAction m_action;
    private final String m_procedure;
    private final Object[] m_parameters;
    private final ClientResponse m_response;

    ActionResult(ScheduledAction action) {
        this(action, null, null, null);
    }

    ActionResult(ScheduledAction action, String procedure, Object[] parameters, ClientResponse response) {
        m_action = action;
        m_procedure = procedure;
        m_parameters = parameters;
        m_response = response;
    }

    public ScheduledAction getScheduledAction() {
        return m_action;
    }

    public String getProcedure() {
        return m_procedure;
    }

    public Object[] getProcedureParameters() {
        return m_parameters;
    }

    public ClientResponse getResponse() {
        return m_response;
    }
}
