/*
 * Keeps one single-thread executor and one reference count per partition, both guarded by the
 * instance lock. getExecutor creates an executor when none exists or the stored one is shut down,
 * resetting the count, and then adds one. freeExecutor removes one, and at the last reference
 * drops both entries and shuts the executor down.
 */
package org.galdevo.e3;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.voltcore.utils.CoreUtils;

import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;

/**
 * One single-thread executor per partition, shared by the data sources of that partition. Each
 * getExecutor takes a reference and each freeExecutor drops one; the last one shuts it down.
 */
public class E3ExecutorFactory {

    private final Map<Integer, ListeningExecutorService> m_executors = new HashMap<>();
    private final Map<Integer, Integer> m_refCounts = new HashMap<>();

    public synchronized ListeningExecutorService getExecutor(int partitionId) {
        ListeningExecutorService es = m_executors.get(partitionId);
        // A shut-down executor is replaced and its count restarts at 0 before the increment.
        if (es == null || es.isShutdown()) {
            es = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
                    CoreUtils.getThreadFactory("E3 Export Partition " + partitionId)));
            m_executors.put(partitionId, es);
            m_refCounts.put(partitionId, 0);
        }
        // Example: two gets give a count of 2; the first free leaves 1, and the second shuts the
        // executor down.
        m_refCounts.merge(partitionId, 1, Integer::sum);
        return es;
    }

    public synchronized void freeExecutor(int partitionId) {
        Integer count = m_refCounts.get(partitionId);
        // A free with no matching get is ignored.
        if (count == null) {
            return;
        }
        if (count <= 1) {
            m_refCounts.remove(partitionId);
            ListeningExecutorService es = m_executors.remove(partitionId);
            if (es != null) {
                es.shutdown();
            }
        } else {
            m_refCounts.put(partitionId, count - 1);
        }
    }
}
