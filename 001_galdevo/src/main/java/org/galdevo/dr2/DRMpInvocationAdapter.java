/*
 * Gives the DR multi-partition coordinator a loopback client connection. createTransaction and
 * executeTask submit invocations to the client interface under this adapter's connection id, each
 * tagged with a client handle. Responses come back through enqueue as ClientResponseWork and are
 * passed to the coordinator, keyed by the low byte of that handle. Write-side flow control does
 * nothing, and the adapter has no read side.
 */
package org.galdevo.dr2;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.network.util.DeferredSerialization;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.MpInitiator;

/**
 * The DR MP coordinator's connection to the client interface: it runs the combined
 * multi-partition invocations (and tasks) and hands their responses back to the coordinator. The
 * client handle of an invocation is the producer cluster id it applies.
 */
public class DRMpInvocationAdapter implements Connection, WriteStream {
    private static final VoltLogger log = new VoltLogger("DRAGENT");
    /** Connection ids of the MP coordinators, one per host, after the consumer's other adapters. */
    static final long DR_MP_COORDINATOR_BASE_CID = ClientInterface.DR_REPLICATION_SNAPSHOT_BASE_CID + (1L << 20);

    private final ClientInterface m_clientInterface;
    private final DRConsumerMpCoordinatorImpl m_coordinator;
    private final long m_connectionId;

    public DRMpInvocationAdapter(ClientInterface clientInterface, DRConsumerMpCoordinatorImpl coordinator, int hostId) {
        m_clientInterface = clientInterface;
        m_coordinator = coordinator;
        m_connectionId = DR_MP_COORDINATOR_BASE_CID + hostId;
        // Binding happens in the constructor, so the adapter is registered before any transaction
        // is created; shutdownAdapter undoes it.
        m_clientInterface.bindAdapter(this, null);
    }

    /** Runs the invocation on the multi-partition initiator. */
    public void createTransaction(StoredProcedureInvocation spi, byte producerClusterId) throws DRConsumerException {
        // The byte id widens to a long handle, and enqueue narrows it back with a byte cast, so
        // the coordinator gets the same cluster id.
        spi.setClientHandle(producerClusterId);
        CreateTransactionResult result = m_clientInterface.createTransaction(m_connectionId, spi, false, false, false,
                MpInitiator.MP_INIT_PID, spi.getSerializedSize(), System.nanoTime());
        // A rejected submission surfaces at once as a DRConsumerException, with no response ever
        // reaching enqueue.
        if (result != CreateTransactionResult.SUCCESS) {
            throw new DRConsumerException("DR failed to start a multi-partition transaction: " + result);
        }
    }

    /** Runs an @ExecuteTask with the given task bytes; its response comes back with the handle. */
    public void executeTask(long handle, byte[] task) throws DRConsumerException {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ExecuteTask");
        spi.setParams(new Object[] { task });
        // Enqueue hands the coordinator only the low byte of this handle; for example, handle
        // 0x105 arrives as 5.
        spi.setClientHandle(handle);
        CreateTransactionResult result = m_clientInterface.createTransaction(m_connectionId, spi, false, false, false,
                MpInitiator.MP_INIT_PID, spi.getSerializedSize(), System.nanoTime());
        if (result != CreateTransactionResult.SUCCESS) {
            throw new DRConsumerException("DR failed to run a multi-partition task: " + result);
        }
    }

    public void shutdownAdapter() {
        m_clientInterface.unbindAdapter(this);
    }

    @Override
    public void enqueue(DeferredSerialization ds) {
        // Responses are expected as ClientResponseWork; any other DeferredSerialization makes this
        // cast throw ClassCastException.
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork) ds;
        work.setRestartMispartitionedTxn(false);
        ClientResponseImpl response = work.getClientResponse();
        long handle = response.getClientHandle();
        // A response carrying handle Long.MAX_VALUE is dropped here and never reaches the
        // coordinator.
        if (handle == Long.MAX_VALUE) {
            return;
        }
        m_coordinator.processClientResponse((byte) handle, response);
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        // The fast path takes the same route, so both entry points deliver to the coordinator on
        // the calling thread.
        enqueue(ds);
    }

    @Override
    public void enqueue(ByteBuffer b) {
        // Raw buffers are only logged and dropped; responses are handled only as deferred
        // serializations.
        log.error("DR MP adapter received a raw buffer");
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        log.error("DR MP adapter received raw buffers");
    }

    @Override
    public boolean hadBackPressure() {
        // Each delivery is handed off as it arrives, so this stream never reports queued bytes,
        // messages or back pressure.
        return false;
    }

    @Override
    public int calculatePendingWriteDelta(long now) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int getOutstandingMessageCount() {
        return 0;
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public NIOReadStream readStream() {
        // The adapter receives responses only on its write side, so it has no read stream to
        // return.
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
    }

    @Override
    public void enableReadSelection() {
    }

    @Override
    public void disableWriteSelection() {
    }

    @Override
    public void enableWriteSelection() {
    }

    @Override
    public String getHostnameAndIPAndPort() {
        return "DR MP coordinator";
    }

    @Override
    public String getHostnameOrIP() {
        return "DR MP coordinator";
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        // No socket backs this connection, so the port is -1 and the address is null.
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
        return m_connectionId;
    }

    @Override
    public void queueTask(Runnable r) {
        // The task runs immediately on the caller's thread instead of being queued.
        r.run();
    }

    @Override
    public Future<?> unregister() {
        // Nothing is left pending at unregistration, so the returned future is already complete.
        return CompletableFuture.completedFuture(null);
    }
}
