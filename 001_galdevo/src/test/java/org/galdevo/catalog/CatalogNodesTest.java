/*
 * Tests the catalog that is built from text commands. In the command text, "add" creates a named
 * child in a collection under a path, and "set" assigns a field of the node at a path. TEXT builds
 * one cluster and database holding a table with a time-to-live, a task, a topic, a thread pool and
 * an unavailable child. The first test loads that text through a host's start and reads it back.
 * The second checks that deep copies and copied fields compare equal until one field changes. The
 * third checks that malformed commands throw CatalogException.
 */
package org.galdevo.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.capabilities.protobuf.CapabilityEnum;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CatalogNodesTest {
    /**
     * Path segments take the form collection[name], so this addresses the database named
     * "database" inside the cluster named "cluster".
     */
    static final String DB = "/clusters[cluster]/databases[database]";
    static final String TABLE = DB + "/tables[EVENTS]";
    /**
     * Every add comes before the sets on that child, and a child is added only after its parent,
     * because adding under a path that does not exist throws (see malformedCommandsAreRefused). A
     * value can be a number, a quoted string, true, null or the path of another node, as in
     * ttlColumn.
     */
    static final String TEXT = String.join("\n",
            "add / clusters cluster",
            "add /clusters[cluster] databases database",
            "add " + DB + " tables EVENTS",
            "add " + TABLE + " columns TS",
            "set " + TABLE + "/columns[TS] type 11",
            "add " + TABLE + " timeToLive ttl",
            "set " + TABLE + "/timeToLive[ttl] ttlValue 10",
            "set " + TABLE + "/timeToLive[ttl] ttlUnit \"MINUTES\"",
            "set " + TABLE + "/timeToLive[ttl] ttlColumn " + TABLE + "/columns[TS]",
            "set " + TABLE + "/timeToLive[ttl] batchSize 500",
            "add " + DB + " tasks purge",
            "set " + DB + "/tasks[purge] enabled true",
            "set " + DB + "/tasks[purge] name \"purge\"",
            "set " + DB + "/tasks[purge] scheduleClass \"Interval\"",
            "set " + DB + "/tasks[purge] scope 2",
            "set " + DB + "/tasks[purge] user null",
            "add " + DB + "/tasks[purge] scheduleParameters 0",
            "set " + DB + "/tasks[purge]/scheduleParameters[0] index 0",
            "set " + DB + "/tasks[purge]/scheduleParameters[0] parameter \"5 s\"",
            "add " + DB + " topics orders",
            "set " + DB + "/topics[orders] isOpaque true",
            "set " + DB + "/topics[orders] retentionPolicy 1",
            "set " + DB + "/topics[orders] retentionUnit \"7 dy\"",
            "set " + DB + "/topics[orders] roles \"ops,dev\"",
            "add " + DB + "/topics[orders] properties consumer.format.value",
            "set " + DB + "/topics[orders]/properties[consumer.format.value] value \"json\"",
            "add " + DB + " threadPools pool1",
            "set " + DB + "/threadPools[pool1] name \"pool1\"",
            "set " + DB + "/threadPools[pool1] size 4",
            "add " + DB + " unavailableChildren u",
            "set " + DB + "/unavailableChildren[u] unavailable true");

    /**
     * Runs TEXT against the given catalog and walks back down to the database node, so in-memory
     * tests skip the host start.
     */
    static Database load(Catalog catalog) {
        catalog.execute(TEXT);
        return catalog.getClusters().get("cluster").getDatabases().get("database");
    }

    @Test
    public void catalogTextLoadsAndReadsBack(@TempDir Path root) throws Exception {
        // the host builds its catalog from the commands in <root>/catalog.txt
        Files.writeString(root.resolve("catalog.txt"), TEXT);
        GaldeVo.Configuration config = new GaldeVo.Configuration();
        // Only the root is set, so the host finds catalog.txt, written just above, under that
        // directory.
        config.m_galdevoRoot = root.toFile();
        RealGaldeVo host = new RealGaldeVo(0);
        host.initialize(config);
        Database db;
        try {
            // The database is taken from the process-wide instance that initialize set up. The
            // lookup sits inside try so the host is shut down even if it fails, and the assertions
            // below run on the node objects kept after shutdown.
            db = GaldeVo.instance().getCatalogContext().database;
        } finally {
            host.shutdown();
        }

        Table table = db.getTables().get("EVENTS");
        TimeToLive ttl = table.getTimetolive().get("ttl");
        assertEquals(10, ttl.getTtlvalue());
        // getField takes the field name as it is spelled in the set commands; the quoted MINUTES
        // comes back as the plain string.
        assertEquals("MINUTES", ttl.getField("ttlUnit"));
        // assertSame shows that the path value of ttlColumn resolves to the very Column node under
        // the table, not to an equal copy.
        assertSame(table.getColumns().get("TS"), ttl.getTtlcolumn());
        assertSame(ttl.getTtlcolumn(), ttl.getField("ttlColumn"));
        assertEquals(500, ttl.getBatchsize());

        Task task = db.getTasks().get("purge");
        assertTrue(task.getEnabled());
        assertEquals("Interval", task.getScheduleclass());
        // The scope field comes back as a Byte, so the expected value is cast; an Integer 2 would
        // not be equal to it.
        assertEquals((byte) 2, task.getField("scope"));
        // Setting the literal null leaves the user field null.
        assertNull(task.getUser());
        // Children are keyed by their name as a string, so the parameter added as 0 is looked up
        // as "0".
        assertEquals("5 s", task.getScheduleparameters().get("0").getParameter());

        Topic topic = db.getTopics().get("orders");
        assertTrue(topic.getIsopaque());
        assertEquals("7 dy", topic.getField("retentionUnit"));
        assertEquals("ops,dev", topic.getRoles());
        assertEquals("json", topic.getProperties().get("consumer.format.value").getValue());

        ThreadPool pool = db.getThreadpools().get("pool1");
        assertEquals("pool1", pool.getName());
        assertEquals(4, pool.getField("size"));

        UnAvailableChild child = db.getUnavailablechildren().get("u");
        assertTrue(child.getUnavailable());
        // Besides its value, the field carries a capability entry of UNAVAILABLE in the node's
        // per-field capability map.
        assertEquals(CapabilityEnum.UNAVAILABLE, child.getFieldsCapability().get("unavailable"));
    }

    @Test
    public void copiesAreEqualUntilAFieldDiffers() {
        Catalog catalog = new Catalog();
        Database db = load(catalog);
        // The copy is reached by the same path through the catalog returned by deepCopy, and is a
        // separate tree.
        Database copy = catalog.deepCopy().getClusters().get("cluster").getDatabases().get("database");
        // Equality compares content, because the two databases are different objects.
        assertEquals(db, copy);

        Topic topic = db.getTopics().get("orders");
        // add returns the new child, which is registered under "orders2" in the same collection.
        Topic other = db.getTopics().add("orders2");
        // copyFields carries over the child collections too: the copied properties entry is
        // checked just below.
        topic.copyFields(other);
        // Both topics compare equal even though their names differ ("orders" and "orders2"), so a
        // node's own name is not part of equality.
        assertEquals(topic, other);
        assertEquals("json", other.getProperties().get("consumer.format.value").getValue());
        // A single changed field is enough to make the two topics unequal.
        other.setRetentionpolicy(2);
        assertNotEquals(topic, other);

        TimeToLive ttl = db.getTables().get("EVENTS").getTimetolive().get("ttl");
        TimeToLive ttlCopy = copy.getTables().get("EVENTS").getTimetolive().get("ttl");
        assertEquals(ttl, ttlCopy);
        // Clearing the reference in the copy alone makes it differ from the original, so node
        // references take part in equality.
        ttlCopy.setTtlcolumn(null);
        assertFalse(ttl.equals(ttlCopy));
    }

    @Test
    public void malformedCommandsAreRefused() {
        Catalog catalog = new Catalog();
        load(catalog);
        // "four" is not a number, which the integer size field needs.
        assertThrows(CatalogException.class, () -> catalog.execute("set " + DB + "/threadPools[pool1] size four"));
        // colour is not a field of a thread pool.
        assertThrows(CatalogException.class, () -> catalog.execute("set " + DB + "/threadPools[pool1] colour \"red\""));
        // No cluster named "nowhere" exists, so the parent path does not resolve.
        assertThrows(CatalogException.class, () -> catalog.execute("add /clusters[nowhere] databases d"));
        // rename is not a command.
        assertThrows(CatalogException.class, () -> catalog.execute("rename / clusters cluster"));
        // The set has a field name but no value.
        assertThrows(CatalogException.class, () -> catalog.execute("set " + DB + "/topics[orders] roles"));
    }
}
