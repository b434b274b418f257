/* Stands in for the server core: catalog helpers. */
package org.galdevo.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.galdevo.CatalogContext;
import org.galdevo.TableType;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.CatalogType;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;
import org.voltcore.logging.VoltLogger;

public class CatalogUtil {
    private static volatile boolean s_exportEnabled = false;

    public static boolean isExportEnabled() {
        return s_exportEnabled;
    }

    public static void setExportEnabled(boolean enabled) {
        s_exportEnabled = enabled;
    }

    public static Cluster getCluster(Catalog catalog) {
        return catalog.getClusters().get("cluster");
    }

    public static Database getDatabase(Catalog catalog) {
        return getCluster(catalog).getDatabases().get("database");
    }

    public static CatalogMap<Connector> getConnectors(CatalogContext context) {
        return context.database.getConnectors();
    }

    public static CatalogMap<ThreadPool> getThreadPools(CatalogContext context) {
        return context.database.getThreadpools();
    }

    public static boolean hasEnabledConnectors(CatalogMap<Connector> connectors) {
        for (Connector c : connectors) {
            if (c.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    public static void dumpConnectors(VoltLogger log, CatalogMap<Connector> connectors) {
        for (Connector c : connectors) {
            log.info("Connector " + c.getTypeName() + (c.getEnabled() ? " enabled" : " disabled")
                    + ", thread pool " + c.getThreadpoolname());
        }
    }

    /** The streams of the database by name; views (tables with a materializer) are left out. */
    public static NavigableMap<String, Table> getAllStreamsExcludingViews(Database db) {
        NavigableMap<String, Table> streams = new TreeMap<>();
        for (Table t : db.getTables()) {
            if (TableType.isStream(t.getTabletype()) && t.getMaterializer() == null) {
                streams.put(t.getTypeName(), t);
            }
        }
        return streams;
    }

    /** Names of the DR-ed tables with their partition column (null for replicated tables). */
    public static Map<String, Column> getDRTableNamePartitionColumnMapping(Database db) {
        Map<String, Column> result = new HashMap<>();
        for (Table t : db.getTables()) {
            if (t.getIsdred()) {
                result.put(t.getTypeName(), t.getIsreplicated() ? null : t.getPartitioncolumn());
            }
        }
        return result;
    }

    /** A compound procedure's class name is marked "compound:". */
    public static boolean isCompoundProcedure(Procedure proc) {
        return proc.getClassname() != null && proc.getClassname().startsWith("compound:");
    }

    /** The trimmed, non-empty parts of a comma-separated list. */
    public static List<String> splitOnCommas(String list) {
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    /** The items ordered by the (integer or string) field. */
    @SuppressWarnings("unchecked")
    public static <T extends CatalogType> List<T> getSortedCatalogItems(CatalogMap<T> items, String sortFieldName) {
        List<T> result = new ArrayList<>();
        items.forEach(result::add);
        result.sort(Comparator.comparing(i -> (Comparable<Object>) i.getField(sortFieldName)));
        return result;
    }
}
