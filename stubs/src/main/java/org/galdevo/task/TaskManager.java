/* Stands in for the server core: runs system tasks on this host, each action after the delay it asks for. */
package org.galdevo.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.voltcore.logging.VoltLogger;

public class TaskManager {
    private static final VoltLogger log = new VoltLogger("HOST");

    private final ScheduledExecutorService m_executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TaskManager");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> m_tasks = new ConcurrentHashMap<>();
    /** The current registration of each task; an action of a removed or replaced one stops. */
    private final Map<String, Object> m_generations = new ConcurrentHashMap<>();
    private final int m_hostId;

    public TaskManager(int hostId) {
        m_hostId = hostId;
    }

    /**
     * Asks the scheduler for its first action and runs it at once; each action's result gives the
     * next one, run after the delay it asks for, until an action returns null or the task is
     * removed. This host's id is the scope id of a HOSTS task; the host's partitions are not
     * modelled, so a PARTITIONS task runs once with scope id 0.
     */
    public void addSystemTask(String name, TaskScope scope,
            Function<TaskHelper, ActionScheduler> schedulerFactory) {
        TaskHelper helper = new TaskHelper(scope == TaskScope.HOSTS ? m_hostId : 0);
        ActionScheduler scheduler = schedulerFactory.apply(helper);
        Object generation = new Object();
        m_generations.put(name, generation);
        m_tasks.put(name, m_executor.schedule(() -> runAction(name, generation, scheduler.getFirstScheduledAction()),
                0, TimeUnit.NANOSECONDS));
    }

    private void runAction(String name, Object generation, ScheduledAction action) {
        if (m_generations.get(name) != generation) {
            return;
        }
        if (action == null) {
            m_generations.remove(name, generation);
            return;
        }
        m_tasks.put(name, m_executor.schedule(() -> {
            ScheduledAction next;
            try {
                next = action.run();
            } catch (RuntimeException e) {
                log.warn("Task " + name + " failed", e);
                next = action;
            }
            runAction(name, generation, next);
        }, action.getDelay(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS));
    }

    public void removeSystemTask(String name) {
        m_generations.remove(name);
        ScheduledFuture<?> future = m_tasks.remove(name);
        if (future != null) {
            future.cancel(false);
        }
    }

    public void shutdown() {
        m_generations.clear();
        m_executor.shutdownNow();
    }
}
