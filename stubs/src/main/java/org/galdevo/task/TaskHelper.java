/* Stands in for the server core: what a task's scheduler may ask about where it runs. */
package org.galdevo.task;

public class TaskHelper {
    private final String m_taskName;
    private final int m_scopeId;

    TaskHelper(String taskName, int scopeId) {
        m_taskName = taskName;
        m_scopeId = scopeId;
    }

    public String getTaskName() {
        return m_taskName;
    }

    public int getScopeId() {
        return m_scopeId;
    }
}
