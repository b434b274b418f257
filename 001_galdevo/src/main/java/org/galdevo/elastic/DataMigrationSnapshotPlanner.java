package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google_voltpatches.common.collect.ArrayListMultimap;
import com.google_voltpatches.common.collect.Multimap;

import org.voltcore.utils.CoreUtils;
import org.galdevo.catalog.Database;
import org.galdevo.iv2.Cartographer;
import org.galdevo.sysprocs.saverestore.StreamSnapshotRequestConfig;

/**
 * Plans the stream snapshot of an elastic join that gives the joining hosts' new sites the schema
 * and the replicated tables. Partitioned data is not streamed: it moves later by data migration.
 */
class DataMigrationSnapshotPlanner {

    /**
     * @param partitionDataHosts   partition to the host that sends from its copy of it
     * @param snapshotSinkHSIds    sink site on a joining host to the new partition it holds
     * @param lowestSiteSinkHSIds  joining host to its lowest site, which also takes replicated tables
     * @param shouldTruncate       true if command logging needs a truncation snapshot afterwards
     * @param catalog              database whose tables are sent
     * @param cartographer         where each partition's sites are
     * @param newPartitionCount    partition count once the join is done
     * @return the request; each sink gets one source, the sources taken in turn
     */
    static StreamSnapshotRequestConfig planForPartitions(Map<Integer, Integer> partitionDataHosts,
            Map<Long, Long> snapshotSinkHSIds, Map<Integer, Long> lowestSiteSinkHSIds, boolean shouldTruncate,
            Database catalog, Cartographer cartographer, int newPartitionCount) {
        List<Long> sources = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : partitionDataHosts.entrySet()) {
            for (long hsId : cartographer.getReplicasForPartition(e.getKey())) {
                if (CoreUtils.getHostIdFromHSId(hsId) == e.getValue()) {
                    sources.add(hsId);
                    break;
                }
            }
        }

        Multimap<Long, Long> streamPairs = ArrayListMultimap.create();
        int next = 0;
        for (Long sink : snapshotSinkHSIds.keySet()) {
            if (sources.isEmpty()) {
                break;
            }
            streamPairs.put(sources.get(next++ % sources.size()), sink);
        }

        List<StreamSnapshotRequestConfig.Stream> streams = new ArrayList<>();
        streams.add(new StreamSnapshotRequestConfig.Stream(streamPairs, lowestSiteSinkHSIds.values()));
        return new StreamSnapshotRequestConfig(catalog, streams, shouldTruncate, newPartitionCount);
    }
}
