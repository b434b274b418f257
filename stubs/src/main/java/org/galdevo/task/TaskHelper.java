/* Stands in for the server core: what a task's scheduler may ask about where it runs. */
package org.galdevo.task;

public class TaskHelper {
    private final int m_scopeId;

    TaskHelper(int scopeId) {
        m_scopeId = scopeId;
    }

    public int getScopeId() {
        return m_scopeId;
    }
}
