package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TopicsGatewayTest {
    @TempDir
    Path m_dir;
    TopicsHost m_host;

    @AfterEach
    void stop() throws Exception {
        if (m_host != null) {
            m_host.close();
        }
    }

    KafkaProducer<String, String> producer() {
        Properties props = m_host.clientProps();
        props.put("enable.idempotence", "false");
        props.put("max.block.ms", "10000");
        return new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    KafkaConsumer<String, String> consumer(String group) {
        Properties props = m_host.clientProps();
        props.put("group.id", group);
        props.put("auto.offset.reset", "earliest");
        props.put("enable.auto.commit", "false");
        return new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    }

    @Test
    void metadataListsTheTopicsWithThisBrokerAsLeader() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        try (Admin admin = Admin.create(m_host.clientProps())) {
            TopicDescription t = admin.describeTopics(List.of("T")).allTopicNames().get().get("T");
            assertEquals(2, t.partitions().size());
            assertEquals(0, t.partitions().get(0).leader().id());
        }
    }

    @Test
    void producedRecordsAreConsumedInOrder() throws Exception {
        m_host = new TopicsHost(m_dir.toFile());
        try (KafkaProducer<String, String> producer = producer()) {
            RecordMetadata md = producer.send(new ProducerRecord<>("T", 0, null, "1,abc")).get();
            producer.send(new ProducerRecord<>("T", 0, null, "2,def")).get();
        }
        try (KafkaConsumer<String, String> consumer = consumer("g")) {
            consumer.subscribe(List.of("T"));
            List<ConsumerRecord<String, String>> got = new ArrayList<>();
            long end = System.currentTimeMillis() + 15000;
            while (got.size() < 2 && System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofMillis(200)).forEach(got::add);
            }
            assertEquals(2, got.size());
            assertEquals(1, got.get(0).offset());
        }
    }
}
