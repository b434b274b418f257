/*
 * Caches a digest of topic statistics for about one second and merges concurrent requests, so only
 * one @Statistics TOPIC call is outstanding at a time. getStatsDigest answers from the cache while
 * it is fresh. Otherwise it queues the consumer, and the first consumer to be queued starts the
 * procedure call. handleStatsResponse turns the reply into a digest or a Kafka error and passes it
 * to notifyWaiters. notifyWaiters swaps out the waiter list under the lock and calls each consumer
 * outside it, so consumers may run on the caller's thread or on the thread that delivers the
 * procedure response.
 */
package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.kafka.common.protocol.Errors;
import org.galdevo.ClientInterface;
import org.galdevo.InternalConnectionHandler;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.auth.AuthUser;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;

public class VoltTopicStatsProvider implements TopicStatsProvider {

    private final ClientInterface m_clientInterface;

    private static int INITIAL_WAITER_COUNT = 10;
    /**
     * Cache lifetime of one second, expressed in System.nanoTime units.
     */
    private static long EXPIRATION_INTERVAL_NS = TimeUnit.SECONDS.toNanos(1);

    /**
     * nanoTime deadline for m_tsDigest; it only has meaning while the digest is non-null.
     */
    private long m_expire = 0;
    private TopicStatsDigest m_tsDigest = null;
    /**
     * Consumers waiting on the outstanding refresh; a non-empty list means a refresh is already in
     * progress.
     */
    private ArrayList<BiConsumer<TopicStatsDigest, Errors>> m_waiters =
            new ArrayList<>(INITIAL_WAITER_COUNT);

    @Override
    public void getStatsDigest(BiConsumer<TopicStatsDigest, Errors> consumer) {

        TopicStatsDigest tsRet = null;
        boolean refresh = false;

        // Resolve the request, asking if this is the first waiter.
        synchronized (this) {
            long nowns = System.nanoTime();
            if (m_tsDigest != null && nowns <= m_expire) {
                assert m_tsDigest != null : "missing stats digest";
                assert m_waiters.isEmpty() : "unexpected waiters";
                tsRet = m_tsDigest;
            } else {
                // Drops an expired digest so it is never served again, and leaves a refresh as the
                // only way to restore it.
                m_tsDigest = null;
                // Only the consumer that finds the list empty starts a refresh. Example: three
                // requests after expiry lead to one procedure call and three notifications.
                refresh = m_waiters.isEmpty();
                m_waiters.add(consumer);
            }
        }

        // Skip the waiter queue and call the consumer with the current results.
        if (tsRet != null) {
            // A cache hit is delivered outside the lock, so the consumer never runs while holding
            // the monitor.
            notifyConsumer(consumer, tsRet, null);
        }
        // Call to refresh the stats, if we are the first waiter.
        // Another thread may have run a refresh, but if not we need to run it.
        else if (refresh) {
            refreshStats();
        }
    }

    public VoltTopicStatsProvider(ClientInterface clientInterface) {
        this.m_clientInterface = clientInterface;
    }

    private void refreshStats() {
        callProcedure(this::handleStatsResponse, "@Statistics", "TOPIC", 0L);
    }

    /**
     * Every outcome except an Error reaches notifyWaiters, which drains the queue. A failed status
     * passes a translated error, and an exception passes UNKNOWN_SERVER_ERROR.
     */
    private void handleStatsResponse(ClientResponse clientResponse) {

        try {
            if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                VoltTable stats = clientResponse.getResults()[0];
                TopicStatsDigest ts = TopicStatsDigest.create(stats);
                notifyWaiters(ts, null);
            } else {
                TopicsGateway.LOG.warn(
                        "Failed to get topic statistics: " + clientResponse.getStatusString());
                notifyWaiters(null, TopicUtils.translateClientError(clientResponse));
            }
        } catch (Exception e) {
            TopicsGateway.LOG.error("Unexpected exception handling topic statistics: ", e);
            notifyWaiters(null, Errors.UNKNOWN_SERVER_ERROR);
        } catch (Error e) {
            GaldeVo.crashLocalGaldeVo("Unexpected error handling topic statistics", true, e);
        }
    }

    private void notifyWaiters(TopicStatsDigest ts, Errors error) {

        ArrayList<BiConsumer<TopicStatsDigest, Errors>> waiters = null;

        // Extract the waiters and update the statistics.
        synchronized (this) {
            assert !m_waiters.isEmpty() : "missing waiters";
            // Only a successful refresh updates the cache and its deadline; after a failure the
            // digest stays null, so the next request starts a new refresh.
            if (ts != null) {
                m_tsDigest = ts;
                m_expire = System.nanoTime() + EXPIRATION_INTERVAL_NS;
            }
            // Swapping in a new list lets consumers run outside the lock and lets a request that
            // arrives meanwhile start a fresh refresh.
            waiters = m_waiters;
            m_waiters = new ArrayList<>(INITIAL_WAITER_COUNT);
        }

        // Call-out to waiters.
        waiters.forEach(c -> notifyConsumer(c, ts, error));
    }

    /**
     * Exceptions from a consumer are logged, so one failing consumer does not stop the rest from
     * being notified.
     */
    private void notifyConsumer(BiConsumer<TopicStatsDigest, Errors> consumer,
            TopicStatsDigest ts, Errors error) {
        try {
            consumer.accept(ts, error);
        } catch (Exception e) {
            TopicsGateway.LOG.error("Unexpected exception notifying waiter of topic statistics: ", e);
        } catch (Error e) {
            GaldeVo.crashLocalGaldeVo("Unexpected error notifying waiter of topic statistics", true, e);
        }
    }

    private void callProcedure(ProcedureCallback callback,
            String procedureName, Object... parameters) {

        // The call runs as the client interface's internal user through its internal connection
        // handler.
        final AuthUser user = m_clientInterface.getInternalUser();
        final InternalConnectionHandler ich = m_clientInterface.getInternalConnectionHandler();

        ich.callProcedure(user, false, -1, callback, procedureName, parameters);
    }
}
