/* Stands in for the server core: compares the DR'd tables of two clusters' catalogs. The DR
 * catalog is the catalog without the tables that are not DR'd; its commands travel base64
 * encoded with their CRC32. The strict engine replicates only when every DR'd table exists on
 * both sides with the same signature. */
package org.galdevo.catalog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.voltcore.utils.Pair;
import org.galdevo.GaldeVo;

public class DRCatalogDiffEngineStrict {
    protected final Set<String> m_mismatchedTables = new TreeSet<>();
    protected final List<String> m_errors = new ArrayList<>();
    protected final byte m_remoteClusterId;

    public DRCatalogDiffEngineStrict(Catalog local, Catalog remote, byte remoteClusterId) {
        m_remoteClusterId = remoteClusterId;
        TreeMap<String, String> localTables = drTables(local);
        TreeMap<String, String> remoteTables = drTables(remote);
        for (String name : localTables.keySet()) {
            if (!remoteTables.containsKey(name)) {
                m_errors.add("Table " + name + " is DR'd on this cluster but not on cluster " + remoteClusterId);
            } else if (!localTables.get(name).equals(remoteTables.get(name))) {
                m_mismatchedTables.add(name);
                m_errors.add("Table " + name + " has a different schema on cluster " + remoteClusterId);
            }
        }
        for (String name : remoteTables.keySet()) {
            if (!localTables.containsKey(name)) {
                m_errors.add("Table " + name + " is DR'd on cluster " + remoteClusterId + " but not on this cluster");
            }
        }
    }

    /** DR'd table name to signature. */
    protected static TreeMap<String, String> drTables(Catalog catalog) {
        TreeMap<String, String> tables = new TreeMap<>();
        for (Cluster cluster : catalog.getClusters()) {
            for (Database db : cluster.getDatabases()) {
                for (Table t : db.getTables()) {
                    if (t.getIsdred()) {
                        tables.put(t.getTypeName().toUpperCase(), t.getSignature());
                    }
                }
            }
        }
        return tables;
    }

    public Set<String> getMismatchedTables() {
        return m_mismatchedTables;
    }

    public boolean supported() {
        return m_errors.isEmpty();
    }

    public String errors() {
        return String.join("\n", m_errors) + (m_errors.isEmpty() ? "" : "\n");
    }

    /** The catalog without the tables that are not DR'd. */
    public static Catalog getDrCatalog(Catalog catalog) {
        Catalog drCatalog = catalog.deepCopy();
        for (Cluster cluster : drCatalog.getClusters()) {
            for (Database db : cluster.getDatabases()) {
                List<String> notDred = new ArrayList<>();
                for (Table t : db.getTables()) {
                    if (!t.getIsdred()) {
                        notDred.add(t.getTypeName());
                    }
                }
                for (String name : notDred) {
                    db.getTables().delete(name);
                }
            }
        }
        return drCatalog;
    }

    public static DRCatalogCommands serializeCatalogCommandsForDr(Catalog catalog, int protocolVersion) {
        byte[] commands = getDrCatalog(catalog).serialize().getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(commands);
        return new DRCatalogCommands(crc.getValue(), Base64.getEncoder().encodeToString(commands));
    }

    public static Catalog deserializeCatalogCommandsForDr(String encodedCommands) {
        Catalog catalog = new Catalog();
        catalog.execute(new String(Base64.getDecoder().decode(encodedCommands), StandardCharsets.UTF_8));
        return catalog;
    }

    /** The tables both sides may replicate, and the DR'd tables whose schemas differ. */
    public static Pair<String[], Set<String>> calculateReplicableTables(byte remoteClusterId, Catalog drCatalog,
            byte[] remoteCatalogBytes) {
        TreeMap<String, String> local = drTables(drCatalog);
        Catalog remote = new Catalog();
        remote.execute(new String(remoteCatalogBytes, StandardCharsets.UTF_8));
        TreeMap<String, String> remoteTables = drTables(remote);
        List<String> replicable = new ArrayList<>();
        Set<String> mismatched = new TreeSet<>();
        for (String name : local.keySet()) {
            String remoteSignature = remoteTables.get(name);
            if (local.get(name).equals(remoteSignature)) {
                replicable.add(name);
            } else if (remoteSignature != null) {
                mismatched.add(name);
            }
        }
        return Pair.of(replicable.toArray(new String[0]), mismatched);
    }

    public static Pair<String[], Set<String>> calculateReplicableTables(byte remoteClusterId, byte[] remoteCatalogBytes) {
        return calculateReplicableTables(remoteClusterId, getDrCatalog(GaldeVo.instance().getCatalogContext().catalog),
                remoteCatalogBytes);
    }
}
