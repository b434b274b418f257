/*
 * Stores the cluster's one current elastic operation as JSON in the ZooKeeper node
 * /db/elastic_scale, with an "operation" name and an "info" object that is null when idle. Reads
 * parse the data back through the Operation enum, and writes use version-checked retry loops so
 * concurrent hosts do not overwrite each other. A single data watch, re-armed after each event,
 * delivers changes on the supplied executor to registered callbacks, each filtered by info class.
 * Ephemeral children of the node are created and listed for the operators and deleted by reset,
 * which also returns the node to the idle state.
 */
package org.galdevo.elastic;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.json_voltpatches.JSONWriter;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKUtil;
import org.galdevo.GaldeVo;

class ElasticCoordinatorState {
    static final String JSON_OPERATION = "operation";
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    private static final String ZOOKEEPER_NODE = "/db/elastic_scale";

    /**
     * An unknown name makes valueOf throw IllegalArgumentException, which passes through here and
     * is converted by getOperationInfo.
     */
    static Operation extractOperation(JSONObject infoWrapper) throws ElasticOperationStateException {
        try {
            return Operation.valueOf(infoWrapper.getString(JSON_OPERATION));
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Could not retrieve operation from: " + infoWrapper, e);
        }
    }
    /**
     * Idle state stores "info" as JSON null; JSONObject.NULL equals null, so it comes back as a
     * Java null, which NONE.fromJson expects.
     */
    private static JSONObject extractInfo(JSONObject infoWrapper) throws ElasticOperationStateException {
        try {
            Object info = infoWrapper.get("info");
            return info.equals(null) ? null : (JSONObject)info;
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Could not retrieve operation info from: " + infoWrapper, e);
        }
    }
    /**
     * The operation name is written next to the info so extractOperation can pick the enum
     * constant that parses it; OPERATION_NONE writes a null info.
     */
    private static byte[] infoToBytes(ElasticOperationInfo info) throws ElasticOperationStateException {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object()
            .key(JSON_OPERATION).value(info.getOperation());

            stringer.key("info");
            info.toJson(stringer);
            stringer.endObject();
        } catch (JSONException e) {
            throw new ElasticOperationStateException("Failed to convert " + info + " into a new coordinator state", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Updating elastic coordinator state to: " + stringer);
        }

        return stringer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private final ZooKeeper m_zooKeeper;
    private final ExecutorService m_executorService;

    /**
     * Copy-on-write so the executor can iterate while other threads register or unregister
     * callbacks.
     */
    private final List<CallbackWrapper<?>> m_callbacks = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's monitor; true while a watch is believed armed, so at most one is
     * requested at a time.
     */
    private boolean m_watcherInstalled = false;

    ElasticCoordinatorState(ZooKeeper zooKeeper, ExecutorService executorService) {
        m_zooKeeper = zooKeeper;
        m_executorService = executorService;
    }

    /**
     * Persistent, so it outlives the creating session; an existing node is accepted because every
     * host runs this, and any other failure crashes the local node.
     */
    void initializeZooKeeperNode() {
        try {
            m_zooKeeper.create(
                    ZOOKEEPER_NODE,
                    infoToBytes(OPERATION_NONE),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            log.trace("Elastic scale zoo keeper node already exists", e);
        } catch (KeeperException | InterruptedException | ElasticOperationStateException e) {
            GaldeVo.crashLocalGaldeVo("Failed to initialize elastic scale zoo keeper node", true, e);
        }
    }

    <I extends ElasticOperationInfo> void registerInfoChangeCallback(Class<I> infoClass, Consumer<I> callback) {
        // The callback is added before the watch is armed. Both steps must happen for the callback
        // to receive later changes.
        m_callbacks.add(new CallbackWrapper<I>(infoClass, callback));

        // Callbacks are added before the watch is armed, so the first event already sees them.
        installWatcherOnZooKeeperNodeIfNeeded();
    }

    void unregisterInfoChangeCallback(Consumer<?> callback) {
        m_callbacks.removeIf(c -> c.m_callback.equals(callback));
    }

    void clearInfoChangeCallbacks() {
        m_callbacks.clear();
    }

    /**
     * Ephemeral, so the child disappears when the creating session ends; a duplicate name throws
     * NodeExistsException.
     */
    void createChildNode(String child, byte[] data) throws KeeperException, InterruptedException {
        m_zooKeeper.create(
                ZKUtil.joinZKPath(ZOOKEEPER_NODE, child),
                data,
                ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL);
    }

    List<String> getChildren(Watcher childWatcher) throws KeeperException, InterruptedException {
        return m_zooKeeper.getChildren(ZOOKEEPER_NODE, childWatcher);
    }

    /**
     * An optimistic loop: read data and version, let the updater compute the new info, then write
     * only if the version is unchanged. For example, a read at version 4 followed by another
     * host's write (now 5) makes setData(..., 4) fail with BadVersion, so the loop re-reads
     * version 5 and calls the updater again. The updater may therefore run several times;
     * returning null stops with false and writes nothing.
     */
    boolean updateInfo(ElasticOperationInfoUpdater updater) throws InterruptedException,
    ElasticOperationStateException {
        Stat stat = new Stat();
        while (true) {
            ElasticOperationInfo updated = updater.update(getOperationInfo(stat));
            if (updated == null) {
                return false;
            }

            try {
                m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(updated), stat.getVersion());
                return true;
            } catch (KeeperException.BadVersionException e) { // We had a race condition with another instance changing the operation
                continue;
            } catch (KeeperException e) {
                throw new ElasticOperationStateException("Could not update state of " + ZOOKEEPER_NODE + " to "
                        + updated, e);
            }
        }
    }

    /**
     * The same version-checked loop, with the info's own resetFailedOperation as the
     * transformation; null means there is nothing to reset.
     */
    boolean resetFailedOperation() throws InterruptedException, ElasticOperationStateException {
        Stat stat = new Stat();
        while (true) {
            ElasticOperationInfo info = getOperationInfo(stat);
            info = info.resetFailedOperation();
            if (info == null) {
                return false;
            }

            try {
                m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(info), stat.getVersion());
                return true;
            } catch (KeeperException.BadVersionException e) { // We had a race condition with another instance changing the operation
                continue;
            } catch (KeeperException e) {
                throw new ElasticOperationStateException("Could not reset state of " + ZOOKEEPER_NODE + " to "
                        + info, e);
            }
        }
    }

    ElasticOperationInfo getOperationInfo() throws ElasticOperationStateException {
        return getOperationInfo(null);
    }

    /**
     * All children are deleted first, then NONE is written with version -1, which overwrites
     * regardless of concurrent writes. Any failure crashes the local node.
     */
    void reset() {
        try {
            log.debug("Clearing elastic children ZK node");
            List<String> children = m_zooKeeper.getChildren(ZOOKEEPER_NODE, false);
            for (String child : children) {
                ZKUtil.deleteRecursively(m_zooKeeper, ZKUtil.joinZKPath(ZOOKEEPER_NODE, child));
            }
            log.debug("Cleared ZK elastic children");

            m_zooKeeper.setData(ZOOKEEPER_NODE, infoToBytes(OPERATION_NONE), -1);
        } catch (KeeperException | ElasticOperationStateException e) {
            GaldeVo.crashLocalGaldeVo("Failed to reset zoo keeper node to idle state", true, e);
        } catch (InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Interrupted during elastic operation", true, e);
        }
    }

    /**
     * When stat is not null it is filled with the node's version, which updateInfo and
     * resetFailedOperation need for their conditional writes. Null data is read as idle.
     */
    private ElasticOperationInfo getOperationInfo(Stat stat) throws ElasticOperationStateException {
        byte[] data;
        try {
            data = m_zooKeeper.getData(ZOOKEEPER_NODE, null, stat);
        } catch (KeeperException | InterruptedException e) {
            throw new ElasticOperationStateException("Failed to retrieve node " + ZOOKEEPER_NODE, e);
        }

        if (data == null) { // No operation present
            return OPERATION_NONE;
        }

        String dataString = new String(data, StandardCharsets.UTF_8);
        if (log.isDebugEnabled()) {
            log.debug("Retrieved zookeeper data: " + dataString);
        }

        try {
            JSONObject infoWrapper = new JSONObject(dataString);

            return extractOperation(infoWrapper).fromJson(extractInfo(infoWrapper));
        } catch (JSONException | IllegalArgumentException e) {
            throw new ElasticOperationStateException("Failed to parse json data: " + dataString, e);
        }
    }

    /**
     * Synchronized with the flag updates in the callbacks, so concurrent registrations arm only
     * one watch.
     */
    private synchronized void installWatcherOnZooKeeperNodeIfNeeded() {
        if (!m_watcherInstalled) {
            m_watcherInstalled = true;
            installWatcherOnZooKeeperNode();
        }
    }

    private void installWatcherOnZooKeeperNode() {
        // An asynchronous exists call: the watch fires on creation, deletion or data change, and
        // the install result arrives in zooKeeperWatcherInstallCallback.
        m_zooKeeper.exists(
                ZOOKEEPER_NODE,
                this::zooKeeperNodeChanged,
                this::zooKeeperWatcherInstallCallback,
                null);
    }

    private void zooKeeperWatcherInstallCallback(int rc, String path, Object ctx, Stat stat) {
        KeeperException.Code code = KeeperException.Code.get(rc);

        switch (code) {
        case OK:
        // An exists watch is set even when the node is missing, so NONODE still counts as armed.
        case NONODE: // Node does not exist so there is nothing to watch
            log.debug("Successfully installed watcher on path " + path);
            break;
        default:
            log.error("Failed to install watcher on path " + path + ": " + code);
            synchronized (this) {
                // Clearing the flag lets the next registerInfoChangeCallback try again.
                m_watcherInstalled = false;
            }
        }
    }

    private void zooKeeperNodeChanged(WatchedEvent event) {
        // After shutdown, events are dropped and the watch is not re-armed.
        if (m_executorService.isShutdown()) {
            return;
        }

        m_executorService.submit(() -> {
            // With no callbacks left, the watch is not re-armed, and the cleared flag lets a later
            // registration arm it again.
            synchronized (ElasticCoordinatorState.this) {
                if (m_callbacks.isEmpty()) {
                    m_watcherInstalled = false;
                    return;
                }
            }

            try {
                // ZooKeeper watches fire once, so the watch is re-armed before the read; a change
                // landing after the read still produces a new event.
                installWatcherOnZooKeeperNode();

                // Only data changes reach callbacks; other events just re-arm the watch.
                if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
                    ElasticOperationInfo info = getOperationInfo();

                    for (CallbackWrapper<?> callback : m_callbacks) {
                        callback.invoke(info);
                    }
                }
            } catch (ElasticOperationStateException e) {
                log.error("Failed to retrieve elastic operation info", e);
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected exception thrown handling zoo keeper change", true, t);
            }
        });
    }

    /**
     * Returns the info to write, or null to abort without writing.
     */
    static interface ElasticOperationInfoUpdater {
        ElasticOperationInfo update(ElasticOperationInfo info);
    }

    /**
     * Maps each persisted operation name to its parsing (fromJson) and resume logic; NONE has
     * nothing to resume.
     */
    static enum Operation {
        NONE(ElasticOperation.NONE) {
            @Override
            ElasticOperationInfo fromJson(JSONObject jsonObject) {
                assert jsonObject == null : "NONE operation has no persistent info";
                return OPERATION_NONE;
            }

            @Override
            <I extends ElasticOperationInfo> I resume(int partitionCount, JSONObject metadata) {
                return null;
            }
        },
        JOIN(ElasticOperation.JOIN) {
            @Override
            ElasticJoinNodeInfo fromJson(JSONObject jsonObject) throws JSONException {
                return new ElasticJoinNodeInfo(jsonObject);
            }

            @Override
            ElasticJoinNodeInfo resume(int partitionCount, JSONObject metadata) {
                return ElasticJoinNodeInfo.resume(partitionCount);
            }
        },
        REMOVE(ElasticOperation.REMOVE) {
            @Override
            ElasticRemoveNodeInfo fromJson(JSONObject jsonObject) throws JSONException {
                return new ElasticRemoveNodeInfo(jsonObject);
            }

            @Override
            ElasticRemoveNodeInfo resume(int partitionCount, JSONObject metadata) throws JSONException {
                return ElasticRemoveNodeInfo.resume(metadata, partitionCount);
            }
        };

        private final ElasticOperation m_operation;

        Operation(ElasticOperation operation) {
            m_operation = operation;
        }

        public String getDescription() {
            return m_operation.getDescription();
        }

        abstract <I extends ElasticOperationInfo> I fromJson(JSONObject jsonObject) throws JSONException;
        abstract <I extends ElasticOperationInfo> I resume(int partitionCount, JSONObject metadata) throws JSONException;
    }

    /**
     * Lets updateInternal see only infos of one class; any other class gives null, so nothing is
     * written, or crashes the local node when failOnWrongType is true.
     */
    abstract static class SelectOperationInfoUpdater<I extends ElasticOperationInfo> implements
    ElasticOperationInfoUpdater {
        private final Class<I> m_infoClass;
        private final boolean m_failOnWrongType;

        SelectOperationInfoUpdater(Class<I> infoClass, boolean failOnWrongType) {
            m_infoClass = infoClass;
            m_failOnWrongType = failOnWrongType;
        }

        @Override
        public final I update(ElasticOperationInfo info) {
            if (!m_infoClass.isInstance(info)) {
                if (!m_failOnWrongType) {
                    return null;
                }

                GaldeVo.crashLocalGaldeVo("Expected elastic operation info of class" + m_infoClass + " instead operation "
                        + info.getOperation() + " was running with info " + info);
            }

            return updateInternal(m_infoClass.cast(info));
        }

        abstract I updateInternal(I info);
    }

    /**
     * Shared idle-state info: serializes to a null info, creates no operator and reports an empty
     * message.
     */
    private static final ElasticOperationInfo OPERATION_NONE = new ElasticOperationInfo() {
        @Override
        public void toJson(JSONWriter jsonWriter) throws JSONException {
            jsonWriter.value((Object) null);
        }

        @Override
        public Operation getOperation() {
            return Operation.NONE;
        }

        @Override
        public ElasticOperator<ElasticOperationInfo> createOperator(ElasticCoordinator coordinator) {
            return null;
        }

        @Override
        public JSONObject getResumeMetadata() {
            return null;
        }

        @Override
        public String getMessage() {
            return "";
        }

        @Override
        public String getStateName() {
            return ElasticCoordinatorState.Operation.NONE.name();
        }
    };

    private static final class CallbackWrapper<I extends ElasticOperationInfo> {
        private final Class<I> m_infoClass;
        private final Consumer<I> m_callback;

        CallbackWrapper(Class<I> infoClass, Consumer<I> callback) {
            m_infoClass = infoClass;
            m_callback = callback;
        }

        /**
         * Infos of other classes are skipped, so each callback sees only the type it registered
         * for.
         */
        void invoke(ElasticOperationInfo info) {
            if (m_infoClass.isInstance(info)) {
                m_callback.accept(m_infoClass.cast(info));
            }
        }

        @Override
        public String toString() {
            return "CallbackWrapper [m_infoClass=" + m_infoClass + ", m_callback=" + m_callback + "]";
        }
    }
}
