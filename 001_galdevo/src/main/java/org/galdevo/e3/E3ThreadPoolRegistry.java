/*
 * Keeps named fixed-size thread pools and a lazily created default pool, all reached through one
 * shared instance. addThreadPool creates and registers a pool. getThreadPool looks one up and can
 * fall back to the default. updateConfiguredThreadPools matches the registered pools to a new
 * configuration by shutting down pools it no longer names and resizing the rest. The default size
 * must be set to a positive value before the default pool is first requested, and later
 * default-size updates resize that pool in place. Pool creation, lookup and resizing synchronize
 * on the registry instance.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class E3ThreadPoolRegistry {

    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    public static final String PREFIX = "E3ThreadPool";
    public static final String DEFAULT_NAME = "default";

    /**
     * Stays 0 until set, so addThreadPool(name) called before then passes 0 to validate and throws
     * "Invalid thread count: 0".
     */
    private int m_defaultSize = 0;
    /**
     * Null until the first getDefaultThreadPool call; updateDefaultThreadPoolSize resizes it only
     * once it exists.
     */
    private ThreadPoolExecutor m_defaultThreadPool;
    /**
     * Holds pools by caller-given name; validate keeps the reserved default name and duplicates
     * out of it.
     */
    private Map<String, ThreadPoolExecutor> m_threadPoolMap = new HashMap<>();

    private static final E3ThreadPoolRegistry S_INSTANCE = new E3ThreadPoolRegistry();

    public static final E3ThreadPoolRegistry instance() {
        return S_INSTANCE;
    }

    E3ThreadPoolRegistry() {
    }

    public synchronized ThreadPoolExecutor getThreadPool(String name) {
        return getThreadPool(name, false);
    }

    /**
     * Returns null when the name is not registered and allowDefault is false.
     */
    public synchronized ThreadPoolExecutor getThreadPool(String name, boolean allowDefault) {
        ThreadPoolExecutor exec = m_threadPoolMap.get(name);

        // If no thread pool of the given name was found then use the default pool.
        if (exec == null && allowDefault) {
            return getDefaultThreadPool();
        }
        return exec;
    }

    public synchronized ThreadPoolExecutor getDefaultThreadPool() {
        if (m_defaultThreadPool == null) {
            // With assertions disabled a zero size reaches Executors.newFixedThreadPool, which
            // throws IllegalArgumentException.
            assert(m_defaultSize > 0);

            m_defaultThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(
                    m_defaultSize,
                    CoreUtils.getThreadFactory(getInternalName(DEFAULT_NAME), 512 * 1024));
        }
        return m_defaultThreadPool;
    }

    public synchronized ExecutorService addThreadPool(String name) {
        // Uses whatever the default size is now, so later changes to the default do not affect
        // pools created here.
        return addThreadPool(name, m_defaultSize);
    }

    public synchronized ThreadPoolExecutor addThreadPool(String name, int nThreads) {
        // Validation runs before logging or creating anything, so a rejected call leaves the map
        // unchanged.
        validate(name, nThreads);
        exportLog.info("Created thread pool " + name + " size " + nThreads);

        ThreadPoolExecutor exec = (ThreadPoolExecutor)Executors.newFixedThreadPool(
                nThreads,
                CoreUtils.getThreadFactory(getInternalName(name), 512 * 1024));
        m_threadPoolMap.put(name, exec);
        return exec;
    }

    public synchronized void updateConfiguredThreadPools(Map<String, Integer> newPoolInfo) {

        // Snapshots current sizes from each pool's core size, so both loops below iterate this
        // copy rather than m_threadPoolMap while it is being modified.
        Map<String, Integer> threadPoolSizeMap = m_threadPoolMap.entrySet().stream().collect(
                Collectors.toMap(e -> e.getKey(), e -> e.getValue().getCorePoolSize()));

        //Determine which pool needs to be removed
        Set<String> unused = Sets.difference(threadPoolSizeMap.keySet(), newPoolInfo.keySet());

        for (String threadPoolName : unused) {
            // these was removed from the configuration so remove the pool
            m_threadPoolMap.remove(threadPoolName).shutdown();
            exportLog.info("Shutting down thread pool: " + threadPoolName);
        }
        //Determine if any pools resize
        for(Map.Entry<String, Integer> entry : threadPoolSizeMap.entrySet()) {
            // Removed pools fail containsKey and are skipped; e.g. current {a:2, b:4} and new
            // {b:8, c:1} shuts down a, resizes b to 8 and ignores c.
            if (newPoolInfo.containsKey(entry.getKey()) && !newPoolInfo.get(entry.getKey()).equals(entry.getValue())) {
                ThreadPoolExecutor threadPoolExecutor = m_threadPoolMap.get(entry.getKey());
                int newSize = newPoolInfo.get(entry.getKey());
                setFixedPoolSize(threadPoolExecutor, newSize);
                exportLog.info("Updated thread pool " + entry.getKey() + " size from " + entry.getValue() + " to " + newSize);
            }
        }
    }

    /***
     * Update the default thread pool size
     *
     * @param newSize
     */
    public synchronized void updateDefaultThreadPoolSize(int newSize) {
        // Invalid size skip update
        if (newSize <= 0) {
            return;
        }

        // The new size is kept even when no default pool exists yet, so it applies when the pool
        // is later created.
        m_defaultSize = newSize;

        // then no need to resize
        if (m_defaultThreadPool == null) {
            return;
        }
        setFixedPoolSize(m_defaultThreadPool, m_defaultSize);
    }

    /**
     * Order matters because ThreadPoolExecutor rejects a maximum below the core size and a core
     * size above the maximum; shrinking 8 to 4 sets core then max, growing 4 to 8 sets max then
     * core.
     */
    private void setFixedPoolSize(ThreadPoolExecutor threadPoolExecutor, int newSize) {
        if (threadPoolExecutor.getMaximumPoolSize() >= newSize) {
            threadPoolExecutor.setCorePoolSize(newSize);
            threadPoolExecutor.setMaximumPoolSize(newSize);
        } else {
            threadPoolExecutor.setMaximumPoolSize(newSize);
            threadPoolExecutor.setCorePoolSize(newSize);
        }
    }

    private void validate(String name, int nThreads) {
        // StringUtils.isEmpty treats null as empty, so null names are rejected too.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Empty name");
        }
        if (DEFAULT_NAME.equals(name)) {
            throw new IllegalArgumentException(DEFAULT_NAME + "is a reserved name");
        }
        if (nThreads <= 0) {
            throw new IllegalArgumentException("Invalid thread count: " + nThreads);
        }
        if (m_threadPoolMap.containsKey(name)) {
            throw new IllegalArgumentException(name + "is already registered");
        }
    }

    private String getInternalName(String name) {
        return PREFIX + "-" + name;
    }

    public int getDefaultThreadPoolSize() {
        return m_defaultSize;
    }

    /**
     * Unlike updateDefaultThreadPoolSize this throws on non-positive sizes, does not resize an
     * existing default pool and is not synchronized.
     */
    public void setDefaultThreadPoolSize(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid default thread pool size.");
        }
        m_defaultSize = size;
    }
}
