/* Stands in for the server core: state machines whose members (one per host) agree on a shared
 * state under a distributed lock. This stand-in joins the members of one process (hosts started
 * in the same JVM) through a registry keyed by the ZooKeeper root and name and an id the first
 * member leaves there in ZooKeeper; callbacks of a group
 * run in order on one thread. The lock holder proposes a state (every other member votes) or runs
 * a task (every member answers); the lock is released when that resolves. */
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;

public class SynchronizedStatesManager {
    private static final Map<String, Group> s_groups = new ConcurrentHashMap<>();
    private static final AtomicInteger s_memberSeq = new AtomicInteger();

    private final String m_memberId;
    private final Group m_group;

    public SynchronizedStatesManager(ZooKeeper zk, String rootPath, String ssmName, String memberId)
            throws KeeperException, InterruptedException {
        m_memberId = memberId;
        m_group = s_groups.computeIfAbsent(groupKey(zk, rootPath + "/" + ssmName), k -> new Group());
    }

    /**
     * The hosts of one cluster share its ZooKeeper: the first to come leaves an id under the
     * manager's path, and the members that read the same id form one group. A cluster started
     * again (a new ZooKeeper) forms a new group, without the members of the one before.
     */
    private static String groupKey(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        if (zk == null) {
            return path;
        }
        StringBuilder sofar = new StringBuilder();
        for (String part : path.substring(1).split("/")) {
            sofar.append('/').append(part);
            try {
                zk.create(sofar.toString(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8),
                        Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
            }
        }
        return path + "@" + new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
    }

    public String getMemberId() {
        return m_memberId;
    }

    /** The members of one state machine and what is under way among them. */
    private static class Group {
        final ExecutorService m_es = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SynchronizedStatesManager");
            t.setDaemon(true);
            return t;
        });
        final Map<String, List<StateMachineInstance>> m_instances = new HashMap<>();
    }

    /** The agreed state and lock of the instances of one name. */
    private static class Machine {
        final List<StateMachineInstance> m_members = new ArrayList<>();
        ByteBuffer m_state;
        StateMachineInstance m_lockHolder;
        final ArrayDeque<StateMachineInstance> m_lockQueue = new ArrayDeque<>();
        ByteBuffer m_proposal;
        StateMachineInstance m_proposer;
        final Map<StateMachineInstance, Boolean> m_votes = new HashMap<>();
        ByteBuffer m_task;
        StateMachineInstance m_taskInitiator;
        final Map<StateMachineInstance, ByteBuffer> m_results = new HashMap<>();
    }

    private static final Map<Group, Map<String, Machine>> s_machines = new ConcurrentHashMap<>();

    public abstract class StateMachineInstance {
        protected final VoltLogger m_log;
        private final String m_instanceName;
        private final String m_memberName;
        private Machine m_machine;

        /** An instance with no name, for tests. */
        public StateMachineInstance() {
            this("test", new VoltLogger("HOST"));
        }

        public StateMachineInstance(String instanceName, VoltLogger logger) {
            m_instanceName = instanceName;
            m_log = logger;
            m_memberName = m_memberId + "_" + s_memberSeq.incrementAndGet();
        }

        private void run(Runnable r) {
            m_group.m_es.execute(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    m_log.error("State machine " + m_instanceName + " callback failed", e);
                }
            });
        }

        private ByteBuffer copy(ByteBuffer b) {
            return b == null ? null : b.duplicate();
        }

        /** Joins the machine; the first member's initial state becomes the agreed one. */
        protected void registerStateMachineWithManager(ByteBuffer initialState) throws InterruptedException {
            run(() -> {
                Map<String, Machine> machines = s_machines.computeIfAbsent(m_group, g -> new ConcurrentHashMap<>());
                m_machine = machines.computeIfAbsent(m_instanceName, n -> new Machine());
                if (m_machine.m_members.isEmpty()) {
                    m_machine.m_state = initialState.duplicate();
                }
                List<StateMachineInstance> others;
                synchronized (m_machine.m_members) {
                    others = new ArrayList<>(m_machine.m_members);
                    m_machine.m_members.add(this);
                }
                setInitialState(copy(m_machine.m_state));
                for (StateMachineInstance other : others) {
                    other.membershipChanged(Set.of(m_memberName), Set.of());
                }
            });
        }

        public Set<String> getCurrentMembers() {
            Set<String> members = new LinkedHashSet<>();
            Machine machine = m_machine;
            if (machine != null) {
                synchronized (machine.m_members) {
                    for (StateMachineInstance m : machine.m_members) {
                        members.add(m.m_memberName);
                    }
                }
            }
            return members;
        }

        /** @return true when the lock is held now; otherwise lockRequestCompleted() tells when it is */
        protected boolean requestLock() {
            Machine machine = m_machine;
            synchronized (machine) {
                if (machine.m_lockHolder == null || machine.m_lockHolder == this) {
                    machine.m_lockHolder = this;
                    return true;
                }
                if (!machine.m_lockQueue.contains(this)) {
                    machine.m_lockQueue.add(this);
                }
                return false;
            }
        }

        protected void cancelLockRequest() {
            Machine machine = m_machine;
            synchronized (machine) {
                machine.m_lockQueue.remove(this);
                if (machine.m_lockHolder == this) {
                    releaseLock(machine);
                }
            }
        }

        private void releaseLock(Machine machine) {
            StateMachineInstance next = machine.m_lockQueue.poll();
            machine.m_lockHolder = next;
            if (next != null) {
                run(next::lockRequestCompleted);
            }
        }

        protected boolean holdingDistributedLock() {
            Machine machine = m_machine;
            synchronized (machine) {
                return machine.m_lockHolder == this;
            }
        }

        /** Proposes the state to the other members (the lock must be held). */
        protected void proposeStateChange(ByteBuffer proposedState) {
            run(() -> {
                Machine machine = m_machine;
                machine.m_proposal = proposedState.duplicate();
                machine.m_proposer = this;
                machine.m_votes.clear();
                machine.m_votes.put(this, true);
                List<StateMachineInstance> others = new ArrayList<>(machine.m_members);
                others.remove(this);
                for (StateMachineInstance other : others) {
                    other.stateChangeProposed(copy(machine.m_proposal));
                }
                checkProposalDone(machine);
            });
        }

        /** This member's vote on the proposal under way. */
        protected void requestedStateChangeAcceptable(boolean acceptable) {
            run(() -> {
                Machine machine = m_machine;
                if (machine.m_proposal == null) {
                    return;
                }
                machine.m_votes.put(this, acceptable);
                checkProposalDone(machine);
            });
        }

        private void checkProposalDone(Machine machine) {
            if (machine.m_proposal == null || machine.m_votes.size() < machine.m_members.size()) {
                return;
            }
            boolean success = !machine.m_votes.containsValue(false);
            ByteBuffer proposal = machine.m_proposal;
            StateMachineInstance proposer = machine.m_proposer;
            machine.m_proposal = null;
            machine.m_proposer = null;
            if (success) {
                machine.m_state = proposal;
            }
            synchronized (machine) {
                if (machine.m_lockHolder == proposer) {
                    releaseLock(machine);
                }
            }
            for (StateMachineInstance m : new ArrayList<>(machine.m_members)) {
                m.proposedStateResolved(m == proposer, proposal.duplicate(), success);
            }
        }

        /** Asks every member (this one too) to run the task (the lock must be held). */
        protected void initiateCoordinatedTask(boolean correlated, ByteBuffer task) {
            run(() -> {
                Machine machine = m_machine;
                machine.m_task = task.duplicate();
                machine.m_taskInitiator = this;
                machine.m_results.clear();
                for (StateMachineInstance m : new ArrayList<>(machine.m_members)) {
                    m.taskRequested(copy(machine.m_task));
                }
            });
        }

        /** This member's result of the task under way. */
        protected void requestedTaskComplete(ByteBuffer result) {
            run(() -> {
                Machine machine = m_machine;
                if (machine.m_task == null) {
                    return;
                }
                machine.m_results.put(this, result.duplicate());
                if (machine.m_results.size() < machine.m_members.size()) {
                    return;
                }
                ByteBuffer task = machine.m_task;
                StateMachineInstance initiator = machine.m_taskInitiator;
                List<ByteBuffer> results = new ArrayList<>();
                for (StateMachineInstance m : machine.m_members) {
                    results.add(machine.m_results.get(m).duplicate());
                }
                machine.m_task = null;
                machine.m_taskInitiator = null;
                synchronized (machine) {
                    if (machine.m_lockHolder == initiator) {
                        releaseLock(machine);
                    }
                }
                for (StateMachineInstance m : new ArrayList<>(machine.m_members)) {
                    m.uncorrelatedTaskCompleted(m == initiator, task.duplicate(), results);
                }
            });
        }

        protected String stateToString(ByteBuffer state) {
            return state.toString();
        }

        protected String taskToString(ByteBuffer task) {
            return task.toString();
        }

        protected String taskResultToString(ByteBuffer task, ByteBuffer taskResult) {
            return taskResult.toString();
        }

        protected abstract void setInitialState(ByteBuffer currentAgreedState);

        protected void membershipChanged(Set<String> addedMembers, Set<String> removedMembers) {
        }

        protected void lockRequestCompleted() {
        }

        protected void stateChangeProposed(ByteBuffer proposedState) {
            requestedStateChangeAcceptable(true);
        }

        protected void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success) {
        }

        protected void taskRequested(ByteBuffer proposedTask) {
        }

        protected void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, List<ByteBuffer> results) {
        }

        /** The state to fall back to after the machine was reset. */
        protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
            return null;
        }
    }
}
