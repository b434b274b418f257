/* Stands in for the server core: a procedure call (name, client handle, parameters) and its wire form. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.catalog.Table;

/**
 * Wire form of the original version: byte version (0), int-length procedure name, long client
 * handle, then the {@link ParameterSet}. For example @ApplyBinaryLogSP(Integer, 4 Longs, byte[0])
 * takes 1 + 21 + 8 + 2 + 5 + 36 + 5 = 78 bytes, and with a null first parameter 74.
 */
public class StoredProcedureInvocation {
    private String m_procName = null;
    private long m_clientHandle = -1;
    private ParameterSet m_params = ParameterSet.emptyParameterSet();
    private int m_partitionDestination = -1;
    private VoltTable m_batchCall = null;
    private int m_requestPriority = 0;
    private int m_requestTimeout = -1;
    private java.nio.ByteBuffer m_serializedParams = null;

    public StoredProcedureInvocation() {}

    public String getProcName() { return m_procName; }

    public void setProcName(String name) { m_procName = name; }

    public long getClientHandle() { return m_clientHandle; }

    public void setClientHandle(long handle) { m_clientHandle = handle; }

    public ParameterSet getParams() { return m_params; }

    public void setParams(Object... params) {
        m_params = ParameterSet.fromArrayWithCopy(params);
        m_serializedParams = null;
    }

    public void setParams(ParameterSet params) {
        m_params = params;
        m_serializedParams = null;
    }

    public int getPartitionDestination() { return m_partitionDestination; }

    public void setPartitionDestination(int partition) { m_partitionDestination = partition; }

    public boolean hasPartitionDestination() { return m_partitionDestination != -1; }

    /** A batch call runs the procedure once per row of the table, with the row as its parameters. */
    public void setBatchCall(VoltTable batch) { m_batchCall = batch; }

    public VoltTable getBatchCall() { return m_batchCall; }

    public boolean isBatchCall() { return m_batchCall != null; }

    public int getRequestPriority() { return m_requestPriority; }

    public void setRequestPriority(int priority) { m_requestPriority = priority; }

    public int getRequestTimeout() { return m_requestTimeout; }

    public void setRequestTimeout(int timeoutMillis) { m_requestTimeout = timeoutMillis; }

    /** The parameters in their wire form, kept when the invocation was read from a buffer; else null. */
    public java.nio.ByteBuffer getSerializedParams() {
        return m_serializedParams == null ? null : m_serializedParams.duplicate();
    }

    public String toJSONString() {
        try {
            org.json_voltpatches.JSONStringer js = new org.json_voltpatches.JSONStringer();
            js.object();
            js.key("proc_name").value(m_procName);
            js.key("client_handle").value(m_clientHandle);
            js.key("parameters").value(m_params.toString());
            js.endObject();
            return js.toString();
        } catch (org.json_voltpatches.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public StoredProcedureInvocation getShallowCopy() {
        StoredProcedureInvocation copy = new StoredProcedureInvocation();
        copy.m_procName = m_procName;
        copy.m_clientHandle = m_clientHandle;
        copy.m_params = m_params;
        copy.m_partitionDestination = m_partitionDestination;
        copy.m_batchCall = m_batchCall;
        return copy;
    }

    public int getSerializedSizeForOriginalVersion() {
        return 1 + 4 + m_procName.getBytes(StandardCharsets.UTF_8).length + 8 + m_params.getSerializedSize();
    }

    public int getSerializedSize() {
        return getSerializedSizeForOriginalVersion();
    }

    public void flattenToBufferForOriginalVersion(ByteBuffer buf) {
        byte[] name = m_procName.getBytes(StandardCharsets.UTF_8);
        buf.put((byte) 0);
        buf.putInt(name.length);
        buf.put(name);
        buf.putLong(m_clientHandle);
        m_params.flattenToBuffer(buf);
    }

    public ByteBuffer flattenToBuffer(ByteBuffer buf) {
        flattenToBufferForOriginalVersion(buf);
        return buf;
    }

    public void initFromBuffer(ByteBuffer buf) {
        buf.get();
        byte[] name = new byte[buf.getInt()];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        m_clientHandle = buf.getLong();
        int start = buf.position();
        m_params = ParameterSet.fromByteBuffer(buf);
        java.nio.ByteBuffer serialized = buf.duplicate();
        serialized.position(start).limit(buf.position());
        m_serializedParams = serialized.slice();
    }

    /**
     * Size of the @LoadVoltTableSP(partition, table name, table) or @LoadVoltTableMP(table name,
     * table) invocation up to the table bytes, including the table's int length.
     */
    public static int getLoadVoltTablesMagicSeriazlizedSize(Table catTable, boolean isPartitioned) {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        if (isPartitioned) {
            spi.setProcName("@LoadVoltTableSP");
            spi.setParams(0, catTable.getTypeName(), null);
        } else {
            spi.setProcName("@LoadVoltTableMP");
            spi.setParams(catTable.getTypeName(), null);
        }
        return spi.getSerializedSizeForOriginalVersion() + 4;
    }

    @Override
    public String toString() {
        return m_procName + m_params;
    }
}
