/*
 * Handles one Kafka produce request by turning each topic/partition batch of records into stored
 * procedure calls, then builds a single produce response once every partition has an answer. run()
 * groups the partition data by topic and index and sets a pending counter to the partition count
 * plus one. It then rejects transactional, unknown, non-sink or unauthorized topics and dispatches
 * the rest. Opaque topics pass the raw batch to a direct insert procedure; other topics decode
 * records into a parameter table and call the topic's procedure, either as one batch or once per
 * row, partly on the executor. Every path ends in respond(), which stores the partition answer in
 * a shared concurrent map and decrements the counter; the last decrement, from run() or from a
 * callback, sends the response.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.collect.ImmutableSortedMap;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.BaseRecords;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.galdevo.ClientInterface;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.auth.AuthUser;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.client.topics.GaldeVoKafkaPartitioner;
import org.galdevo.common.Permission;
import org.galdevo.e3.E3Topic;
import org.galdevo.e3.topics.encode.ContainerRecordEncoding;
import org.galdevo.e3.topics.encode.Decoder;
import org.galdevo.e3.topics.encode.TopicRecord;
import org.galdevo.e3.topics.message.ProduceResponse;
import org.galdevo.utils.CatalogUtil;

public class ProduceRequestHandler implements Runnable {
    
    private static final long LOG_SUPPRESSION_INTERVAL_SECONDS = 60;
    /**
     * System procedure that receives an opaque topic's whole encoded batch as one byte array; it
     * is called as the internal user with an explicit partition destination.
     */
    private static final String OPAQUE_PROCEDURE = "@TopicDirectInsertSP";

    /**
     * Executor used for the records path of every partition except the last of each topic, and for
     * the per-row procedure loops.
     */
    private final ExecutorService m_es;
    private final RequestContext<ProduceRequestData> m_context;
    private final ClientInterface m_clientInterface;
    private final TopicsConfiguration m_configuration;
    /**
     * Topics keyed by name; run() also requires the found topic's type name to equal the requested
     * name exactly before using it.
     */
    private final ImmutableSortedMap<String,E3Topic> m_topics;
    /**
     * Answers keyed by topic name, then by partition index. They are written from run(), from
     * executor tasks and from procedure callbacks, so both map levels are concurrent.
     */
    private final Map<String,Map<Integer,ProduceResponseData.PartitionProduceResponse>> m_partitionResponses = new ConcurrentHashMap<>();
    /**
     * Answers still outstanding: one per distinct topic/partition plus one held by run(). That
     * extra count stops an early callback from sending the response before run() has dispatched
     * every partition.
     */
    private final AtomicInteger m_pendingCount = new AtomicInteger(0);
    
    public ProduceRequestHandler(ExecutorService es,
            RequestContext<ProduceRequestData> context,
            ClientInterface clientInterface,
            TopicsConfiguration configuration,
            ImmutableSortedMap<String,E3Topic> topics) {
        m_es = es;
        m_context = context;
        m_clientInterface = clientInterface;
        m_configuration = configuration;
        m_topics = topics;
    }
    
    @Override
    public String toString() {
        return "ProduceRequestHandler:" + m_context.getRequesterInfo();
    }
    
    @Override
    public void run() {
        ProduceRequestData request = m_context.getRequest();
        // A null or blank transactional id means a plain produce; any other value makes every
        // partition be answered with UNSUPPORTED_FOR_MESSAGE_FORMAT.
        boolean isTransaction = !StringUtils.isBlank(request.transactionalId());
        // Collect all the requests
        Map<String,Map<Integer,ProduceRequestData.PartitionProduceData>> partitionRequests = new HashMap<>();
        // Entries of topicData that share a topic name merge into one inner map, so the pending
        // count is based on distinct topic/partition pairs.
        request.topicData().forEach(t -> {
            t.partitionData().forEach(p -> {
                ProduceRequestData.PartitionProduceData data = partitionRequests.computeIfAbsent(t.name(), m -> new HashMap<>())
                        .put(p.index(), p);
                // A duplicate for the same topic/partition replaces the previous one
            });
        });

        // One additional count represents the main response
        m_pendingCount.set(1 + partitionRequests.values().stream().mapToInt(v -> v.size()).sum());
        // The logged count subtracts the extra unit that run() holds for itself.
        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debugFmt("%s handling request for %d topic/partitions", this, m_pendingCount.get()-1);
        }
        // For example, two topics with 3 and 1 partitions set the counter to 5. Four respond()
        // calls and the final sendResponseIfDone() in run() take it to 0 in whatever order they
        // happen, and only the call that reaches 0 sends the response.
        for (ProduceRequestData.TopicProduceData topicRequest : request.topicData()) {
            String topicName = topicRequest.name();
            E3Topic topic = m_topics.get(topicName);
            // A topic that is missing, or whose type name differs from the requested name, is
            // rejected here. Every partition of it is answered at once so that the counter can
            // still reach zero.
            if (isTransaction || topic == null || !topic.getTypeName().equals(topicName)) {
                partitionRequests.get(topicName).forEach((k,v) -> respond(topicName, 
                        new ProduceResponseData.PartitionProduceResponse()
                            .setIndex(v.index())
                            .setErrorCode(isTransaction?
                                    Errors.UNSUPPORTED_FOR_MESSAGE_FORMAT.code()
                                  : Errors.UNKNOWN_TOPIC_OR_PARTITION.code())));
                continue;
            }
            
            // Only sink topics accept producer writes through this handler; any other topic
            // answers TOPIC_AUTHORIZATION_FAILED for each of its partitions.
            if (!topic.isSink()) {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debugFmt("%s topic %s is not a sink",
                            this, topic.getTypeName());
                }
                partitionRequests.get(topicName).forEach((k,v) -> respond(topicName, 
                        new ProduceResponseData.PartitionProduceResponse()
                            .setIndex(v.index())
                            .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())));
                continue;
            }
            // Authorization is decided once per topic before any records are decoded, and a
            // failure answers all of that topic's partitions with the returned code.
            Errors errAuth = checkProducerRoles(topic);
            if (errAuth != Errors.NONE) {
                partitionRequests.get(topicName).forEach((k,v) -> respond(topicName, 
                        new ProduceResponseData.PartitionProduceResponse()
                            .setIndex(v.index())
                            .setErrorCode(errAuth.code())));
                continue;
            }

            // Republished record batches that originated from compact retention
            // must have non-null keys
            boolean rejectNullKeys = topic.isOpaque() && isCompact(topic);

            // Handle each partition request; the last one runs on this thread
            Iterator<ProduceRequestData.PartitionProduceData> iter = 
                    partitionRequests.get(topicName).values().iterator();
            // hasNext() is evaluated within one topic, so the last partition of every topic, not
            // only of the whole request, runs its records path on the calling thread.
            while (iter.hasNext()) {
                ProduceRequestData.PartitionProduceData partitionRequest = iter.next();
                handlePartitionRequest(topicName, topic, rejectNullKeys, partitionRequest, iter.hasNext());
            }
        }

        // Process the main response
        sendResponseIfDone();
    }
    
    /**
     * Opaque topics use the topic's own role check. Other topics are authorized through their
     * procedure: it must be named and must exist, the user needs COMPOUNDPROC when it is a
     * compound procedure, and the user needs permission for the procedure itself. Each failure
     * maps to TOPIC_AUTHORIZATION_FAILED, and NONE means the user may produce.
     */
    private Errors checkProducerRoles(E3Topic topic) {
        AuthUser authUser = m_context.getAuthenticatedUser();
        if (topic.isOpaque()) {
            return topic.checkRoles(authUser);
        } else {
            String procedureName = topic.getProcedure();
            if (StringUtils.isBlank(procedureName)) {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debugFmt("%s no procedure for topic %s",
                            this, topic.getTypeName());
                }
                return Errors.TOPIC_AUTHORIZATION_FAILED;
            } else {
                Procedure procedure = m_clientInterface.getProcedureFromName(procedureName);
                if (procedure == null) {
                    if (TopicsGateway.LOG.isDebugEnabled()) {
                        TopicsGateway.LOG.debugFmt("%s procedure %s not found for topic %s",
                                this, procedureName, topic.getTypeName());
                    }
                    return Errors.TOPIC_AUTHORIZATION_FAILED;
                } else if (CatalogUtil.isCompoundProcedure(procedure)
                    && !authUser.hasPermission(Permission.COMPOUNDPROC)) {
                    TopicsGateway.LOG.debugFmt("Authorization failed for compound procedure %s, %s",
                            procedureName, authUser);
                    return Errors.TOPIC_AUTHORIZATION_FAILED;
                } else if (!authUser.hasUserDefinedProcedurePermission(procedure)) {
                    TopicsGateway.LOG.debugFmt("Authorization failed for procedure %s, %s",
                            procedureName, authUser);
                    return Errors.TOPIC_AUTHORIZATION_FAILED;
                } else {
                    // Authorized
                    return Errors.NONE;
                }
            }
        }
    }
    
    /**
     * Chooses one route per partition. Opaque compact topics with a keyless record are rejected,
     * opaque topics insert the raw batch, non-last partitions decode on the executor, and the last
     * one decodes inline.
     */
    private void handlePartitionRequest(String topicName,
            E3Topic topic, boolean rejectNullKeys,
            ProduceRequestData.PartitionProduceData partitionRequest,
            boolean hasMore) {
        if (TopicsGateway.LOG.isDebugEnabled()) {
            TopicsGateway.LOG.debugFmt("%s handling request for %s, partition %d, with properties %s",
                    this, topicName, partitionRequest.index(), topic.getProperties());
        }
        
        BaseRecords records = partitionRequest.records();
        // Only MemoryRecords expose the buffer that the decoders and the null-key scan read; other
        // record types get INVALID_REQUEST.
        if (!MemoryRecords.class.isAssignableFrom(records.getClass())) {
            TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                    "%s a record for %s partition %d has an unexpected format.",
                    this, topicName, partitionRequest.index());
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partitionRequest.index())
                        .setErrorCode(Errors.INVALID_REQUEST.code()));
        }
        
        // The cast relies on the records being MemoryRecords. A single record without a key
        // rejects the whole partition batch.
        if (rejectNullKeys && hasNullKeys(((MemoryRecords)records).buffer())) {
            TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                    "%s a record for %s partition %d has null keys and uses compact retention.",
                    this, topicName, partitionRequest.index());
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partitionRequest.index())
                        .setErrorCode(Errors.INVALID_REQUEST.code()));
        } else if (topic.isOpaque()) {
            // The opaque path only queues the call on this thread; the result arrives later in the
            // procedure callback.
            handlePartitionRequestOpaque(topicName, topic, partitionRequest);
        } else if (hasMore) {
            // Decoding and invoking for non-last partitions moves to the executor, so several
            // partitions of one topic can be decoded in parallel.
            m_es.execute(() -> handlePartitionRequestRecords(topicName, topic, partitionRequest));
        } else {
            // Last execution, do it on this thread
            handlePartitionRequestRecords(topicName, topic, partitionRequest);
        }
    }
    
    private boolean isCompact(E3Topic topic) {
        return (topic.getRetention().getPolicy() == TopicRetention.Policy.COMPACT);
    }
    
    /**
     * Rewinds to position 0 before wrapping, so earlier reads of the shared buffer do not hide
     * records. It returns true at the first keyless record and false for an empty batch.
     */
    private boolean hasNullKeys(ByteBuffer recordBuf) {
        recordBuf.position(0);
        MemoryRecords mr = MemoryRecords.readableRecords(recordBuf);
        for (Record record : mr.records()) {
            if (!record.hasKey()) {
                return true;
            }
        }
        return false;
    }
    
    private void handlePartitionRequestOpaque(String topicName, E3Topic topic,
            ProduceRequestData.PartitionProduceData partitionRequest) {
        // The partition index is the destination of the direct insert and the key of this
        // partition's answer.
        int partition = partitionRequest.index();

        // A single partition topic only accepts partition 0
        if (topic.isSinglePartition()
            && partitionRequest.index() > 0) {
            // On a single-partition topic, any index above zero is answered with
            // UNKNOWN_TOPIC_OR_PARTITION and nothing is called.
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partitionRequest.index())
                        .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code()));
            return;
        }

        // Opaque topics insert the whole record batch with @TopicDirectInsertSP
        try {
            MemoryRecords memRecords = (MemoryRecords)partitionRequest.records();
            ByteBuffer recordBuf = memRecords.buffer();
            // The whole backing array is sent, not a slice from the current position, so the
            // buffer is expected to be heap backed for array() to work.
            recordBuf.position(0);
            assert(recordBuf.hasArray());

            // The call carries the topic's priority, the topic name and the raw batch bytes, and
            // runs as the internal user.
            boolean queued = callProcedure(partition, topic.getPriority(), new ProcedureCallback() {
                @Override
                public void clientCallback(ClientResponse clientResponse) throws Exception {
                    // The client status is translated into a Kafka error code for this partition
                    // only; other partitions are unaffected.
                    if (clientResponse.getStatus() != ClientResponse.SUCCESS) {
                        TopicsGateway.LOG.errorFmt("%s failed procedure %s for %s, partition %d, user %s, status %d - %s",
                                this, OPAQUE_PROCEDURE, topicName, partition, m_context.getAuthenticatedUser(),
                                clientResponse.getStatus(), clientResponse.getStatusString()
                                );
                        respond(topicName, 
                                new ProduceResponseData.PartitionProduceResponse()
                                    .setIndex(partition)
                                    .setErrorCode(TopicUtils.translateClientError(clientResponse).code()));
                    } else {
                        // Result row: tuple count, first offset, starting offset
                        VoltTable result = clientResponse.getResults()[0];
                        // Moves to the single expected result row before the columns are read by
                        // position.
                        result.advanceRow();
                        long tupleCount = result.getLong(0);
                        long firstOffset = result.getLong(1);
                        long startOffset = result.getLong(2);
                        if (TopicsGateway.LOG.isDebugEnabled()) {
                            TopicsGateway.LOG.debugFmt("%s procedure %s for %s, partition %d inserted %d records"
                                    + " at offset %d (starting offset %d)",
                                    this, OPAQUE_PROCEDURE, topicName, partition, tupleCount,
                                    firstOffset, startOffset);
                        }
                        // Error count 0 makes addPartitionResponse answer with the first inserted
                        // offset as base offset and the starting offset as log start offset.
                        addPartitionResponse(topicName, partition, OPAQUE_PROCEDURE, firstOffset, startOffset, tupleCount, 0);
                    }
                }
            }, OPAQUE_PROCEDURE, topicName, recordBuf.array());

            // When the call was not queued, no callback follows, so the partition is answered
            // here. Error count 1 turns that answer into INVALID_REQUEST.
            if (!queued) {
                TopicsGateway.LOG.warnFmt("%s failed to create transaction of %s for %s:%d",
                        this, OPAQUE_PROCEDURE, topicName, partition);
                addPartitionResponse(topicName, partition, OPAQUE_PROCEDURE, -1, 1, 0, 1);
            }
        }
        catch (Throwable t) {
            // Any throwable raised while casting, rewinding or queuing becomes
            // UNKNOWN_SERVER_ERROR for this partition.
            TopicsGateway.LOG.error(this + " failed handling opaque request for " + topicName + ", partition " + partition + ":", t);
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partition)
                        .setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code()));
        }
    }
    
    /**
     * Looks up the topic's procedure and hands the partition on. Any throwable, including decode
     * failures, is mapped through Errors.forException into this partition's answer.
     */
    private void handlePartitionRequestRecords(String topicName,
            E3Topic topic,
            ProduceRequestData.PartitionProduceData partitionRequest) {
        String procName = topic.getProcedure();
        try {
            Procedure procedure = m_clientInterface.getProcedureFromName(procName);
            callProcedureForPartition(topicName, topic, procedure, partitionRequest);
        }
        catch (Throwable t) {
            TopicsGateway.LOG.errorFmt(t, "%s failed handling records for %s, partition %d with properties %s: ",
                    this, topicName, partitionRequest.index(), topic.getProperties());
            Errors error = Errors.forException(t);
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partitionRequest.index())
                        .setErrorCode(error.code()));
        }
    }

    private void callProcedureForPartition(String topicName,
            E3Topic topic, Procedure procedure,
            ProduceRequestData.PartitionProduceData partitionRequest)
                    throws Decoder.DecodeException {
        // Create the parameter table
        VoltTable params = createVoltTableParameters(topic, partitionRequest);
        // A null table means either every record was empty, or a bad record was found and already
        // answered. The containsKey check tells these apart, so the partition is answered only
        // once.
        if (params == null) {
            // No rows to invoke, or an invalid record was found and the partition already answered
            Map<Integer,ProduceResponseData.PartitionProduceResponse> answered = m_partitionResponses.get(topicName);
            if (answered == null || !answered.containsKey(partitionRequest.index())) {
                // An all-empty batch is answered as an error through error count 1. For example, a
                // batch of two empty records leaves the table null with no answer yet, so this
                // sends INVALID_REQUEST.
                addPartitionResponse(topicName, partitionRequest.index(), "no procedure invoked", -1, 1, 0, 1);
            }
            return;
        }

        // Call the procedure
        int partition = partitionRequest.index();
        // Compound procedures are invoked row by row with the configured timeout. The loop runs on
        // the executor rather than on the calling thread.
        if (CatalogUtil.isCompoundProcedure(procedure)) {
            // The configuration entry is cast to Integer, so it must be stored as one.
            int timeout = (Integer)m_configuration.getProperty(TopicsConfiguration.Entry.COMPOUND_PROCEDURE_TIMEOUT);
            // Call the procedure once per row on another thread
            m_es.execute(() -> {
                callProcedureIndividually(topic, procedure, timeout, params, partition);
            });
        }
        else {
            callBatchTransactionalProcedure(topicName, topic, procedure, partitionRequest, params, partition);
        }
    }
    
    /**
     * Sends the whole parameter table as one batch invocation under the authenticated user. Its
     * callback gives the partition answer unless the rows are retried one by one.
     */
    private void callBatchTransactionalProcedure(String topicName, 
            E3Topic topic, Procedure procedure,
            ProduceRequestData.PartitionProduceData partitionRequest,
            VoltTable params, int partition)
                    throws Decoder.DecodeException {
        // Build the invocation
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName(procedure.getTypeName());
        spi.setRequestPriority(topic.getPriority());
        spi.setBatchCall(params);
        // Only single-partition procedures are routed to the Kafka partition index; the others are
        // sent without a destination.
        if (procedure.getSinglepartition()) {
            spi.setPartitionDestination(partition);
        }

        // Invoke the procedure
        boolean invoked = callProcedure(spi, procedure, cr -> {
            if (cr.getStatus() != ClientResponse.SUCCESS) {
                // Application status -10: records were sent to the wrong partition
                if (cr.getAppStatus() == -10) {
                    TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                            "Topics producer %s (%s) sent records to topic %s, procedure %s to the incorrect partition %d. "
                            + "If this condition is not corrected, it will impact performance. "
                            + "It is recommended to configure the producer client property '%s' as '%s'.",
                            m_context.getRequestHeader().clientId(), m_context.getRequesterInfo(),
                            topicName, procedure.getTypeName(), partition,
                            "partitioner.class", GaldeVoKafkaPartitioner.class.getName());
                    // The rows are retried individually with no timeout, and those calls carry no
                    // partition destination. callProcedureIndividually answers the partition once
                    // every row has completed.
                    m_es.execute(() -> callProcedureIndividually(topic, procedure, params, partition));
                }
                else {
                    // Any other failure answers the partition with the translated client error,
                    // and the warning is rate limited to every 30 seconds.
                    TopicsGateway.LOG.rateLimitedWarn(30L,
                            "%s failed procedure %s for %s partition %d: %s",
                            this, procedure.getTypeName(), topicName, partition, cr.getStatusString());
                    respond(topicName, 
                            new ProduceResponseData.PartitionProduceResponse()
                                .setIndex(partition)
                                .setErrorCode(TopicUtils.translateClientError(cr).code()));

                }
            }
            else {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debugFmt("%s successfully called batch invocation of %s for %s:%d",
                            this, procedure.getTypeName(), topicName, partition);
                }

                // A successful batch reports base offset -1 and log start offset 1, with the
                // table's row count as the invocation count.
                addPartitionResponse(topicName, partition, procedure.getTypeName(), -1, 1, params.getRowCount(), 0);
            }
        });
        // If the batch was not accepted, no callback follows, so the partition is answered here
        // with UNKNOWN_SERVER_ERROR.
        if (!invoked) {
            TopicsGateway.LOG.warnFmt("%s failed to invoke procedure %s for %s, partition %d, user %s",
                    this, procedure.getTypeName(), topicName, partition, m_context.getAuthenticatedUser());
            respond(topicName,
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partition)
                        .setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code()));
        }
    }
    
    // Invoke the procedure once per row of the table parameter
    private void callProcedureIndividually(E3Topic topic, Procedure procedure, 
            VoltTable tableParams, int partition) {
        // A timeout of -1 tells the loop not to set a request timeout on each invocation.
        callProcedureIndividually(topic, procedure, -1, tableParams, partition);
    }
    /**
     * Sends one call per row and counts outstanding rows and errors in atomics shared by the
     * callbacks. The callback that brings the outstanding count to zero answers the partition. Any
     * failed row makes the whole partition INVALID_REQUEST.
     */
    private void callProcedureIndividually(E3Topic topic, Procedure procedure, int timeout, 
            VoltTable tableParams, int partition) {
        AtomicInteger outstandingCount = new AtomicInteger(tableParams.getRowCount());
        AtomicInteger errorCount = new AtomicInteger(0);
        String topicName = topic.getTypeName();
        while (tableParams.advanceRow()) {
            StoredProcedureInvocation spi = new StoredProcedureInvocation();
            spi.setProcName(procedure.getTypeName());
            spi.setRequestPriority(topic.getPriority());
            spi.setParams(tableParams.getRowObjects());
            if (timeout != -1) {
                // The value is scaled by 1000 before it is set, so a configured 30 becomes 30000.
                spi.setRequestTimeout(timeout * 1000);
            }

            boolean invoked = callProcedure(spi, procedure, clientResponse -> {
                if (clientResponse.getStatus() != ClientResponse.SUCCESS) {
                    TopicsGateway.LOG.warnFmt("%s failed procedure %s for %s, partition %d, user %s, status %d - %s",
                            this, procedure.getTypeName(), topicName, partition, m_context.getAuthenticatedUser(),
                            clientResponse.getStatus(), clientResponse.getStatusString()
                            );
                    errorCount.incrementAndGet();
                }

                // Only the call that reaches zero answers, so the partition gets one answer
                // whatever order the callbacks arrive in.
                if (outstandingCount.decrementAndGet() == 0) {
                    addPartitionResponse(topicName, partition, procedure.getTypeName(), -1, 1, tableParams.getRowCount(), errorCount.get());
                };
            });

            if (!invoked) {
                TopicsGateway.LOG.warnFmt("%s failed to invoke procedure %s for %s, partition %d, user %s",
                        this, procedure.getTypeName(), topicName, partition, m_context.getAuthenticatedUser());
                // Count this failure as an error
                errorCount.incrementAndGet();
                // Reduce the outstanding count for the rows that were not sent
                if (outstandingCount.addAndGet(tableParams.getActiveRowIndex() - tableParams.getRowCount()) == 0) {
                    addPartitionResponse(topicName, partition, procedure.getTypeName(), -1, 1, tableParams.getRowCount(), errorCount.get());
                };
                break;
            }
        }
    }

    /**
     * Decodes the batch with the topic's encoding into a table shaped for the procedure's
     * parameters. It returns null both for a batch with no usable records and after answering the
     * partition with INVALID_REQUEST for a bad record.
     */
    private VoltTable createVoltTableParameters(E3Topic topic,
            ProduceRequestData.PartitionProduceData partitionRequest)
                    throws Decoder.DecodeException {
        int partition = partitionRequest.index();
        
        // Get the partition index if the topic uses keys
        // The key value is inserted in the parameters at the procedure
        // partitioning column, or first if the procedure has none
        int procedurePartitionIndex;
        int partitionIndex;
        if (topic.useKey()) {
            procedurePartitionIndex = topic.getProcedurePartitionIndex();
            // For example, a procedure partition index of 2 puts the key at position 2, while -1
            // (no partitioning column) puts it first, at 0.
            partitionIndex = procedurePartitionIndex >= 0 ? procedurePartitionIndex : 0;
        }
        else {
            procedurePartitionIndex = -1 ;
            partitionIndex = -1;
        }

        MemoryRecords memRecords = (MemoryRecords)partitionRequest.records();
        // Iterate over the parsed records one by one
        ByteBuffer recordBuf = memRecords.buffer();
        // Rewinds the shared buffer so decoding starts at the first record of the batch.
        recordBuf.position(0);
        ContainerRecordEncoding.DecodedIterator records = topic.getEncoding().decode(recordBuf);
        VoltTable paramsTable = null;
        while (records.hasNext()) {
            TopicRecord record = records.next();
            Object[] params = record.getValue();
            // Empty records are skipped before the table is created, so a batch made only of empty
            // records leaves the table null.
            if (params == null || params.length == 0) {
                // Encoded empty records return null,
                // also values with an empty array value
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debugFmt("%s skips an empty parsed record for %s, partition %d",
                            this, topic.getTypeName(), partition);
                }
                continue;
            }
            if (paramsTable == null) {
                paramsTable = topic.createTableForProcedureParams();
            }

            // See comments above about the key index. This value will be -1 if there is no key.
            if (partitionIndex >= 0) {
                Object[] keys = record.getKey();
                // An index equal to the value count still works, because insertion at the end
                // appends the key. With 3 value fields, index 3 makes the key the fourth
                // parameter, while index 4 is rejected.
                if (procedurePartitionIndex > params.length) {
                    TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                            "%s failed handling records for %s partition %d, procedure"
                                    + " partition index %d is out of bounds.",
                            this, topic.getTypeName(), partition, procedurePartitionIndex);
                    respond(topic.getTypeName(), 
                            new ProduceResponseData.PartitionProduceResponse()
                                .setIndex(partition)
                                .setErrorCode(Errors.INVALID_REQUEST.code()));
                    // Rows added so far are discarded, and the caller sees that this partition
                    // already has an answer, so it does not answer again.
                    return null;
                }

                Object keyValue = null;
                // The key must hold exactly one value. When the procedure has no partitioning
                // column, a missing or multi-valued key is tolerated and null is inserted at
                // position 0.
                if (keys != null && keys.length == 1) {
                    keyValue = keys[0];
                }
                else if (procedurePartitionIndex >= 0) {
                    TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                            "%s parsed record for %s partition %d has an invalid key."
                            + " Key must have one value and not be null",
                            this, topic.getTypeName(), partition);
                    respond(topic.getTypeName(), 
                            new ProduceResponseData.PartitionProduceResponse()
                                .setIndex(partition)
                                .setErrorCode(Errors.INVALID_REQUEST.code()));
                    return null;
                }
                // ArrayUtils.insert returns a new array with the key placed before the value field
                // at that index.
                params = ArrayUtils.insert(partitionIndex, params, new Object[] {keyValue});
            }

            // Make sure they still match
            if (params.length != paramsTable.getColumnCount()) {
                TopicsGateway.LOG.rateLimitedWarn(LOG_SUPPRESSION_INTERVAL_SECONDS,
                        "%s parsed record does not match procedure (%s) parameter count: %d vs %d",
                        this, topic.getProcedure(),
                        paramsTable.getColumnCount(), params.length);
                respond(topic.getTypeName(), 
                        new ProduceResponseData.PartitionProduceResponse()
                            .setIndex(partition)
                            .setErrorCode(Errors.INVALID_REQUEST.code()));
                return null;
            }
            paramsTable.addRow(params);
        }
        
        return paramsTable;
    }
    
    // Respond for the partition, with an error if any invocation failed
    private void addPartitionResponse(String topicName, 
            int partition,
            String procedureName,
            long firstOffset,
            long startOffset,
            long invocationCount,
            long errorCount) {
        // Error count 0 gives a success answer with the supplied offsets and the current
        // wall-clock time as append time. Any nonzero count gives INVALID_REQUEST, whatever the
        // invocation count.
        if (errorCount == 0) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debugFmt("%s handled %d producer records for %s"
                        + " partition %s with procedure %s",
                        this, invocationCount, topicName,
                        partition, procedureName);
            }

            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partition)
                        .setBaseOffset(firstOffset)
                        .setLogStartOffset(startOffset)
                        .setLogAppendTimeMs(System.currentTimeMillis()));
        }
        else {
            // Arbitrary error
            respond(topicName, 
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partition)
                        .setErrorCode(Errors.INVALID_REQUEST.code()));
        }
    }
    
    // Add the response partition for the topic
    private void respond(String topicName,
            ProduceResponseData.PartitionProduceResponse partitionResponse) {
        // Both map levels are concurrent, so callbacks on different threads can add answers for
        // the same topic at the same time.
        Map<Integer,ProduceResponseData.PartitionProduceResponse> responses = m_partitionResponses.computeIfAbsent(topicName, t -> new ConcurrentHashMap<>());
        ProduceResponseData.PartitionProduceResponse prev =
                responses.put(partitionResponse.index(), partitionResponse);
        // Each partition is expected to be answered once, because every answer also decrements the
        // pending counter toward sending the response.
        assert prev == null : this + " already has a response for topic " + topicName 
                + ", partition " + partitionResponse.index();

        sendResponseIfDone();
    }

    // The main response can be done once all the partitions have responded
    private void sendResponseIfDone() {
        // Only the call that brings the counter to zero or below goes on to build the response;
        // every earlier call returns here.
        if (m_pendingCount.decrementAndGet() > 0) {
            // Not all responses are complete
            return;
        }
        
        try {
            ProduceResponse response = new ProduceResponse();
            ProduceResponseData.TopicProduceResponseCollection topicResponses = response.responses();
            // Builds one topic entry per answered topic. Partition order within a topic follows
            // the concurrent map's iteration order.
            m_partitionResponses.forEach((k,v) -> {
                ProduceResponseData.TopicProduceResponse 
                    topicResponse = new ProduceResponseData.TopicProduceResponse()
                        .setName(k)
                        .setPartitionResponses(v.values().stream().collect(Collectors.toList()));
                topicResponses.add(topicResponse);
            });
            m_context.respond(response);
        }
        catch (Throwable t) {
            TopicsGateway.LOG.errorFmt(t, "%s failed to respond: ", this);
            // If building or sending fails, the request context is aborted instead of answered.
            m_context.abort();
        }
    }
    
    /**
     * Used by the opaque path. It runs as the internal user, always sets the partition destination
     * and looks the procedure up by name.
     */
    private boolean callProcedure(
            int partition, int priority,
            ProcedureCallback callback,
            String procedureName,
            Object...params) {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName(procedureName);
        spi.setRequestPriority(priority);
        spi.setParams(params);
        spi.setPartitionDestination(partition);

        return callProcedure(m_clientInterface.getInternalUser(), spi,
                m_clientInterface.getProcedureFromName(procedureName), callback);
    }
    
    private boolean callProcedure(
            StoredProcedureInvocation spi,
            Procedure procedure,
            ProcedureCallback callback) {
        // Used by the records path, so the call runs with the requesting user's identity and
        // permissions.
        return callProcedure(m_context.getAuthenticatedUser(), spi, procedure, callback);
    }
    
    /**
     * All paths reach the internal connection handler here. Callers treat false as meaning no
     * callback will follow, and they answer the partition themselves.
     */
    private boolean callProcedure(AuthUser user,
            StoredProcedureInvocation spi,
            Procedure procedure,
            ProcedureCallback callback) {
        // Use the internal connection interface
        return (m_clientInterface.getInternalConnectionHandler()
                .callProcedure(null, user, false, spi, procedure, callback, false, null));
    }
}
