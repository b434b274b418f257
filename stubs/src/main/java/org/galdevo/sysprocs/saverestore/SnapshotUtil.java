/* Stands in for the server core: snapshot requests; every request is answered as a snapshot that has finished. */
package org.galdevo.sysprocs.saverestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import org.json_voltpatches.JSONException;
import org.galdevo.ClientResponseImpl;
import org.galdevo.SnapshotCompletionInterest.SnapshotCompletionEvent;
import org.galdevo.SnapshotFormat;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;

public class SnapshotUtil {
    public interface SnapshotResponseHandler {
        void handleResponse(ClientResponse resp);
    }

    private static final Map<String, SettableFuture<SnapshotCompletionEvent>> s_watches = new ConcurrentHashMap<>();
    private static final List<String> s_requested = new ArrayList<>();

    public static String makeSnapshotNonce(String type, long hsId) {
        return type + "_" + hsId + "_" + System.currentTimeMillis();
    }

    /** The request's data as JSON; null if it cannot be made */
    public static String makeSnapshotRequest(StreamSnapshotRequestConfig config) {
        try {
            return config.toJSON().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Completes when the snapshot of the nonce has finished */
    public static ListenableFuture<SnapshotCompletionEvent> watchSnapshot(String nonce) {
        return s_watches.computeIfAbsent(nonce, n -> SettableFuture.create());
    }

    /** Result tables of a request: every row's RESULT (column 1) must be SUCCESS */
    public static boolean didSnapshotRequestSucceed(VoltTable[] results) {
        if (results == null) {
            return false;
        }
        for (VoltTable result : results) {
            result.resetRowPosition();
            while (result.advanceRow()) {
                if (!"SUCCESS".equals(result.getString(1))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Answers the handler with a successful request and completes the snapshot's watch */
    public static void requestSnapshot(long clientHandle, String path, String nonce, boolean blocking,
            SnapshotFormat format, SnapshotPathType stype, String data, SnapshotResponseHandler handler,
            boolean notifyChanges) {
        synchronized (s_requested) {
            s_requested.add(format + " " + nonce);
        }
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                new VoltTable.ColumnInfo("RESULT", VoltType.STRING),
                new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
        result.addRow(0, "SUCCESS", "");
        handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[] { result }, null));
        ((SettableFuture<SnapshotCompletionEvent>) watchSnapshot(nonce)).set(new SnapshotCompletionEvent(nonce, true));
        s_watches.remove(nonce);
    }

    /** Format and nonce of each request made, in order */
    public static List<String> getRequestedSnapshots() {
        synchronized (s_requested) {
            return new ArrayList<>(s_requested);
        }
    }
}
