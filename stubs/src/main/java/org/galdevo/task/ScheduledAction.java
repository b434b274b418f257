/* Stands in for the server core: an action a task asks to run after a delay; a callback action calls back into the scheduler, which returns the next action. */
package org.galdevo.task;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ScheduledAction {
    private final long m_delayNanos;
    private final Function<ActionResult, ScheduledAction> m_callback;

    private ScheduledAction(long delayNanos, Function<ActionResult, ScheduledAction> callback) {
        m_delayNanos = delayNanos;
        m_callback = callback;
    }

    public static ScheduledAction callback(long delay, TimeUnit timeUnit,
            Function<ActionResult, ScheduledAction> callback) {
        return new ScheduledAction(timeUnit.toNanos(delay), callback);
    }

    private String m_procedure;
    private Object[] m_parameters;

    /** Calls the procedure as the internal user after the delay, then the callback with its response. */
    public static ScheduledAction procedureCall(long delay, TimeUnit timeUnit,
            Function<ActionResult, ScheduledAction> callback, String procedure, Object... parameters) {
        ScheduledAction action = new ScheduledAction(timeUnit.toNanos(delay), callback);
        action.m_procedure = procedure;
        action.m_parameters = parameters;
        return action;
    }

    public long getDelay(TimeUnit timeUnit) {
        return timeUnit.convert(m_delayNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Runs the action and returns the next one, or null when the task ends.
     */
    ScheduledAction run() {
        if (m_procedure != null) {
            org.galdevo.ClientInterface ci = org.galdevo.GaldeVo.instance().getClientInterface();
            org.galdevo.client.ClientResponse response = ci.invoke(ci.getInternalUser(), m_procedure, m_parameters);
            return m_callback.apply(new ActionResult(this, m_procedure, m_parameters, response));
        }
        return m_callback.apply(new ActionResult(this));
    }
}
