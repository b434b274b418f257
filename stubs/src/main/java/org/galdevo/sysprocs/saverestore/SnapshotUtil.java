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
import org.galdevo.SnapshotTableInfo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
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
        boolean wroteFiles = writeSnapshotFiles(path, nonce, data);
        handler.handleResponse(new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[] { result }, null));
        ((SettableFuture<SnapshotCompletionEvent>) watchSnapshot(nonce)).set(new SnapshotCompletionEvent(nonce, true));
        s_watches.remove(nonce);
        org.galdevo.GaldeVoInterface host = org.galdevo.GaldeVo.instance();
        if (wroteFiles && host != null && host.getSnapshotCompletionMonitor() != null) {
            // the host tells the interested parts from its own thread, once the files are written
            SnapshotCompletionEvent event = new SnapshotCompletionEvent(path, nonce, true, new java.util.HashMap<>());
            Thread t = new Thread(() -> {
                try {
                    host.getSnapshotCompletionMonitor().snapshotCompleted(event);
                } catch (InterruptedException ignored) {
                }
            }, "Snapshot completion");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The rows each partition (16383: a replicated table) of a table holds, which a snapshot saves. */
    private static final Map<String, Map<Integer, VoltTable>> s_tableData = new ConcurrentHashMap<>();

    public static void putTableData(String table, int partitionId, VoltTable rows) {
        s_tableData.computeIfAbsent(table, t -> new java.util.TreeMap<>()).put(partitionId, rows);
    }

    public static void clearTableData() {
        s_tableData.clear();
    }

    /**
     * Writes the snapshot of the tables the request names into the path: one table file each
     * ("<nonce>-<table>-host_0.vpt", read by TableSaveFile) and a digest
     * ("<nonce>-host_0.digest") with each partition's DR position as the producer's engine left it.
     * @return false when the request names no tables (nothing written)
     */
    private static boolean writeSnapshotFiles(String path, String nonce, String data) {
        if (path == null || data == null) {
            return false;
        }
        try {
            org.json_voltpatches.JSONObject request = new org.json_voltpatches.JSONObject(data);
            if (!request.has("tables")) {
                return false;
            }
            java.io.File dir = new java.io.File(path);
            dir.mkdirs();
            org.json_voltpatches.JSONArray tables = request.getJSONArray("tables");
            Database database = org.galdevo.GaldeVo.instance().getCatalogContext().database;
            for (int i = 0; i < tables.length(); i++) {
                String name = tables.getString(i);
                Table table = database == null ? null : database.getTables().get(name);
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                        new java.io.FileOutputStream(new java.io.File(dir, nonce + "-" + name + "-host_0.vpt"))))) {
                    byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    out.writeInt(1);
                    out.writeByte(1);
                    out.writeLong(0L);
                    out.writeByte(table != null && table.getIsreplicated() ? 1 : 0);
                    out.writeInt(nameBytes.length);
                    out.write(nameBytes);
                    for (Map.Entry<Integer, VoltTable> chunk : s_tableData.getOrDefault(name, Map.of()).entrySet()) {
                        // a chunk holds the table without its leading length, the invocation gives it one
                        java.nio.ByteBuffer bytes = chunk.getValue().getBuffer();
                        bytes.position(4);
                        out.writeInt(chunk.getKey());
                        out.writeInt(bytes.remaining());
                        out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
                    }
                }
            }
            org.json_voltpatches.JSONObject streams = new org.json_voltpatches.JSONObject();
            org.galdevo.DRProducerStarter dr = org.galdevo.DRProducerStarter.running();
            if (dr != null) {
                for (Map.Entry<Integer, long[]> e : dr.getDRTupleStreamState().entrySet()) {
                    streams.put(String.valueOf(e.getKey()), new org.json_voltpatches.JSONObject()
                            .put("sequenceNumber", e.getValue()[0])
                            .put("spUniqueId", e.getValue()[1])
                            .put("mpUniqueId", e.getValue()[2]));
                }
            }
            java.nio.file.Files.write(new java.io.File(dir, nonce + "-host_0.digest").toPath(),
                    new org.json_voltpatches.JSONObject().put("drTupleStreamStateInfo", streams).toString()
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (JSONException | java.io.IOException e) {
            return false;
        }
    }

    /** Format and nonce of each request made, in order */
    public static List<String> getRequestedSnapshots() {
        synchronized (s_requested) {
            return new ArrayList<>(s_requested);
        }
    }

    public static List<SnapshotTableInfo> getTablesToSave(Database database, java.util.function.Predicate<Table> filter,
            boolean includeStreams) {
        List<SnapshotTableInfo> tables = new ArrayList<>();
        for (Table table : database.getTables()) {
            if (filter.test(table)) {
                tables.add(new SnapshotTableInfo(table));
            }
        }
        return tables;
    }

    /** The JSON of a request: the tables to save. */
    public static String makeSnapshotRequest(SnapshotRequestConfig config) {
        try {
            org.json_voltpatches.JSONStringer js = new org.json_voltpatches.JSONStringer();
            js.object().key("tables").array();
            for (SnapshotTableInfo table : config.tables) {
                js.value(table.getName());
            }
            js.endArray().key("hiddenColumnFilter").value(config.hiddenColumnFilter.name()).endObject();
            return js.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads a digest (JSON); null when it is unreadable. */
    public static org.json_voltpatches.JSONObject CRCCheck(java.io.File digest, org.voltcore.logging.VoltLogger log)
            throws java.io.IOException {
        try {
            return new org.json_voltpatches.JSONObject(new String(java.nio.file.Files.readAllBytes(digest.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (JSONException e) {
            log.warn("Unreadable snapshot digest " + digest, e);
            return null;
        }
    }

    /** The nonce a snapshot file name starts with ("<nonce>.jar", "<nonce>-...vpt", "<nonce>-...digest"). */
    public static String parseNonceFromSnapshotFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        String base = dot < 0 ? filename : filename.substring(0, dot);
        int dash = base.indexOf('-');
        return dash < 0 ? base : base.substring(0, dash);
    }
}
