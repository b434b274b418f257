/* Stands in for the server core: what the action that just ran left for the next one. */
package org.galdevo.task;

public class ActionResult {
    private final ScheduledAction m_action;

    ActionResult(ScheduledAction action) {
        m_action = action;
    }

    public ScheduledAction getScheduledAction() {
        return m_action;
    }
}
