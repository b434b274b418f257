/*
 * Stands in for the server core: state machines whose state and tasks are agreed among the members
 * of a group. This stand-in runs the protocol for a single member, this host: the lock is granted
 * at once, a proposal is resolved by this member's own vote, and a coordinated task completes with
 * this member's result. Callbacks run on the manager's thread; the lock is released when a
 * proposal or task resolves.
 */
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class SynchronizedStatesManager {
    private final String m_memberId;
    private final ExecutorService m_es;

    public SynchronizedStatesManager(ZooKeeper zk, String rootPath, String ssmName, String memberId)
            throws KeeperException, InterruptedException {
        m_memberId = memberId;
        m_es = CoreUtils.getSingleThreadExecutor("SSM " + ssmName + " " + memberId);
        ZKUtil.addIfMissing(zk, rootPath, CreateMode.PERSISTENT, new byte[0]);
        ZKUtil.addIfMissing(zk, ZKUtil.joinZKPath(rootPath, ssmName), CreateMode.PERSISTENT, new byte[0]);
    }

    /** A manager without ZooKeeper, for a member alone (tests). */
    public SynchronizedStatesManager(String memberId) {
        m_memberId = memberId;
        m_es = CoreUtils.getSingleThreadExecutor("SSM " + memberId);
    }

    public String getMemberId() {
        return m_memberId;
    }

    public void shutdown() {
        m_es.shutdown();
    }

    public abstract class StateMachineInstance {
        protected final VoltLogger m_log;
        private final String m_instanceName;
        private ByteBuffer m_agreedState = null;
        private boolean m_holdingLock = false;
        private ByteBuffer m_pendingProposal = null;
        private ByteBuffer m_pendingTask = null;

        public StateMachineInstance() {
            this("test", new VoltLogger("HOST"));
        }

        public StateMachineInstance(String instanceName, VoltLogger logger) {
            m_instanceName = instanceName;
            m_log = logger;
        }

        public String getInstanceName() {
            return m_instanceName;
        }

        private ByteBuffer copy(ByteBuffer b) {
            return b == null ? null : b.asReadOnlyBuffer();
        }

        /** Joins the group with the state to use when no state was agreed yet. */
        protected void registerStateMachineWithManager(ByteBuffer initialState) {
            synchronized (this) {
                m_agreedState = copy(initialState);
            }
            m_es.execute(() -> setInitialState(copy(m_agreedState)));
        }

        protected Set<String> getCurrentMembers() {
            return Collections.singleton(m_memberId);
        }

        /** True if the lock was granted at once (always, for a single member). */
        protected synchronized boolean requestLock() {
            if (m_holdingLock) {
                return false;
            }
            m_holdingLock = true;
            return true;
        }

        protected synchronized void cancelLockRequest() {
            m_holdingLock = false;
        }

        protected synchronized boolean holdingDistributedLock() {
            return m_holdingLock;
        }

        /** Proposes a new state while holding the lock; every member votes through stateChangeProposed. */
        protected void proposeStateChange(ByteBuffer proposedState) {
            synchronized (this) {
                if (!m_holdingLock) {
                    throw new IllegalStateException("A state change is proposed without the lock");
                }
                m_pendingProposal = copy(proposedState);
            }
            m_es.execute(() -> stateChangeProposed(copy(m_pendingProposal)));
        }

        /** This member's vote on the proposal being resolved. */
        protected void requestedStateChangeAcceptable(boolean acceptable) {
            final ByteBuffer proposal;
            synchronized (this) {
                proposal = m_pendingProposal;
                m_pendingProposal = null;
                if (proposal == null) {
                    return;
                }
                if (acceptable) {
                    m_agreedState = proposal;
                }
                m_holdingLock = false;
            }
            m_es.execute(() -> proposedStateResolved(true, copy(proposal), acceptable));
        }

        /** Starts a task every member runs through taskRequested, while holding the lock. */
        protected void initiateCoordinatedTask(boolean correlated, ByteBuffer task) {
            synchronized (this) {
                m_pendingTask = copy(task);
            }
            m_es.execute(() -> taskRequested(copy(m_pendingTask)));
        }

        /** This member's result of the task being run. */
        protected void requestedTaskComplete(ByteBuffer result) {
            final ByteBuffer task;
            synchronized (this) {
                task = m_pendingTask;
                m_pendingTask = null;
                if (task == null) {
                    return;
                }
                m_holdingLock = false;
            }
            m_es.execute(() -> uncorrelatedTaskCompleted(true, copy(task), Collections.singletonList(copy(result))));
        }

        protected synchronized ByteBuffer getCurrentState() {
            return copy(m_agreedState);
        }

        protected abstract void setInitialState(ByteBuffer currentAgreedState);

        protected abstract void membershipChanged(Set<String> addedMembers, Set<String> removedMembers);

        protected abstract void lockRequestCompleted();

        protected abstract void stateChangeProposed(ByteBuffer proposedState);

        protected abstract void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success);

        protected void taskRequested(ByteBuffer proposedTask) {
        }

        protected void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, List<ByteBuffer> results) {
        }

        /** The state to start over with after a callback failed. */
        protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
            return getCurrentState();
        }

        protected String stateToString(ByteBuffer state) {
            return String.valueOf(state);
        }

        protected String taskToString(ByteBuffer task) {
            return String.valueOf(task);
        }

        protected String taskResultToString(ByteBuffer task, ByteBuffer taskResult) {
            return String.valueOf(taskResult);
        }
    }
}
