/*
 * Acts as an in-process client connection through which DR receivers submit apply-binary-log and
 * table-load transactions and get their responses back. Each receiver registers and gets a slot
 * index. replicateFromLSP builds an invocation whose client handle packs that slot in the upper 32
 * bits and the consumer partition id in the lower 32 bits, then submits it to the client
 * interface, retrying until it is accepted. enqueue(DeferredSerialization) decodes the handle of
 * each returned response and queues the work on the matching receiver. Unregistering a receiver
 * swaps in a dummy so the slot indices stay stable, and the last real receiver to leave closes and
 * unbinds the adapter.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.iv2.PriorityPolicy;
import org.galdevo.utils.MiscUtils;

/**
 * This adapter bridges dispatcher,consumers and DR receivers for the purpose of executing invocations, invoking repairs
 * and handling responses
 */
public class DRInvocationAdapter implements Connection, WriteStream, ClientInterfaceRepairCallback {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    private final ClientInterface m_clientInterface;
    private final long m_connectionId;
    /**
     * Position in this list is the slot carried in client handles. Entries are only appended,
     * replaced by dummies or all cleared on close, so a slot never shifts to another receiver
     * while the adapter is open.
     */
    private final ArrayList<AbstractDRPartitionBufferReceiver> m_receivers = new ArrayList<>();
    /**
     * Set once the last non-dummy receiver unregisters; replicateFromLSP checks it before every
     * submission attempt.
     */
    private boolean m_closed = false;

    DRInvocationAdapter(DRConsumerDispatcher dispatcher, long connectionId) {
        m_connectionId = connectionId;
        m_clientInterface = dispatcher.getClientInterface();

        if (log.isDebugEnabled()) {
            log.debug("Binding DRInvocationAdapter for connectionId: " + m_connectionId);
        }
        // The same instance is passed for both arguments, since it implements both Connection and
        // ClientInterfaceRepairCallback.
        m_clientInterface.bindAdapter(this, DRInvocationAdapter.this);
    }

    public int registerReceiver(AbstractDRPartitionBufferReceiver receiver) {
        if (log.isDebugEnabled()) {
            log.debug(
                    "Registering receiver for PC" + receiver.m_producerClusterId + "P" + receiver.m_producerPartitionId);
        }
        m_receivers.add(receiver);
        // Slot is the index just appended, e.g. the third receiver registered gets slot 2. The
        // assert fails if the same receiver was already registered, because indexOf would return
        // the earlier slot.
        int slot = m_receivers.size() - 1;
        assert slot == m_receivers.indexOf(receiver);
        return slot;
    }

    /**
     * Unregisters a receiver.
     *
     * When the receiver is the last non-dummy receiver, the adapter is unbound from the client interface and
     * closed. Otherwise the receiver's slot is kept and filled with a dummy receiver, so that responses still
     * routed to that slot are handled by the stub.
     *
     * @param receiver the receiver to remove
     * @return {@code true} if the adapter was closed
     */
    public boolean unregisterReceiver(AbstractDRPartitionBufferReceiver receiver) {
        if (log.isDebugEnabled()) {
            log.debug("Unregistering receiver for PC" + receiver.m_producerClusterId + "P"
                    + receiver.m_producerPartitionId);
        }

        int slot = m_receivers.indexOf(receiver);
        assert slot >= 0;

        // Counts non-dummy receivers, including the one being removed, so a count of 1 means the
        // caller is the last real receiver.
        int validReceivers = 0;
        for (AbstractDRPartitionBufferReceiver curr : m_receivers) {
            assert curr != null;
            if (!(curr instanceof DRDummyPartitionBufferReceiver)) {
                validReceivers++;
            }
        }

        boolean result = false;
        if (validReceivers == 1) {
            if (log.isDebugEnabled()) {
                log.debug("Unbinding adapter for connectionId: " + connectionId());
            }
            // Clearing also drops the dummies, so every later response handle resolves to no
            // receiver and takes the unregistered-handle path in enqueue.
            m_receivers.clear();
            m_closed = true;
            m_clientInterface.unbindAdapter(DRInvocationAdapter.this);
            result = true;
        } else {
            // The dummy copies the partition id, cluster id, stats and dispatcher, so responses
            // still in flight for this slot have a handler.
            m_receivers.set(slot, new DRDummyPartitionBufferReceiver(receiver.m_producerPartitionId,
                    receiver.m_producerClusterId, receiver.m_stats, receiver.m_dispatcher));
        }
        return result;
    }

    private static long buildReceiverHandle(int receiverIndex, int consumerPartitionId) {
        // Upper 32 bits hold the receiver slot and the lower 32 hold the consumer partition, e.g.
        // slot 3 and partition 5 give (3 << 32) | 5 = 12884901893.
        long handle = (((long) receiverIndex) << 32);
        return handle | consumerPartitionId;
    }

    private static  int getConsumerPartitionIdFromHandle(long receiverHandle) {
        // Masks off the slot bits, e.g. 12884901893 gives back 5.
        return (int) (receiverHandle & 0xFFFFFFFFL);
    }

    private static int getReceiverIndexFromHandle(long receiverHandle) {
        // Arithmetic shift keeps the sign, so a handle of -1 yields slot -1, which
        // getReceiverFromHandle treats as unknown.
        return (int) (receiverHandle >> 32);
    }

    private AbstractDRPartitionBufferReceiver getReceiverFromHandle(long receiverHandle) {
        int slot = getReceiverIndexFromHandle(receiverHandle);
        // Out-of-range slots, such as -1 or any slot after the list is cleared, resolve to null
        // rather than throwing.
        if (slot >= 0 && slot < m_receivers.size()) {
            return m_receivers.get(slot);
        }

        return null;
    }

    /**
     * Builds a one-row table of five BIGINT columns holding the DR id, unique ids, row count and
     * latency of an applied binary log.
     */
    public static VoltTable createBinaryLogResultTable(long endDRId, long sourceUniqueId, long localUniqueId, long rowCount, long latencyNanos) {
        //Declare column info for return result
        final VoltTable.ColumnInfo cols[] = new VoltTable.ColumnInfo[5];
        cols[0] = new VoltTable.ColumnInfo("END_DRID", VoltType.BIGINT);
        cols[1] = new VoltTable.ColumnInfo("SOURCE_UNIQUEID", VoltType.BIGINT);
        cols[2] = new VoltTable.ColumnInfo("LOCAL_UNIQUEID", VoltType.BIGINT);
        cols[3] = new VoltTable.ColumnInfo("ROW_COUNT", VoltType.BIGINT);
        cols[4] = new VoltTable.ColumnInfo("LATENCY_NANOS", VoltType.BIGINT);

        //Fill the result
        VoltTable result = new VoltTable(cols);
        result.addRow(endDRId, sourceUniqueId, localUniqueId, rowCount, latencyNanos);
        return result;
    }

    void replicateFromLSP(AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp, int receiverIndex, Map<Integer, byte[]> partitionKeys)
            throws DRConsumerException {

        if (log.isTraceEnabled()) {
            log.trace("next invocation: " + lsp.toString());
        }

        // Names starting with @ApplyBinaryLog select the binary-log path, and a name ending in MP
        // selects multi-partition routing. Any name not starting with @ApplyBinaryLog or
        // @LoadVoltTable is rejected below.
        boolean applyBinary = lsp.getName().startsWith("@ApplyBinaryLog");
        boolean isMp = lsp.getName().endsWith("MP");
        if (!applyBinary && !lsp.getName().startsWith("@LoadVoltTable")) {
            throw new DRConsumerException("Logical replication of stored procedure invocations is unsupported through the " +
                    "DR V2 subsystem (" + lsp.getName() + ")");
        }

        StoredProcedureInvocation spi;
        int partition;
        // Each pass rebuilds the invocation from scratch and reads the consumer partition again
        // from lsp. The loop repeats until createTransaction reports SUCCESS, and only an
        // exception ends it early.
        do {
            partition = lsp.getConsumerPartitionId();

            //Once the adapter is closed, the response can no longer be routed back, so fail instead of replicating.
            if (m_closed) {
                String msg = "Failed to map partition " + partition
                        + " most likely associated host going down or this node is going down.";
                log.warn(msg);
                throw new DRConsumerException(msg);
            }
            byte[] partitionKey;
            if (!isMp) {
                // Single-partition work is routed by a key looked up from the consumer partition
                // id; an unmapped partition aborts with an exception rather than misrouting.
                partitionKey = partitionKeys.get(partition);
                if (partitionKey == null) {
                    throw new DRConsumerException("Failed to map partition " + partition + " to a key for routing");
                }
            } else {
                // Multi-partition work takes no routing key, so an empty array fills the key
                // position.
                partitionKey = new byte[0];
            }

            //Inject a transaction for the next stored procedure invocation
            spi = new StoredProcedureInvocation();
            spi.setProcName(lsp.getName());
            if (applyBinary) {
                // The tracker is serialized into an array sized exactly to its reported serialized
                // size.
                byte trackerBuf[] = new byte[lsp.getTracker().getSerializedSize()];
                lsp.getTracker().serialize(trackerBuf);
                if (isMp) {
                    // MP calls wrap the single parameter set in a one-element list and let
                    // BinaryLogHelper lay out the invocation parameters.
                    List<ApplyBinaryLogParams> params = Collections.singletonList(
                            new ApplyBinaryLogParams(partitionKey, lsp.getProducerClusterId(), lsp.getProtocolVersion(),
                                    lsp.getNextSendLogIds(), trackerBuf, lsp.getBinaryLog().array()));
                    BinaryLogHelper.aggregateParams(params, spi);
                } else {
                    spi.setParams(
                            partitionKey,
                            lsp.getProducerClusterId(),
                            lsp.getProtocolVersion(),
                            lsp.getNextSendLogIds(),
                            trackerBuf,
                            lsp.getBinaryLog().array());
                }
            }
            else {
                //MP table load has no routing key.
                if (isMp) {
                    spi.setParams(lsp.getTableName(), lsp.getVoltTable());
                } else {
                    spi.setParams(partitionKey, lsp.getTableName(), lsp.getVoltTable());
                }
            }

            //Make sure the parameters are serialized for command logging
            if (spi.getSerializedParams() == null) {
                try {
                    // The round trip yields an invocation whose parameters are already serialized,
                    // which the null check above requires before submission.
                    spi = MiscUtils.roundTripForCL(spi);
                } catch (IOException e) {
                    throw new DRConsumerException("DR failed to serialized binary log parameters for command logging",
                            e);
                }
            }
        } while (!createTransaction(spi, !isMp, receiverIndex, partition));

    }

    /**
     * Serialize insertion of transactions into the CI.
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi, boolean isSinglePartition, int receiverIndex, int consumerPartitionId) {
        // The handle returned with the response lets enqueue find this receiver slot and consumer
        // partition.
        spi.setClientHandle(buildReceiverHandle(receiverIndex, consumerPartitionId));
        spi.setRequestPriority(PriorityPolicy.getDRPriority());
        // Any result other than SUCCESS returns false, and replicateFromLSP then retries. The
        // synchronized modifier keeps submissions from several receivers from interleaving.
        return m_clientInterface.createTransaction(connectionId(), spi, false,
                                               isSinglePartition, false, consumerPartitionId, spi.getSerializedSize(), System.nanoTime())
            == CreateTransactionResult.SUCCESS;
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        enqueue(ds);
    }

    @Override
    public void enqueue(DeferredSerialization ds) {
        // Only client response work is expected here; any other type fails the cast, and the outer
        // catch logs it.
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork) ds;
        try {
            work.setRestartMispartitionedTxn(false); // disable MP restart for DR responses.
            work.getSerializedSize(); // get serialized size way early before going to other threads
            final ClientResponseImpl resp = work.getClientResponse();

            final long handle = resp.getClientHandle();
            final AbstractDRPartitionBufferReceiver targetReceiver = getReceiverFromHandle(handle);

            // Handle -1 decodes to slot -1 and lands here, where it is logged and dropped. Any
            // other unknown handle throws, but the outer catch only logs it, so nothing reaches
            // the caller.
            if (targetReceiver == null) {
                log.warn("DRInvocationAdapter received a client response for an unregistered handle:" + handle +
                        " response :" + resp.toJSONString());

                // A response without a handle is ignored
                if (handle == -1) {
                    return;
                }

                throw new IllegalStateException(
                        "DR subsystem received a client response for an unregistered handle: " + handle);
            }

            // The response is handed to the receiver's own task queue rather than processed on
            // this thread. Failures inside that task are reported to the dispatcher as
            // unrecoverable instead of being swallowed.
            targetReceiver.submitTask(targetReceiver.new ReceiverTask() {
                @Override
                void execute() {
                    try {
                        targetReceiver.processClientResponse(getConsumerPartitionIdFromHandle(handle), resp);
                    } catch (Exception e) {
                        targetReceiver.m_dispatcher.unrecoverable(e);
                    }
                }
            });

        } catch (Exception e) {
            log.error("Unable to route DR Client Response to a valid BufferReceiver", e);
        }
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        // A single-element array is delegated to enqueue(ByteBuffer), which itself throws
        // UnsupportedOperationException.
        if (b.length == 1) {
            enqueue(b[0]);
        } else {
            throw new UnsupportedOperationException("Buffer chains not supported in DR invocation adapter");
        }

    }

    @Override
    public void enqueue(ByteBuffer b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHostnameAndIPAndPort() {
        // No real remote endpoint exists, so a fixed label stands in for the host name everywhere.
        return "DRReplica";
    }

    @Override
    public String getHostnameOrIP() {
        return "DRReplica";
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    @Override
    public long connectionId() {
        return m_connectionId;
    }

    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    @Override
    public void queueTask(Runnable r) {
        // Runs the task at once on the calling thread instead of queuing it.
        r.run();
    }

    @Override
    public Future<?> unregister() {
        return null;
    }

    @Override
    public boolean hadBackPressure() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int calculatePendingWriteDelta(long now) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOutstandingMessageCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void repairCompleted(int partitionId, long initiatorHSId) {
        //Forward this to all normal receivers belonging to this connection. Allow them to decide how its applied.
        for (AbstractDRPartitionBufferReceiver receiver : m_receivers) {
            assert receiver != null;
            if (!(receiver instanceof DRDummyPartitionBufferReceiver)) {
                receiver.notifyOfPartitionLeaderPromotion(partitionId);
            }
        }
    }
}
