/* Stands in for the server core: executors, thread factories and site-id (HSId) helpers. */
package org.voltcore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

/**
 * An HSId packs the site id in the high 32 bits and the host id in the low 32, so
 * getHSIdFromHostAndSite(2, 5) gives (5 << 32) | 2, which hsIdToString prints as 2:5. The thread
 * factories made here give daemon threads, named name - 0, name - 1 and so on when
 * incrementThreadNames is set. After each RetryException, retryHelper doubles its delay (starting
 * from 1 when it was 0) up to maxDelay, and it fails with that exception once maxTime has passed.
 */
public class CoreUtils {
    public static final Runnable EMPTY_RUNNABLE = () -> {};

    public static final ListeningExecutorService SAMETHREADEXECUTOR = MoreExecutors.newDirectExecutorService();

    /** Thrown by a retried callable to ask for another try. */
    public static class RetryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public RetryException() {
            super();
        }

        public RetryException(String message) {
            super(message);
        }

        public RetryException(Throwable cause) {
            super(cause);
        }
    }

    /** A scheduled pool that logs the exceptions of its tasks. */
    public static class ErrorHandlingScheduledThreadPool extends ScheduledThreadPoolExecutor {
        public ErrorHandlingScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
            super(corePoolSize, threadFactory);
        }

        private volatile java.util.function.Consumer<Throwable> m_consumer =
                t -> new org.voltcore.logging.VoltLogger("HOST").error("Scheduled task failed", t);

        /** Sets what is done with the error of a failed task. */
        public ErrorHandlingScheduledThreadPool setConsumer(java.util.function.Consumer<Throwable> consumer) {
            m_consumer = consumer;
            return this;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t == null && r instanceof java.util.concurrent.Future<?> && ((java.util.concurrent.Future<?>) r).isDone()) {
                try {
                    ((java.util.concurrent.Future<?>) r).get();
                } catch (java.util.concurrent.CancellationException | InterruptedException e) {
                    // not a failure
                } catch (java.util.concurrent.ExecutionException e) {
                    t = e.getCause();
                }
            }
            if (t != null) {
                m_consumer.accept(t);
            }
        }
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xffffffffL);
    }

    public static int getHostIdFromHSId(long HSId) {
        return (int) (HSId & 0xffffffffL);
    }

    public static int getSiteIdFromHSId(long HSId) {
        return (int) (HSId >> 32);
    }

    public static String hsIdToString(long hsId) {
        return getHostIdFromHSId(hsId) + ":" + getSiteIdFromHSId(hsId);
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getHostnameOrAddress() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    public static ThreadFactory getThreadFactory(String name) {
        return getThreadFactory(null, name, 0, true);
    }

    public static ThreadFactory getThreadFactory(String name, int stackSize) {
        return getThreadFactory(null, name, stackSize, true);
    }

    public static ThreadFactory getThreadFactory(String groupName, String name) {
        return getThreadFactory(groupName, name, 0, true);
    }

    public static ThreadFactory getThreadFactory(String groupName, final String name, final int stackSize,
            final boolean incrementThreadNames) {
        final ThreadGroup group = groupName == null ? Thread.currentThread().getThreadGroup() : new ThreadGroup(groupName);
        final AtomicInteger counter = new AtomicInteger();
        return r -> {
            String threadName = incrementThreadNames ? name + " - " + counter.getAndIncrement() : name;
            Thread t = new Thread(group, r, threadName, stackSize);
            t.setDaemon(true);
            return t;
        };
    }

    public static ExecutorService getSingleThreadExecutor(String name) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                getThreadFactory(null, name, 0, false));
    }

    /** A single thread that ends after keepAliveMillis of idleness and is started again on demand. */
    public static ExecutorService getCachedSingleThreadExecutor(String name, long keepAliveMillis) {
        ThreadPoolExecutor es = new ThreadPoolExecutor(1, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), getThreadFactory(null, name, 0, false));
        es.allowCoreThreadTimeOut(true);
        return es;
    }

    public static ListeningExecutorService getListeningExecutorService(String name, int threads) {
        return MoreExecutors.listeningDecorator(new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), getThreadFactory(name)));
    }

    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(String name, int poolSize, int stackSize) {
        ScheduledThreadPoolExecutor ses = new ScheduledThreadPoolExecutor(poolSize,
                getThreadFactory(null, name, stackSize, poolSize > 1));
        ses.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        ses.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return ses;
    }

    /** An executor whose execute offers the task into the queue; the owner runs the queue. */
    public static ListeningExecutorService getQueueingExecutorService(final Queue<Runnable> taskQueue) {
        return MoreExecutors.listeningDecorator(new AbstractExecutorService() {
            private volatile boolean m_shutdown = false;

            @Override
            public void execute(Runnable command) {
                taskQueue.offer(command);
            }

            @Override
            public void shutdown() {
                m_shutdown = true;
            }

            @Override
            public java.util.List<Runnable> shutdownNow() {
                m_shutdown = true;
                return new java.util.ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return m_shutdown;
            }

            @Override
            public boolean isTerminated() {
                return m_shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        });
    }

    /**
     * Runs the callable on the executor, retrying after RetryException with a delay that starts at
     * initialDelay and grows to maxDelay, until it succeeds, throws something else or maxTime is
     * spent; the result or failure goes into the future.
     */
    public static <T> void retryHelper(final ScheduledExecutorService ses, final ExecutorService es,
            final Callable<T> callable, final long initialDelay, final long maxDelay, final TimeUnit delayUnit,
            final long maxTime, final TimeUnit maxTimeUnit, final SettableFuture<T> future) {
        final long deadline = System.nanoTime() + maxTimeUnit.toNanos(maxTime);
        final Runnable[] attempt = new Runnable[1];
        final long[] delay = { initialDelay };
        attempt[0] = () -> {
            if (future.isDone()) {
                return;
            }
            try {
                future.set(callable.call());
            } catch (RetryException e) {
                if (System.nanoTime() >= deadline) {
                    future.setException(e);
                    return;
                }
                delay[0] = Math.min(maxDelay, delay[0] == 0 ? 1 : delay[0] * 2);
                ses.schedule(() -> es.execute(attempt[0]), delay[0], delayUnit);
            } catch (Throwable t) {
                future.setException(t);
            }
        };
        ses.schedule(() -> es.execute(attempt[0]), initialDelay, delayUnit);
    }

    public static byte[] urlToBytes(String url) throws IOException {
        if (url == null) {
            return null;
        }
        URL u = url.contains("://") ? new URL(url) : new java.io.File(url).toURI().toURL();
        try (InputStream in = u.openStream()) {
            return in.readAllBytes();
        }
    }
}
