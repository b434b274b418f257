/*
 * Registers a custom statistics source on a running host and reads it back through the @Statistics
 * system procedure. QueueStats yields two rows, keyed "in" and "out". The base class fills the
 * leading columns, HOST_ID among them, and returns the offset where the Queue columns start, so
 * each Queue constant's ordinal places its value.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.testutil.TestHost;
import org.junit.jupiter.api.Test;

public class StatisticsTest {
    enum Queue {
        /**
         * Constant order fixes column order: QUEUE_NAME comes right after the base columns, then
         * DEPTH.
         */
        QUEUE_NAME(VoltType.STRING), DEPTH(VoltType.BIGINT);

        public final VoltType m_type;

        Queue(VoltType type) { m_type = type; }
    }

    static class QueueStats extends StatsSource {
        QueueStats() { super(false); }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            return List.<Object>of("in", "out").iterator();
        }

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns, Queue.class);
        }

        @Override
        protected int updateStatsRow(Object rowKey, Object[] rowValues) {
            int offset = super.updateStatsRow(rowKey, rowValues);
            rowValues[offset + Queue.QUEUE_NAME.ordinal()] = rowKey;
            // Row "in" reports depth 3, and row "out" reports 0.
            rowValues[offset + Queue.DEPTH.ordinal()] = rowKey.equals("in") ? 3L : 0L;
            return offset;
        }
    }

    private static ClientResponse call(ClientInterface ci, String proc, Object... params) throws Exception {
        SyncCallback cb = new SyncCallback();
        // The boolean is true when the call is accepted; the response arrives through the
        // callback, and waitForResponse blocks until it is in.
        assertTrue(ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), false, -1, cb, proc, params));
        cb.waitForResponse();
        return cb.getResponse();
    }

    @Test
    public void registeredSourceIsAnsweredByStatistics() throws Exception {
        RealGaldeVo host = TestHost.start(TestHost.deployment(false, null, List.of()), null);
        try {
            GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(StatsSelector.QUEUE, new QueueStats());
            ClientInterface ci = GaldeVo.instance().getClientInterface();

            // Selector QUEUE with 0 as the second parameter; the first row must be "in", with
            // depth 3 and this host's id.
            ClientResponse response = call(ci, "@Statistics", "QUEUE", 0);
            assertEquals(ClientResponse.SUCCESS, response.getStatus());
            VoltTable table = response.getResults()[0];
            assertEquals(2, table.getRowCount());
            assertTrue(table.advanceRow());
            assertEquals("in", table.getString("QUEUE_NAME"));
            assertEquals(3, table.getLong("DEPTH"));
            assertEquals(host.getHostMessenger().getHostId(), table.getLong("HOST_ID"));

            // An unknown procedure name comes back as the UNEXPECTED_FAILURE status.
            assertEquals(ClientResponse.UNEXPECTED_FAILURE, call(ci, "@NoSuchProcedure").getStatus());
            assertTrue(host.getHostMessenger().getZK().exists("/db", false) != null);
        } finally {
            host.shutdown();
        }
    }
}
