/* Stands in for the client library: the Kafka producer partitioner that maps a record key to
 * the partition the database hashes it to. */
package org.galdevo.client.topics;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.Utils;

public class GaldeVoKafkaPartitioner implements Partitioner {

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        int count = cluster.partitionsForTopic(topic).size();
        if (keyBytes == null || count == 0) {
            return 0;
        }
        return Utils.toPositive(Utils.murmur2(keyBytes)) % count;
    }

    @Override
    public void close() {
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }
}
