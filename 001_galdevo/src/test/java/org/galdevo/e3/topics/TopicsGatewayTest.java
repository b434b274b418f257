/*
 * Drives the topics gateway of a TopicsHost through real Kafka clients. Where a client cannot send
 * the request needed, it uses raw requests through TopicsHost.send. Each test builds its own host
 * in the temp dir. client() records every producer, consumer and admin, so stop closes them all
 * before the host; it closes the host only if the test built one. waitFor checks a condition every
 * 10 ms for up to 20 s, and poll builds on it to collect records as "offset:value" strings. The
 * tests cover discovery and configs, produce and consume order with offsets, refused topics and
 * offsets, consumer groups, topic statistics and control, SASL PLAIN and the response byte quota.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetOutOfRangeException;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.galdevo.ClientInterface;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.client.SyncCallback;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.testutil.TestHost;
import org.galdevo.export.ExportRowEncoder;
import org.galdevo.export.StreamControlOperation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TopicsGatewayTest {
    @TempDir
    Path m_dir;
    TopicsHost m_host;
    /**
     * Filled by client() in order of creation and closed in that same order by stop.
     */
    final List<AutoCloseable> m_clients = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        // Clients are closed first, then the host.
        for (AutoCloseable c : m_clients) {
            c.close();
        }
        if (m_host != null) {
            m_host.close();
        }
    }

    <T extends AutoCloseable> T client(T c) {
        m_clients.add(c);
        return c;
    }

    KafkaProducer<String, String> producer() {
        Properties props = m_host.clientProps();
        // Idempotence is off, and max.block.ms bounds a blocked send or metadata wait at 10
        // seconds.
        props.put("enable.idempotence", "false");
        props.put("max.block.ms", "10000");
        return client(new KafkaProducer<>(props, new StringSerializer(), new StringSerializer()));
    }

    KafkaConsumer<String, String> consumer(String group, String reset) {
        Properties props = m_host.clientProps();
        // With a null group no group.id is set, for consumers that assign partitions by hand, as
        // in the out-of-range test.
        if (group != null) {
            props.put("group.id", group);
        }
        props.put("auto.offset.reset", reset);
        // Auto commit is off, so offsets move only on an explicit commitSync, which the group test
        // relies on.
        props.put("enable.auto.commit", "false");
        return client(new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer()));
    }

    Admin admin() {
        return client(Admin.create(m_host.clientProps()));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked at least once, and once the 20 s deadline has passed the
            // assertion fails instead of looping forever.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    static List<String> poll(KafkaConsumer<String, String> consumer, int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        waitFor(() -> {
            // Each call polls for up to 100 ms, and records pile up in got across calls.
            for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(100))) {
                got.add(r.offset() + ":" + r.value());
            }
            // At least count, not exactly: extra records stay in the list, so an equality check on
            // the result will catch them.
            return got.size() >= count;
        });
        return got;
    }

    void produce(String topic, int partition, String... values) throws Exception {
        KafkaProducer<String, String> producer = producer();
        for (String v : values) {
            // get() waits for each acknowledgement, so the values are written in the order given,
            // all to one partition with a null key; each call opens a new producer.
            producer.send(new ProducerRecord<>(topic, partition, null, v)).get();
        }
    }

    @Test
    void discoveryListsTopicsLeaderCoordinatorAndConfigs() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        Admin admin = admin();
        // A streamed topic lists only the partitions its statistics know, which fill in shortly
        // after the start.
        waitFor(() -> {
            try {
                // The host has partitions 0 and 1, so the wait ends once both show up.
                return admin.describeTopics(List.of("T")).allTopicNames().get().get("T").partitions().size() == 2;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
        TopicDescription t = admin.describeTopics(List.of("T")).allTopicNames().get().get("T");
        // Both partitions are led by HOST_ID (1), not by the gateway's sequence number 0.
        assertEquals(Arrays.asList(TopicsHost.HOST_ID, TopicsHost.HOST_ID),
                t.partitions().stream().map(p -> p.leader().id()).collect(Collectors.toList()));
        assertEquals(Set.of("T", "O"), admin.listTopics().names().get());
        assertEquals(TopicsHost.HOST_ID, admin.describeCluster().controller().get().id());

        ConfigResource topic = new ConfigResource(ConfigResource.Type.TOPIC, "T");
        ConfigResource broker = new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(TopicsHost.HOST_ID));
        Map<ConfigResource, org.apache.kafka.clients.admin.Config> configs =
                admin.describeConfigs(List.of(topic, broker)).all().get();
        assertEquals("delete", configs.get(topic).get("cleanup.policy").value());
        assertEquals(String.valueOf(TopicsHost.HOST_ID), configs.get(broker).get("broker.id").value());
        // The broker's listeners value must name the gateway port that the host chose.
        assertTrue(configs.get(broker).get("listeners").value().contains(":" + m_host.m_port));
    }

    @Test
    void producedRowsAndOpaqueRecordsAreConsumedInOrderWithTheirOffsets() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        // Each value is a CSV row for S(ID, NAME), written to partition 0 of T.
        produce("T", 0, "1,abc", "2,def");
        produce("O", 1, "raw");

        KafkaConsumer<String, String> consumer = consumer("g", "earliest");
        consumer.subscribe(List.of("T"));
        // Offsets in a partition start at 1: the first row is at offset 1 and the second at 2.
        assertEquals(List.of("1:1,abc", "2:2,def"), poll(consumer, 2));
        KafkaConsumer<String, String> opaque = consumer("h", "earliest");
        opaque.subscribe(List.of("O"));
        // The opaque record comes back as it was sent, at offset 1 of O:1.
        assertEquals(List.of("1:raw"), poll(opaque, 1));

        TopicPartition tp = new TopicPartition("T", 0);
        assertEquals(1L, (long) consumer.beginningOffsets(List.of(tp)).get(tp));
        // The end offset 3 is one past the last written offset 2, and the beginning offset is 1.
        assertEquals(3L, (long) consumer.endOffsets(List.of(tp)).get(tp));
    }

    @Test
    void aRecordForAnUnknownTopicIsRefused() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        ProduceRequestData data = new ProduceRequestData().setAcks((short) 1).setTimeoutMs(1000);
        data.topicData().add(new ProduceRequestData.TopicProduceData().setName("NOPE")
                .setPartitionData(List.of(new ProduceRequestData.PartitionProduceData().setIndex(0)
                        .setRecords(MemoryRecords.withRecords(CompressionType.NONE, new SimpleRecord("x".getBytes()))))));
        // The request is sent raw at produce version 7, so the reply is the gateway's own error
        // for partition 0 of NOPE.
        ProduceResponse response = (ProduceResponse) m_host.send(ProduceRequest.forCurrentMagic(data), (short) 7);
        assertEquals(Errors.UNKNOWN_TOPIC_OR_PARTITION.code(),
                response.data().responses().find("NOPE").partitionResponses().get(0).errorCode());
    }

    @Test
    void aFetchOutOfTheRetainedRangeIsRefused() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        produce("T", 0, "1,abc");
        // With no group and reset "none", an out-of-range position throws instead of being moved.
        KafkaConsumer<String, String> consumer = consumer(null, "none");
        TopicPartition tp = new TopicPartition("T", 0);
        consumer.assign(List.of(tp));
        // Offset 50 is far past the end offset 2 that one record leaves.
        consumer.seek(tp, 50);
        assertThrows(OffsetOutOfRangeException.class, () -> poll(consumer, 1));
    }

    @Test
    void groupsRebalanceKeepCommittedOffsetsAndAreListedDescribedAndDeleted() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        produce("T", 0, "1,a", "2,b");
        KafkaConsumer<String, String> first = consumer("g", "earliest");
        first.subscribe(List.of("T"));
        assertEquals(List.of("1:1,a", "2:2,b"), poll(first, 2));
        // Commits the position after offset 2, so a later member of g starts from offset 3.
        first.commitSync();

        KafkaConsumer<String, String> second = consumer("g", "earliest");
        second.subscribe(List.of("T"));
        // Both consumers poll inside the loop so the rebalance can finish; then each holds one of
        // T's two partitions.
        waitFor(() -> {
            first.poll(Duration.ofMillis(50));
            second.poll(Duration.ofMillis(50));
            return first.assignment().size() == 1 && second.assignment().size() == 1;
        });
        Admin admin = admin();
        assertEquals(2, admin.describeConsumerGroups(List.of("g")).all().get().get("g").members().size());
        first.close();
        second.close();

        // The third consumer of g reads only 3:3,c even with reset "earliest", because it resumes
        // from the committed offset.
        produce("T", 0, "3,c");
        KafkaConsumer<String, String> third = consumer("g", "earliest");
        third.subscribe(List.of("T"));
        assertEquals(List.of("3:3,c"), poll(third, 1));
        third.close();

        // The host is fresh, so g is the only group listed.
        assertEquals(List.of("g"), admin.listConsumerGroups().all().get().stream()
                .map(ConsumerGroupListing::groupId).collect(Collectors.toList()));
        admin.deleteConsumerGroups(List.of("g")).all().get();
        assertTrue(admin.listConsumerGroups().all().get().isEmpty());
    }

    @Test
    void consumersOfGroupsWithoutAnInitialRebalanceDelayGetTheirRecords() throws Exception {
        m_host = new TopicsHost(m_dir.toFile(), TopicsHost.catalog(), TopicsHost.deployment(
                "group.initial.rebalance.delay.ms", "0"));
        produce("T", 0, "1,a");
        // Ten new groups, each joining with no rebalance delay, must each read the single row from
        // offset 1.
        for (int i = 0; i < 10; i++) {
            KafkaConsumer<String, String> consumer = consumer("g" + i, "earliest");
            consumer.subscribe(List.of("T"));
            assertEquals(List.of("1:1,a"), poll(consumer, 1));
        }
    }

    @Test
    void describeGroupsAnswersDuringARebalance() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        JoinGroupRequestData.JoinGroupRequestProtocolCollection protocols =
                new JoinGroupRequestData.JoinGroupRequestProtocolCollection();
        // One "range" protocol with empty metadata is enough for the join.
        protocols.add(new JoinGroupRequestData.JoinGroupRequestProtocol().setName("range").setMetadata(new byte[0]));
        // An empty member id is a first join.
        JoinGroupRequestData join = new JoinGroupRequestData().setGroupId("r").setMemberId("")
                .setProtocolType("consumer").setSessionTimeoutMs(10000).setRebalanceTimeoutMs(10000)
                .setProtocols(protocols);
        // A member that joined but has not synced has no assignment yet.
        JoinGroupResponse joined;
        // Each try opens a new connection, and tries repeat only while the coordinator reports
        // that it is still loading.
        do { // the group partition loads its groups after the start, as clients retry
            joined = (JoinGroupResponse) m_host.send(new JoinGroupRequest.Builder(join), (short) 3);
        } while (joined.error() == Errors.COORDINATOR_LOAD_IN_PROGRESS);
        assertEquals(Errors.NONE, joined.error());
        // The joined but unsynced member still counts in describe.
        assertEquals(1, admin().describeConsumerGroups(List.of("r")).all().get().get("r").members().size());
    }

    static List<String> topicStats() {
        try {
            SyncCallback cb = new SyncCallback();
            ClientInterface ci = GaldeVo.instance().getClientInterface();
            // @Statistics TOPIC is called through the internal connection as the internal user,
            // and waitForResponse blocks until it answers.
            ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), false, -1, cb, "@Statistics", "TOPIC", 0L);
            cb.waitForResponse();
            VoltTable stats = cb.getResponse().getResults()[0];
            List<String> rows = new ArrayList<>();
            while (stats.advanceRow()) {
                rows.add(stats.getLong("HOST_ID") + " " + stats.getString("TOPIC") + ":" + stats.getLong("PARTITION_ID")
                        + " " + stats.getString("STATE") + " " + stats.getString("MASTER"));
            }
            // Natural order sorting, so the assertion does not depend on the order of the
            // statistics rows.
            rows.sort(null);
            return rows;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void topicStatisticsAndControl() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        List<String> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            rows.addAll(topicStats());
            // Four rows are two topics times two partitions, all on HOST_ID.
            return rows.size() == 4;
        });
        assertEquals(List.of("1 O:0 STABLE true", "1 O:1 STABLE true", "1 T:0 STABLE true", "1 T:1 STABLE true"), rows);

        VoltTable results = new VoltTable(new VoltTable.ColumnInfo("TOPIC", VoltType.STRING),
                new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("STATUS", VoltType.STRING), new VoltTable.ColumnInfo("REASON", VoltType.STRING));
        // rows 2 and 3 of S:0 are missing
        for (long seq : new long[] {1, 4}) {
            long now = System.currentTimeMillis();
            // Buffers for sequences 1 and 4 of S partition 0, each holding one row (seq, "x") with
            // both the start and end sequence set to seq.
            m_host.m_manager.pushBuffer(0, "S", seq, seq, 1, ExportRowEncoder.uniqueId(now, 0), 0, ExportRowEncoder.encode(
                    seq, seq, now, 0, List.of(VoltType.BIGINT, VoltType.STRING), List.<Object[]>of(new Object[] {seq, "x"})));
        }
        m_host.m_manager.processTopicControl("S", StreamControlOperation.RELEASE, results);
        // An unknown stream must give one FAILED row with partition -1, after S's rows.
        m_host.m_manager.processTopicControl("NOPE", StreamControlOperation.RELEASE, results);
        List<String> statuses = new ArrayList<>();
        while (results.advanceRow()) {
            statuses.add(results.getString(0) + ":" + results.getLong(1) + " " + results.getString(2));
        }
        assertEquals(List.of("S:0 SUCCESS", "NOPE:-1 FAILED"), statuses);
    }

    @Test
    void saslPlainServesTheRightPasswordOnly() throws Exception {
        DeploymentType deployment = TopicsHost.deployment();
        // Security comes from a TestHost deployment with hashing, and the users list holds alice
        // with password secret.
        deployment.setSecurity(TestHost.deployment(true, "hash", List.of()).getSecurity());
        deployment.setUsers(TestHost.deployment(true, "hash", List.of(TestHost.user("alice", "secret", "user", null)))
                .getUsers());
        m_host = new TopicsHost(m_dir.toFile(), TopicsHost.catalog(), deployment);

        assertEquals(Set.of("T", "O"), sasl("secret").listTopics().names().get());
        ExecutionException refused = assertThrows(ExecutionException.class, () -> sasl("wrong").listTopics().names().get());
        // A wrong password fails the future, with SaslAuthenticationException as its cause.
        assertTrue(refused.getCause() instanceof SaslAuthenticationException, refused.toString());
        // A raw FindCoordinator with no SASL handshake first must be answered with
        // ILLEGAL_SASL_STATE.
        FindCoordinatorResponse unauthenticated = (FindCoordinatorResponse) m_host.send(
                new FindCoordinatorRequest.Builder(new FindCoordinatorRequestData().setKey("g")), (short) 2);
        assertEquals(Errors.ILLEGAL_SASL_STATE, unauthenticated.error());
    }

    Admin sasl(String password) {
        Properties props = m_host.clientProps();
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "PLAIN");
        props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required "
                + "username=\"alice\" password=\"" + password + "\";");
        // Ten-second timeouts keep the refused case from waiting for the client defaults.
        props.put("default.api.timeout.ms", "10000");
        props.put("request.timeout.ms", "10000");
        return client(Admin.create(props));
    }

    @Test
    void aResponseOverTheBytesQuotaIsThrottledAndDelaysTheNextRequest() throws Exception {
        m_host = new TopicsHost(m_dir.toFile(), TopicsHost.catalog(), TopicsHost.deployment(
                "quota.response.bytes.per.second", "100", "quota.throttle.max_ms", "300"));
        FindCoordinatorRequest.Builder find = new FindCoordinatorRequest.Builder(new FindCoordinatorRequestData().setKey("g"));
        long start = System.nanoTime();
        // All three requests go in turn over one connection, so a delay on one holds back the
        // next.
        List<AbstractResponse> responses = m_host.send((short) 2, find, find, find);
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // The throttle time reported in the second response must be above zero.
        int throttle = responses.get(1).throttleTimeMs();
        assertTrue(throttle > 0, responses.toString());
        // The whole exchange must take at least that throttle time, which shows the gateway did
        // delay the requests that followed.
        assertTrue(elapsedMs >= throttle, elapsedMs + " < " + throttle);
    }
}
