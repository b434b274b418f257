/* Stands in for the server core: a procedure response, serializable as status, strings and tables. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.client.ClientResponse;
import org.voltcore.utils.Pair;

/**
 * Serialized layout: byte version 0; long client handle; byte status; int-length status string
 * (-1 for null); byte app status; int-length app status string; int cluster round trip; short
 * table count; the tables; for TXN_MISPARTITIONED a byte 1 with the hashinator version (long) and
 * int-length configuration, or a byte 0.
 */
public class ClientResponseImpl implements ClientResponse {
    private byte m_status = 0;
    private String m_statusString = null;
    private byte m_appStatus = UNINITIALIZED_APP_STATUS_CODE;
    private String m_appStatusString = null;
    private VoltTable[] m_results = new VoltTable[0];
    private long m_clientHandle = -1;
    private int m_clusterRoundTripTime = 0;
    /**
     * No setter writes this field, so getClientRoundtripNanos always answers 0 in this stub,
     * unlike the real class, which reports the measured client round trip.
     */
    private long m_clientRoundTripTimeNanos = 0;
    /** For TXN_MISPARTITIONED: the version and configuration of the hashinator in force. */
    private Pair<Long, byte[]> m_mispartitionedResult = null;

    public ClientResponseImpl() {}

    public ClientResponseImpl(byte status, VoltTable[] results, String statusString) {
        this(status, UNINITIALIZED_APP_STATUS_CODE, null, results, statusString, -1);
    }

    public ClientResponseImpl(byte status, VoltTable[] results, String statusString, long handle) {
        this(status, UNINITIALIZED_APP_STATUS_CODE, null, results, statusString, handle);
    }

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString) {
        this(status, appStatus, appStatusString, results, statusString, -1);
    }

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString, long clientHandle) {
        m_status = status;
        m_appStatus = appStatus;
        m_appStatusString = appStatusString;
        m_results = results == null ? new VoltTable[0] : results;
        m_statusString = statusString;
        m_clientHandle = clientHandle;
    }

    public static boolean aborted(byte status) {
        return status == ClientResponse.USER_ABORT;
    }

    public static boolean failed(byte status) {
        return status != ClientResponse.SUCCESS && status != ClientResponse.USER_ABORT;
    }

    @Override public byte getStatus() { return m_status; }
    @Override public VoltTable[] getResults() { return m_results; }
    @Override public String getStatusString() { return m_statusString; }
    @Override public byte getAppStatus() { return m_appStatus; }
    @Override public String getAppStatusString() { return m_appStatusString; }
    @Override public int getClusterRoundtrip() { return m_clusterRoundTripTime; }
    @Override public long getClientRoundtripNanos() { return m_clientRoundTripTimeNanos; }

    public long getClientHandle() { return m_clientHandle; }
    public void setClientHandle(long handle) { m_clientHandle = handle; }
    public void setStatus(byte status) { m_status = status; }
    public void setStatusString(String s) { m_statusString = s; }
    public void setAppStatus(byte status) { m_appStatus = status; }
    public void setAppStatusString(String s) { m_appStatusString = s; }
    public void setResults(VoltTable[] results) { m_results = results; }
    public void setClusterRoundtrip(int time) { m_clusterRoundTripTime = time; }

    public void setMispartitionedResult(Pair<Long, byte[]> hashinatorConfig) {
        m_status = TXN_MISPARTITIONED;
        m_mispartitionedResult = hashinatorConfig;
    }

    /** The hashinator version and configuration of a TXN_MISPARTITIONED response, else null. */
    public Pair<Long, byte[]> getMispartitionedResult() {
        return m_mispartitionedResult;
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public int getSerializedSize() {
        int size = 1 + 8 + 1 + 4 + 1 + 4 + 4 + 2;
        byte[] s = bytes(m_statusString);
        byte[] a = bytes(m_appStatusString);
        size += (s == null ? 0 : s.length) + (a == null ? 0 : a.length);
        for (VoltTable t : m_results) {
            size += t.getSerializedSize();
        }
        if (m_status == TXN_MISPARTITIONED) {
            size += 1 + (m_mispartitionedResult == null ? 0 : 8 + 4 + m_mispartitionedResult.getSecond().length);
        }
        return size;
    }

    /**
     * Each status string goes out with an int length, or -1 for null, and no field-presence byte
     * is written. The real class writes a byte of flags after the client handle for its optional
     * fields and leaves absent strings out, so the two layouts differ.
     */
    public ByteBuffer flattenToBuffer(ByteBuffer buf) {
        buf.put((byte) 0);
        buf.putLong(m_clientHandle);
        buf.put(m_status);
        putString(buf, bytes(m_statusString));
        buf.put(m_appStatus);
        putString(buf, bytes(m_appStatusString));
        buf.putInt(m_clusterRoundTripTime);
        buf.putShort((short) m_results.length);
        for (VoltTable t : m_results) {
            t.flattenToBuffer(buf);
        }
        if (m_status == TXN_MISPARTITIONED) {
            buf.put((byte) (m_mispartitionedResult == null ? 0 : 1));
            if (m_mispartitionedResult != null) {
                buf.putLong(m_mispartitionedResult.getFirst());
                buf.putInt(m_mispartitionedResult.getSecond().length);
                buf.put(m_mispartitionedResult.getSecond());
            }
        }
        return buf;
    }

    public void initFromBuffer(ByteBuffer buf) {
        buf.get();
        m_clientHandle = buf.getLong();
        m_status = buf.get();
        m_statusString = getString(buf);
        m_appStatus = buf.get();
        m_appStatusString = getString(buf);
        m_clusterRoundTripTime = buf.getInt();
        m_results = new VoltTable[buf.getShort()];
        for (int i = 0; i < m_results.length; i++) {
            m_results[i] = PrivateVoltTableFactory.createVoltTableFromSharedBuffer(buf);
        }
        if (m_status == TXN_MISPARTITIONED && buf.get() == 1) {
            long version = buf.getLong();
            byte[] config = new byte[buf.getInt()];
            buf.get(config);
            m_mispartitionedResult = Pair.of(version, config);
        }
    }

    private static void putString(ByteBuffer buf, byte[] b) {
        if (b == null) {
            buf.putInt(-1);
        } else {
            buf.putInt(b.length);
            buf.put(b);
        }
    }

    private static String getString(ByteBuffer buf) {
        int len = buf.getInt();
        if (len < 0) return null;
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public String toJSONString() {
        try {
            org.json_voltpatches.JSONStringer js = new org.json_voltpatches.JSONStringer();
            js.object();
            js.key("status").value(m_status);
            js.key("statusstring").value(m_statusString);
            js.key("appstatus").value(m_appStatus);
            js.key("appstatusstring").value(m_appStatusString);
            js.key("results").array();
            for (VoltTable t : m_results) {
                js.value(new org.json_voltpatches.JSONObject(t.toJSONString()));
            }
            js.endArray();
            js.endObject();
            return js.toString();
        } catch (org.json_voltpatches.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "status " + m_status + " (" + m_statusString + "), app status " + m_appStatus
                + " (" + m_appStatusString + "), " + m_results.length + " tables";
    }
}
