/* Stands in for the server core: a procedure call's name, parameters and client handle. */
package org.galdevo;

public class StoredProcedureInvocation {
    private String m_procName;
    private Object[] m_params = new Object[0];
    private long m_clientHandle;

    public void setProcName(String procName) {
        m_procName = procName;
    }

    public String getProcName() {
        return m_procName;
    }

    public void setParams(Object... params) {
        m_params = params;
    }

    public Object[] getParams() {
        return m_params;
    }

    public void setClientHandle(long clientHandle) {
        m_clientHandle = clientHandle;
    }

    public long getClientHandle() {
        return m_clientHandle;
    }
}
