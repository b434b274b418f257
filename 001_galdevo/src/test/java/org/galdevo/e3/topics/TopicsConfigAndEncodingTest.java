/*
 * Tests the topics validators and the record encodings without a running gateway. Each validator
 * test builds a fresh catalog or deployment, changes one thing, and checks both the false result
 * and the error text left in the CatalogChangeResult. Where there is a valid baseline, it passes
 * first, so the failure comes from the change alone. roundTrip encodes a row with a format's
 * consumer encoding and decodes it with the same format's producer encoding.
 * eachFormatRoundTripsARow runs it for every format while a RealGaldeVo is installed as the
 * instance.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.VoltType;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Property;
import org.galdevo.catalog.Topic;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.e3.topics.encode.ContainerRecordEncoding;
import org.galdevo.e3.topics.encode.TopicEncodingManager;
import org.galdevo.serdes.FieldDescription;
import org.galdevo.utils.CatalogUtil;
import org.junit.jupiter.api.Test;

public class TopicsConfigAndEncodingTest {

    @Test
    void theGatewayValidatorRefusesAnInvalidBrokerSetting() {
        CatalogChangeResult ccr = new CatalogChangeResult();
        // Only a deployment is supplied, and a group.max.size of 0 must be refused with exactly
        // the message checked below.
        assertFalse(new TopicsGatewayValidator().validateDeployment(null,
                TopicsHost.deployment("group.max.size", "0"), null, ccr));
        assertEquals("Invalid value '0' for topics broker property group.max.size: must be greater than 0", ccr.errorMsg);
        // A value of 10 passes with a fresh result, which fits the "greater than 0" bound in that
        // message.
        assertTrue(new TopicsGatewayValidator().validateDeployment(null,
                TopicsHost.deployment("group.max.size", "10"), null, new CatalogChangeResult()));
    }

    @Test
    void theTopicsValidatorRefusesAnOpaqueTopicThatKeepsInternals() {
        Catalog catalog = TopicsHost.catalog();
        TopicsValidator validator = new TopicsValidator();
        CatalogChangeResult valid = new CatalogChangeResult();
        // The unchanged catalog must validate first; the error message is shown if it does not.
        assertTrue(validator.validateConfiguration(catalog,
                RealGaldeVo.createProcedureMapper(CatalogUtil.getDatabase(catalog)),
                TopicsHost.deployment(), null, null, valid), valid.errorMsg);

        // The catalog is built fresh in this test, so adding a property to O does not leak into
        // other tests.
        Topic opaque = CatalogUtil.getDatabase(catalog).getTopics().get("O");
        Property p = opaque.getProperties().add("consumer.skip.internals");
        // Setting skip internals to false on the opaque topic is the only change from the valid
        // baseline.
        p.setValue("false");
        CatalogChangeResult ccr = new CatalogChangeResult();
        assertFalse(validator.validateConfiguration(catalog,
                RealGaldeVo.createProcedureMapper(CatalogUtil.getDatabase(catalog)),
                TopicsHost.deployment(), null, null, ccr));
        // contains is used rather than equals, since the message may hold more than this one
        // error.
        assertTrue(ccr.errorMsg.contains("Topic O must skip internals because it is opaque."), ccr.errorMsg);
    }

    @Test
    void theTopicsValidatorRefusesAnUnpartitionedTableBehindATopic() {
        Catalog catalog = TopicsHost.catalog();
        org.galdevo.catalog.Table table = CatalogUtil.getDatabase(catalog).getTables().get("S");
        // S becomes a persistent export table with no partition column, while topic T still names
        // it as its stream.
        table.setTabletype(TableType.PERSISTENT_EXPORT_INSERT.get());
        table.setPartitioncolumn(null);
        CatalogChangeResult ccr = new CatalogChangeResult();
        assertFalse(new TopicsValidator().validateConfiguration(catalog,
                RealGaldeVo.createProcedureMapper(CatalogUtil.getDatabase(catalog)),
                TopicsHost.deployment(), null, null, ccr));
        assertTrue(ccr.errorMsg.contains("Table S exporting to topic T must be partitioned"), ccr.errorMsg);
    }

    /** A row encoded for a consumer in the format decodes back through the producer encoding. */
    static Object[] roundTrip(TopicEncodingManager manager, String format, List<FieldDescription> fields,
            Object[] row) throws Exception {
        // Consumer and producer value formats are the same, so the producer side can decode what
        // the consumer side wrote.
        TopicProperties properties = new TopicProperties(Map.of("consumer.format.value", format,
                "producer.format.value", format));
        ContainerRecordEncoding consumer = manager.getConsumerEncoding("KAFKA", "T", List.of(), fields, properties);
        ContainerRecordEncoding producer = manager.getProducerEncoding("KAFKA", "T", List.of(), fields, properties);
        ContainerRecordEncoding.ContainerRecordEncoder encoder = consumer.encoder(1);
        // One row is added; complete returns the buffer of encoded records that decode reads back.
        encoder.add(System.currentTimeMillis(), null, row);
        ByteBuffer records = encoder.complete();
        ContainerRecordEncoding.DecodedIterator decoded = producer.decode(records);
        // At least one record must come back; only the first decoded value is returned, as an
        // Object[] of field values.
        assertTrue(decoded.hasNext());
        return decoded.next().getValue();
    }

    @Test
    void eachFormatRoundTripsARow() throws Exception {
        // The encodings are made while a RealGaldeVo with host id 0 is the instance; finally
        // restores null so later tests do not see it.
        RealGaldeVo host = new RealGaldeVo(0);
        GaldeVo.setInstanceForTest(host);
        try {
            TopicEncodingManager manager = new TopicEncodingManager();
            List<FieldDescription> two = List.of(new FieldDescription("ID", VoltType.BIGINT),
                    new FieldDescription("NAME", VoltType.STRING));
            for (String format : List.of("CSV", "JSON")) {
                // "a,b" holds the CSV delimiter, so the CSV run also checks that a comma inside a
                // field survives the round trip.
                assertEquals(Arrays.asList(7L, "a,b"), Arrays.asList(roundTrip(manager, format, two, new Object[] {7L, "a,b"})), format);
            }
            // Single-value formats take one field, whose VoltType matches the Java type expected
            // back: INTEGER gives Integer 42, BIGINT gives Long 42, FLOAT gives Double 4.5.
            assertEquals(42, roundTrip(manager, "INT", List.of(new FieldDescription("I", VoltType.INTEGER)), new Object[] {42})[0]);
            assertEquals(42L, roundTrip(manager, "LONG", List.of(new FieldDescription("L", VoltType.BIGINT)), new Object[] {42L})[0]);
            assertEquals(4.5, roundTrip(manager, "DOUBLE", List.of(new FieldDescription("D", VoltType.FLOAT)), new Object[] {4.5})[0]);
            assertEquals("x", roundTrip(manager, "STRING", List.of(new FieldDescription("S", VoltType.STRING)), new Object[] {"x"})[0]);
            // Bytes come back as a byte[], compared by content.
            assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(manager, "BYTEARRAY",
                    List.of(new FieldDescription("B", VoltType.VARBINARY)), new Object[] {new byte[] {1, 2}})[0]);
        } finally {
            GaldeVo.setInstanceForTest(null);
        }
    }
}
