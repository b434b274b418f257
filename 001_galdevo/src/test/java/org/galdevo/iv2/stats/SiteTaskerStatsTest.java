/*
 * Starts one host for the whole class and registers a site's starvation and queue trackers with
 * that host's statistics agent. The trackers read a hand-driven clock, so the test knows exactly
 * how long each starvation and each queue wait lasts. It then reads STARVATION, QUEUE and
 * QUEUEPRIORITY back through the @Statistics procedure and compares them with those durations and
 * counts.
 */
package org.galdevo.iv2.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;

import org.galdevo.CatalogContext;
import org.galdevo.ClientResponseImpl;
import org.galdevo.RealGaldeVo;
import org.galdevo.SiteId;
import org.galdevo.StatsAgent;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.metrics.MetricsEndpointTest;
import org.galdevo.metrics.recorder.StarvationMetricsRecorder;
import org.galdevo.metrics.recorder.TaskQueueMetricsRecorder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A site's starvation and queue events reach the STARVATION, QUEUE and QUEUEPRIORITY statistics
 * through the sources registered with the statistics agent.
 */
class SiteTaskerStatsTest {

    /**
     * The host is started once before all tests and shut down after all of them.
     */
    private static RealGaldeVo s_host;

    @BeforeAll
    static void startHost() throws Exception {
        s_host = new RealGaldeVo(0);
        DeploymentType deployment = new DeploymentType();
        deployment.setCluster(new ClusterType());
        // The host is built from the catalog MetricsEndpointTest also uses, with a deployment
        // whose cluster element is empty.
        s_host.initialize(new CatalogContext(MetricsEndpointTest.catalog(), deployment, null, 0, 0L));
    }

    @AfterAll
    static void stopHost() throws Exception {
        s_host.shutdown();
    }

    private static VoltTable statistics(String selector) {
        // Invokes @Statistics as the internal user with the selector and 0, requires SUCCESS and
        // returns the first result table.
        ClientResponseImpl response = s_host.getClientInterface().invoke(
                s_host.getClientInterface().getInternalUser(), "@Statistics", new Object[] {selector, 0});
        assertEquals(ClientResponse.SUCCESS, response.getStatus());
        return response.getResults()[0];
    }

    @Test
    void siteEventsShowInStatistics() {
        // This one-element array is the clock both trackers read, starting at 1000, so the test
        // moves time by changing nanos[0].
        long[] nanos = {1_000L};
        SiteId site = new SiteId(2);
        StatsAgent agent = s_host.getStatsAgent();
        // createAndRegister ties both trackers and both recorders for site 2 to the host's agent,
        // which is where the selectors below read from.
        SiteTaskerStats stats = DefaultSiteTaskerStats.createAndRegister(
                new StarvationTracker(site, () -> nanos[0]), new QueueDepthTracker(site, () -> nanos[0]),
                StarvationMetricsRecorder.forSite(site),
                TaskQueueMetricsRecorder.forSite(site, true, new LinkedBlockingQueue<>()), agent, site);

        // The starvation runs from 1000 to 4000, so STARVATION reports COUNT 1 and MAX 3000.
        stats.beginStarvation();
        nanos[0] += 3_000;
        stats.endStarvation();
        // The offer time is 4000, and the poll at 4500 gives a wait of 500, which QUEUE reports as
        // MAX_WAIT.
        long offered = nanos[0];
        // Two offers with argument 1 and one poll leave depth 1, both in QUEUE and in the
        // priority-1 row of QUEUEPRIORITY.
        stats.offerUpdate(1);
        stats.offerUpdate(1);
        nanos[0] += 500;
        stats.pollUpdate(offered, 1);

        VoltTable starvation = statistics("STARVATION");
        starvation.advanceRow();
        assertEquals(2, starvation.getLong("SITE_ID"));
        assertEquals(1, starvation.getLong("COUNT"));
        assertEquals(3_000, starvation.getLong("MAX"));

        VoltTable queue = statistics("QUEUE");
        queue.advanceRow();
        assertEquals(1, queue.getLong("CURRENT_DEPTH"));
        assertEquals(1, queue.getLong("POLL_COUNT"));
        assertEquals(500, queue.getLong("MAX_WAIT"));

        VoltTable priorities = statistics("QUEUEPRIORITY");
        // The value stays -1 if no priority-1 row is returned, which fails the final check.
        long depthOfPriority1 = -1;
        while (priorities.advanceRow()) {
            if (priorities.getLong("PRIORITY") == 1) {
                depthOfPriority1 = priorities.getLong("CURRENT_DEPTH");
            }
        }
        assertEquals(1, depthOfPriority1);
    }
}
