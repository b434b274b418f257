/*
 * Stands in for the server core: holds the statistics sources by selector and answers
 * @Statistics(selector, interval) with a table of all their rows.
 */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.client.ClientResponse;

public class StatsAgent {
    /** The site id under which global (per host) sources are kept. */
    public static final long GLOBAL_SITE_ID = -1;

    private final Map<StatsSelector, Map<Long, List<StatsSource>>> m_sources = new ConcurrentHashMap<>();

    private final Map<Byte, java.util.Set<String>> m_mismatchedDRTables = new ConcurrentHashMap<>();

    /** Records the tables whose schema differs from the remote cluster's. */
    public void setMismatchedDRTables(byte remoteClusterId, java.util.Set<String> tables) {
        m_mismatchedDRTables.put(remoteClusterId, tables);
    }

    public java.util.Set<String> getMismatchedDRTables(byte remoteClusterId) {
        return m_mismatchedDRTables.getOrDefault(remoteClusterId, java.util.Collections.emptySet());
    }

    public void registerStatsSource(StatsSelector selector, SiteId siteId, StatsSource source) {
        registerStatsSource(selector, siteId.intValue(), source);
    }

    public void registerStatsSource(StatsSelector selector, long siteId, StatsSource source) {
        m_sources.computeIfAbsent(selector, s -> new ConcurrentHashMap<>())
                .computeIfAbsent(siteId, s -> new CopyOnWriteArrayList<>()).add(source);
    }

    public void registerGlobalStatsSource(StatsSelector selector, StatsSource source) {
        registerStatsSource(selector, GLOBAL_SITE_ID, source);
    }

    public void deregisterGlobalStatsSource(StatsSelector selector, StatsSource source) {
        Map<Long, List<StatsSource>> bySite = m_sources.get(selector);
        if (bySite != null && bySite.containsKey(GLOBAL_SITE_ID)) {
            bySite.get(GLOBAL_SITE_ID).remove(source);
        }
    }

    public void deregisterGlobalStatsSourcesFor(StatsSelector selector) {
        Map<Long, List<StatsSource>> bySite = m_sources.get(selector);
        if (bySite != null) {
            bySite.remove(GLOBAL_SITE_ID);
        }
    }

    public void deregisterStatsSourcesFor(StatsSelector selector, long siteId) {
        Map<Long, List<StatsSource>> bySite = m_sources.get(selector);
        if (bySite != null) {
            bySite.remove(siteId);
        }
    }

    public List<StatsSource> getStatsSources(StatsSelector selector) {
        List<StatsSource> result = new ArrayList<>();
        Map<Long, List<StatsSource>> bySite = m_sources.get(selector);
        if (bySite != null) {
            bySite.values().forEach(result::addAll);
        }
        return result;
    }

    /** One table with the rows of every source of the selector; null if none is registered. */
    public VoltTable getStatsAggregate(StatsSelector selector, boolean interval, long now) {
        List<StatsSource> sources = getStatsSources(selector);
        if (sources.isEmpty()) {
            return null;
        }
        VoltTable table = new VoltTable(sources.get(0).getColumnSchema().toArray(new ColumnInfo[0]));
        for (StatsSource source : sources) {
            for (Object[] row : source.getStatsRows(interval, now)) {
                table.addRow(row);
            }
        }
        return table;
    }

    /** The body of @Statistics(selector name, interval as 0/1). */
    ClientResponseImpl collectStats(Object[] params) {
        if (params.length < 1 || !(params[0] instanceof String)) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                    "@Statistics needs a selector name");
        }
        StatsSelector selector;
        try {
            selector = StatsSelector.valueOf(((String) params[0]).toUpperCase());
        } catch (IllegalArgumentException e) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                    "Invalid statistics selector " + params[0]);
        }
        boolean interval = params.length > 1 && params[1] instanceof Number && ((Number) params[1]).longValue() != 0;
        VoltTable[] tables = new VoltTable[selector.m_subSelectors.length];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = getStatsAggregate(selector.m_subSelectors[i], interval, System.currentTimeMillis());
            if (tables[i] == null) {
                tables[i] = new VoltTable(new ColumnInfo("TIMESTAMP", VoltType.BIGINT));
            }
        }
        return new ClientResponseImpl(ClientResponse.SUCCESS, tables, null);
    }
}
