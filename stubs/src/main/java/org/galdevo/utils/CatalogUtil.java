/* Stands in for the server core: catalog helpers. */
package org.galdevo.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import org.voltcore.logging.VoltLogger;
import org.galdevo.CatalogContext;
import org.galdevo.TableType;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.CatalogType;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Procedure;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;

public class CatalogUtil {
    private static volatile boolean s_exportEnabled = false;

    public static boolean isExportEnabled() {
        return s_exportEnabled;
    }

    public static void setExportEnabled(boolean enabled) {
        s_exportEnabled = enabled;
    }


    public static Database getDatabase(Catalog catalog) {
        return catalog.getClusters().get("cluster").getDatabases().get("database");
    }

    public static CatalogMap<Connector> getConnectors(CatalogContext context) {
        return context.database.getConnectors();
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

    public static CatalogMap<ThreadPool> getThreadPools(CatalogContext context) {
        return context.database.getThreadpools();
    }

    /** The stream tables of the database by name. */
    public static NavigableMap<String, Table> getAllStreamsExcludingViews(Database db) {
        NavigableMap<String, Table> streams = new TreeMap<>();
        for (Table t : db.getTables()) {
            if (TableType.isStream(t.getTabletype())) {
                streams.put(t.getTypeName(), t);
            }
        }
        return streams;
    }

    /** A compound procedure has no Java class of its own and runs other procedures. */
    public static boolean isCompoundProcedure(Procedure proc) {
        return proc.getClassname() != null && proc.getClassname().startsWith("compound:");
    }

    /** Splits a comma separated list, trimming each item and dropping empty ones. */
    public static List<String> splitOnCommas(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    /** The items sorted by the value of a field. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CatalogType> List<T> getSortedCatalogItems(CatalogMap<T> items, String field) {
        List<T> sorted = new ArrayList<>();
        for (T item : items) {
            sorted.add(item);
        }
        sorted.sort(Comparator.comparing(item -> (Comparable) item.getField(field)));
        return sorted;
    }


    public static org.galdevo.catalog.Cluster getCluster(Catalog catalog) {
        return catalog.getClusters().get("cluster");
    }

    /** DR'd partitioned table name to its partitioning column. */
    public static java.util.Map<String, org.galdevo.catalog.Column> getDRTableNamePartitionColumnMapping(Database db) {
        java.util.Map<String, org.galdevo.catalog.Column> mapping = new java.util.HashMap<>();
        for (Table t : db.getTables()) {
            if (t.getIsdred() && !t.getIsreplicated() && t.getPartitioncolumn() != null) {
                mapping.put(t.getTypeName(), t.getPartitioncolumn());
            }
        }
        return mapping;
    }
}
