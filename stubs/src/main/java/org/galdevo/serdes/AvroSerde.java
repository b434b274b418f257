/* Stands in for the server core: Avro encoding through a schema registry. The host here has no
 * registry, so every call reports that Avro is not available. */
package org.galdevo.serdes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.galdevo.messaging.FastSerializer;

public class AvroSerde {

    public static class Configuration {
        public final String m_timestamp;
        public final String m_geographyPoint;
        public final String m_geography;

        public Configuration(String timestamp, String geographyPoint, String geography) {
            m_timestamp = timestamp;
            m_geographyPoint = geographyPoint;
            m_geography = geography;
        }
    }

    public interface Deserializer {
        Object[] deserialize(ByteBuffer data) throws IOException;
    }

    public interface Serializer {
        void serialize(FastSerializer fs, Object[] values) throws IOException;
    }

    public Deserializer createDeserializer() {
        return data -> {
            throw new IOException("Avro is not available on this host");
        };
    }

    public Serializer createSerializer(int schemaId) {
        return (fs, values) -> {
            throw new IOException("Avro is not available on this host");
        };
    }

    public int getIdForSchema(String subject, String topic, List<FieldDescription> fields, Configuration config)
            throws IOException {
        throw new IOException("Avro is not available on this host");
    }

    public boolean deleteSchema(String subject) throws IOException {
        return false;
    }
}
