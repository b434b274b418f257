/* Stands in for the server core: helpers for HSIds (the site id in the high 32 bits, the host id in the low 32), executors and retries. */
package org.voltcore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google_voltpatches.common.util.concurrent.SettableFuture;

public class CoreUtils {
    /** The bytes at a URL, or of a file when the text is not a URL; null when there is nothing to read. */
    public static byte[] urlToBytes(String url) {
        if (url == null) {
            return null;
        }
        try {
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        }
        catch (MalformedURLException e) {
            try {
                return Files.readAllBytes(Paths.get(url));
            }
            catch (IOException e2) {
                return null;
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    public static int getHostIdFromHSId(long hsId) {
        return (int) (hsId & 0xffffffffL);
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xffffffffL);
    }

    public static int getSiteIdFromHSId(long hsId) {
        return (int) (hsId >> 32);
    }

    /** Thrown by a task given to retryHelper to have it run again */
    public static class RetryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public RetryException() {
        }

        public RetryException(String message) {
            super(message);
        }
    }

    /** One daemon thread, which ends after keepAliveMillis without work and comes back when needed */
    public static ExecutorService getCachedSingleThreadExecutor(String name, long keepAliveMillis) {
        ThreadPoolExecutor es = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    return t;
                });
        return es;
    }

    /**
     * Runs callable on es until it returns, waiting retryInterval after each RetryException. It
     * stops with an error after maxAttempts runs (0: no limit) or once maxTime has passed; any
     * other exception ends it at once. The result goes to future; nothing runs once it is cancelled.
     */
    public static <T> void retryHelper(ScheduledExecutorService ses, ExecutorService es, Callable<T> callable,
            long maxAttempts, long retryInterval, TimeUnit retryUnit, long maxTime, TimeUnit maxTimeUnit,
            SettableFuture<T> future) {
        long deadline = System.nanoTime() + maxTimeUnit.toNanos(maxTime);
        Runnable attempt = new Runnable() {
            private long m_attempts = 0;

            @Override
            public void run() {
                if (future.isDone()) {
                    return;
                }
                try {
                    future.set(callable.call());
                } catch (RetryException e) {
                    if ((maxAttempts > 0 && ++m_attempts >= maxAttempts) || System.nanoTime() >= deadline) {
                        future.setException(new TimeoutException("Gave up retrying: " + e.getMessage()));
                    } else {
                        ses.schedule(() -> es.execute(this), retryInterval, retryUnit);
                    }
                } catch (Throwable t) {
                    future.setException(t);
                }
            }
        };
        es.execute(attempt);
    }
}
