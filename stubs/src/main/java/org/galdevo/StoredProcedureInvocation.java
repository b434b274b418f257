/* Stands in for the server core: a procedure call and its serialized form, in the original
 * version: a version byte 0, the name (int length and bytes), the client handle (8 bytes),
 * then the parameter set. */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StoredProcedureInvocation {
    private String m_procName;
    private long m_clientHandle = -1;
    private ParameterSet m_params = ParameterSet.emptyParameterSet();

    public String getProcName() {
        return m_procName;
    }

    public void setProcName(String name) {
        m_procName = name;
    }

    public long getClientHandle() {
        return m_clientHandle;
    }

    public void setClientHandle(long handle) {
        m_clientHandle = handle;
    }

    public void setParams(Object... params) {
        m_params = ParameterSet.fromArrayNoCopy(params);
    }

    public ParameterSet getParams() {
        return m_params;
    }

    public int getSerializedSizeForOriginalVersion() {
        return 1 + 4 + m_procName.getBytes(StandardCharsets.UTF_8).length + 8 + m_params.getSerializedSize();
    }

    public int getSerializedSize() {
        return getSerializedSizeForOriginalVersion();
    }

    public void flattenToBufferForOriginalVersion(ByteBuffer buf) throws IOException {
        byte[] name = m_procName.getBytes(StandardCharsets.UTF_8);
        buf.put((byte) 0);
        buf.putInt(name.length);
        buf.put(name);
        buf.putLong(m_clientHandle);
        m_params.flattenToBuffer(buf);
    }

    public void initFromBuffer(ByteBuffer buf) throws IOException {
        byte version = buf.get();
        if (version != 0) {
            throw new IOException("Unsupported invocation version " + version);
        }
        byte[] name = new byte[buf.getInt()];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        m_clientHandle = buf.getLong();
        m_params = ParameterSet.fromByteBuffer(buf);
    }
}
