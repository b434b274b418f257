/*
 * Builds single-threaded executors, plain and scheduled, for the consumer and routes any task
 * failure to an unrecoverable-error handler. Each executor overrides afterExecute to pass the
 * finished task and its throwable to handleExceptions. That method also digs the failure out of
 * submitted tasks, which hold it in their Future, then reports it to the given dispatcher, or
 * cluster-wide when the dispatcher is null.
 */
package org.galdevo.dr2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.voltcore.utils.CoreUtils;
import org.galdevo.GaldeVo;

public class DRConsumerTaskUtils
{

    public static ExecutorService getExecutorService(final String name,
        final DRConsumerDispatcher dispatcher) {
        // Tasks run one at a time in submission order on the single thread this factory makes, so
        // they never run concurrently with each other.
        final ThreadFactory factory = CoreUtils.getThreadFactory(null, name,
            262144, false);

        // All tasks are going to be run in a single thread, so use of
        // LinkedBlockingQueue is fine
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), factory) {
            @Override
            protected void afterExecute(Runnable r, Throwable t)
            {
                super.afterExecute(r, t);
                // Runs after every task, so a task that throws, directly or through its Future,
                // makes the dispatcher unrecoverable.
                handleExceptions(r, t, dispatcher);
            }
        };
    }

    public static ScheduledExecutorService getScheduledExecutorService(final String name,
                                                                       final DRConsumerDispatcher dispatcher) {
        final ThreadFactory factory = CoreUtils.getThreadFactory(null, name,
                262144, false);
        // A scheduled executor wraps every task as a Future, so its failures always reach
        // handleExceptions through the Future path.
        return new ScheduledThreadPoolExecutor(1, factory) {
            @Override
            protected void afterExecute(Runnable r, Throwable t)
            {
                super.afterExecute(r, t);
                handleExceptions(r, t, dispatcher);
            }
        };
    }

    /**
     * Reports any failure of an executed task as unrecoverable.
     */
    private static void handleExceptions(Runnable r, Throwable t,
        DRConsumerDispatcher dispatcher)
    {
        // Submitted tasks keep their exception in the Future, so fetch it from there
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> submittedTaskFuture = (Future<?>) r;
                // A periodic task that is still scheduled is not done, so it is skipped and get
                // never blocks the executor thread.
                if (submittedTaskFuture.isDone()) {
                    submittedTaskFuture.get();
                }
            }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); // ignore/reset
            }
            catch (CancellationException ce) {
                // Cancel exceptions ignored
            }
            catch (ExecutionException ee) {
                // The task's own exception is the cause of the ExecutionException; reporting the
                // cause avoids the wrapper.
                t = ee.getCause();
            }
            catch (Throwable serious) {
                t = serious;
            }
        }
        if (t != null) {
            if (dispatcher == null) {
                // Without a dispatcher no single producer cluster can be named, so -1 is passed as
                // the cluster id.
                GaldeVo.instance().getConsumerDRGateway().clusterUnrecoverable((byte) -1, t);
            } else {
                dispatcher.unrecoverable(t);
            }

        }
    }
}
