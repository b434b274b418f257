/* Stands in for the server core: @BalancePartitions, which gives token ranges to new partitions in the hashinator and moves their rows. */
package org.galdevo.sysprocs;

import org.json_voltpatches.JSONException;
import org.galdevo.ClientResponseImpl;
import org.galdevo.ElasticHashinator;
import org.galdevo.PartitionedData;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.ClientResponse;
import org.galdevo.elastic.BalancePartitionsListener;
import org.galdevo.elastic.ElasticCoordinator;
import org.galdevo.elastic.ElasticOperationUtils;
import org.voltcore.utils.Pair;

public class BalancePartitions {
    /** Bytes counted per moved row */
    private static final int ROW_BYTES = 8;

    /**
     * params[0]: the request as JSON. Answers one row: rows moved, bytes moved, nanoseconds of the
     * call, nanoseconds of the transfer.
     */
    public static ClientResponseImpl run(Object[] params) {
        long start = System.nanoTime();
        BalancePartitionsRequest request;
        try {
            request = BalancePartitionsRequest.fromJson((String) params[0]);
        } catch (JSONException e) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0], "Bad @BalancePartitions request: " + e.getMessage());
        }
        ElasticCoordinator coordinator = ElasticOperationUtils.getElasticCoordinator();
        long rows = 0;
        for (BalancePartitionsRequest.PartitionPair pair : request.partitionPairs) {
            synchronized (TheHashinator.class) {
                Pair<Long, byte[]> current = TheHashinator.getCurrentVersionedConfigCooked();
                int rangeEnd = pair.rangeEnd == Integer.MAX_VALUE ? Integer.MAX_VALUE : pair.rangeEnd + 1;
                ElasticHashinator updated = new ElasticHashinator(current.getSecond(), true)
                        .withRange(pair.rangeStart, rangeEnd, pair.destPartition);
                TheHashinator.updateHashinator(ElasticHashinator.class, current.getFirst() + 1,
                        updated.getCookedBytes(), true);
            }
            if (coordinator != null) {
                for (BalancePartitionsListener listener : coordinator.getBalancePartitionsListeners()) {
                    listener.hashinatorUpdated(pair);
                }
            }
            rows += PartitionedData.moveRows(pair.srcPartition, pair.destPartition);
            if (coordinator != null) {
                for (BalancePartitionsListener listener : coordinator.getBalancePartitionsListeners()) {
                    listener.release();
                }
            }
        }
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("ROWS", VoltType.BIGINT),
                new VoltTable.ColumnInfo("BYTES", VoltType.BIGINT),
                new VoltTable.ColumnInfo("CALL_NANOS", VoltType.BIGINT),
                new VoltTable.ColumnInfo("TRANSFER_NANOS", VoltType.BIGINT));
        long nanos = System.nanoTime() - start;
        result.addRow(rows, rows * ROW_BYTES, nanos, 0L);
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[] { result }, null);
    }
}
