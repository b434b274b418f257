/* Stands in for the server core: the plan of a stream snapshot, from source sites to sink sites. */
package org.galdevo.sysprocs.saverestore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google_voltpatches.common.collect.ImmutableMultimap;
import com.google_voltpatches.common.collect.Multimap;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.catalog.Database;

public class StreamSnapshotRequestConfig {
    public static class Stream {
        /** Source site HSId to the sink sites it sends to */
        public final Multimap<Long, Long> streamPairs;
        /** Sinks that also take the replicated tables */
        public final List<Long> lowestSiteSinkHSIds;

        public Stream(Multimap<Long, Long> streamPairs, Collection<Long> lowestSiteSinkHSIds) {
            this.streamPairs = ImmutableMultimap.copyOf(streamPairs);
            this.lowestSiteSinkHSIds = new ArrayList<>(lowestSiteSinkHSIds);
        }
    }

    public final Database catalog;
    public final List<Stream> streams;
    public final boolean shouldTruncate;
    public final int newPartitionCount;

    public StreamSnapshotRequestConfig(Database catalog, List<Stream> streams, boolean shouldTruncate,
            int newPartitionCount) {
        this.catalog = catalog;
        this.streams = new ArrayList<>(streams);
        this.shouldTruncate = shouldTruncate;
        this.newPartitionCount = newPartitionCount;
    }

    /**
     * Nothing in this JSON names tables, so a request made from it moves no table data to the sink
     * sites, which the server core's stream snapshot does; this stub's request only gets a
     * finished answer.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray streams = new JSONArray();
        for (Stream stream : this.streams) {
            JSONObject pairs = new JSONObject();
            for (Map.Entry<Long, Collection<Long>> e : stream.streamPairs.asMap().entrySet()) {
                pairs.put(e.getKey().toString(), new JSONArray(e.getValue()));
            }
            streams.put(new JSONObject().put("streamPairs", pairs)
                    .put("lowestSiteSinkHSIds", new JSONArray(stream.lowestSiteSinkHSIds)));
        }
        return new JSONObject().put("streams", streams).put("shouldTruncate", shouldTruncate)
                .put("newPartitionCount", newPartitionCount);
    }
}
