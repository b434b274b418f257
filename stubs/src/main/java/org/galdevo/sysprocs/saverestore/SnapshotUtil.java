/* Stands in for the server core: snapshot requests and snapshot file names. Files of a snapshot
 * are "<nonce>.jar", "<nonce>-host_<id>.digest" (JSON) and "<nonce>-<table>-host_<id>.vpt". */
package org.galdevo.sysprocs.saverestore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.galdevo.ClientInterface;
import org.galdevo.GaldeVo;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;

public class SnapshotUtil {

    public interface SnapshotResponseHandler {
        /** The response of the request; null when it did not answer in time. */
        void handleResponse(ClientResponse resp);
    }

    public static List<SnapshotTableInfo> getTablesToSave(Database database, Predicate<Table> filter,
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
            JSONStringer js = new JSONStringer();
            js.object().key("tables").array();
            for (SnapshotTableInfo t : config.tables) {
                js.value(t.getName());
            }
            js.endArray().key("hiddenColumnFilter").value(config.hiddenColumnFilter.name()).endObject();
            return js.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs @SnapshotSave on the host; the handler gets its response. */
    public static void requestSnapshot(long clientHandle, String path, String nonce, boolean blocking,
            SnapshotFormat format, SnapshotPathType pathType, String data, SnapshotResponseHandler handler,
            boolean notifyChanges) {
        ClientInterface ci = GaldeVo.instance().getClientInterface();
        if (ci == null) {
            handler.handleResponse(null);
            return;
        }
        Thread t = new Thread(() -> handler.handleResponse(ci.invoke(null, "@SnapshotSave",
                new Object[] { path, nonce, blocking ? 1 : 0, format.name(), pathType.name(), data })),
                "Snapshot request " + nonce);
        t.setDaemon(true);
        t.start();
    }

    /** True when no row of the results reports a failure (RESULT column). */
    public static boolean didSnapshotRequestSucceed(VoltTable[] results) {
        if (results == null || results.length == 0) {
            return false;
        }
        VoltTable table = results[0];
        if (!table.hasColumn("RESULT")) {
            return true;
        }
        table.resetRowPosition();
        while (table.advanceRow()) {
            if ("FAILURE".equals(table.getString("RESULT"))) {
                return false;
            }
        }
        return true;
    }

    /** Reads a digest (JSON); null when it is unreadable. */
    public static JSONObject CRCCheck(File digest, VoltLogger log) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(digest.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            log.warn("Unreadable snapshot digest " + digest, e);
            return null;
        }
    }

    /** The nonce a snapshot file name starts with. */
    public static String parseNonceFromSnapshotFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        String base = dot < 0 ? filename : filename.substring(0, dot);
        int dash = base.indexOf('-');
        return dash < 0 ? base : base.substring(0, dash);
    }
}
