package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.pmsg.DRAgent;
import org.junit.jupiter.api.Test;

/** A producer whose replicated table differs from the consumer's is refused. */
class DRConsumerRefusalTest {
    static final String TABLE = "\nadd /clusters[cluster]/databases[database] tables T\n"
            + "set /clusters[cluster]/databases[database]/tables[T] isDRed true\n"
            + "set /clusters[cluster]/databases[database]/tables[T] signature ";

    @Test
    void producerWithADifferentReplicatedTableIsRefused() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
        Catalog producerCatalog = new Catalog();
        producerCatalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database" + TABLE + "\"T|i\"");
        try (DRConsumerReplicationTest.FakeProducer producer = new DRConsumerReplicationTest.FakeProducer()) {
            producer.m_catalogCommands = DRCatalogDiffEngineHelper.serializeCatalogCommandsForDr(producerCatalog,
                    DRProducerProtocol.PROTOCOL_VERSION).commands;
            RealGaldeVo host = DRConsumerReplicationTest.startConsumerHost(producer.port(), TABLE + "\"T|s\"");
            try {
                long until = System.currentTimeMillis() + 10000;
                while (messages.stream().noneMatch(m -> m != null && m.contains("Inconsistent DR table schemas"))
                        && System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                }
                assertTrue(messages.stream().anyMatch(m -> m != null
                        && m.contains("Inconsistent DR table schemas across clusters prevents replication")), messages.toString());
                assertTrue(producer.m_requests.stream().noneMatch(r -> r.getType() == DRAgent.CtrlEnvelope.Type.SUBSCRIBE));
                assertEquals(0, host.getDRConsumerEngine().getApplyCount());
            } finally {
                host.getConsumerDRGateway().shutdown(false, true);
                host.shutdown();
            }
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
    }
}
