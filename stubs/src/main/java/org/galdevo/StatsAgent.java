/* Stands in for the server core: keeps the statistics sources by selector and answers @Statistics with their rows. */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsAgent {
    private final Map<StatsSelector, List<StatsSource>> m_sources = new ConcurrentHashMap<>();

    public void registerStatsSource(StatsSelector selector, SiteId siteId, StatsSource source) {
        m_sources.computeIfAbsent(selector, s -> new CopyOnWriteArrayList<>()).add(source);
    }

    public List<StatsSource> getSources(StatsSelector selector) {
        return new ArrayList<>(m_sources.getOrDefault(selector, List.of()));
    }

    /**
     * The answer of @Statistics for one selector: the rows of all its sources in one table, or
     * null when no source is registered under it.
     */
    public VoltTable collectStats(StatsSelector selector, boolean interval) {
        VoltTable result = null;
        for (StatsSource source : getSources(selector)) {
            VoltTable table = source.getStatsTable(interval);
            if (result == null) {
                result = new VoltTable(source.getColumnSchema().toArray(new VoltTable.ColumnInfo[0]));
            }
            while (table.advanceRow()) {
                Object[] row = new Object[table.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = table.get(i);
                }
                result.addRow(row);
            }
        }
        return result;
    }
}
