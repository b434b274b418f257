/*
 * Runs server-side gap-fill sessions on the work executor and keeps at most one live session per
 * requester HSId. createSession builds a session, closes any earlier session from the same
 * requester and sends the first reply. continueSession finds the session by the message's source
 * HSId, cancels its pending timer and sends the next reply. When reply() reports the session
 * finished it is removed from the map; otherwise a timer on the timeout executor closes it if no
 * continue arrives in time. Any throwable escaping a submitted task crashes the local node.
 */
package org.galdevo.e3;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.galdevo.GaldeVo;

class E3ServerGapSessionManager {
    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    private final ExecutorService m_workExecutor;
    private final ScheduledExecutorService m_timeoutExecutor;
    private final E3Messenger m_messenger;

    // Sessions are keyed by the requester HSId; a new session replaces an older one from the same requester.
    private final Map<Long, SessionHolder> m_sessions = new ConcurrentHashMap<>();

    E3ServerGapSessionManager(ExecutorService workExecutor, ScheduledExecutorService timeoutExecutor, E3Messenger messenger) {
        m_workExecutor = workExecutor;
        m_timeoutExecutor = timeoutExecutor;
        m_messenger = messenger;
    }

    Future<?> createSession(
            E3StreamBlockQueueReader reader,
            GapFillRequest request,
            GapSlicer slicer)
    {
        return m_workExecutor.submit(() -> {
            try {
                E3ServerGapSession session = new E3ServerGapSession(m_messenger, reader, request, slicer);

                SessionHolder newHolder = new SessionHolder(session);
                // put hands back the holder it displaced, which is closed next; its timer is not
                // cancelled, but if it fires, the two-argument remove in sessionTimedOut will not
                // match the new holder.
                SessionHolder oldHolder = m_sessions.put(session.getRequesterHsid(), newHolder);
                if (oldHolder != null) {
                    s_log.info(createLogHeader(request) + "Closing old session because a new one was received");
                    oldHolder.m_session.close();
                }

                callReply(newHolder);
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected error encountered", true, t);
            }
        });
    }

    Future<?> continueSession(GapFillContinue message) {
        return m_workExecutor.submit(() -> {
            try {
                SessionHolder holder = m_sessions.get(message.m_sourceHSId);
                if (holder == null) {
                    s_log.warn(createLogHeader(message) + "Received continue message for a session which does not exist");
                    sendErrorResponse(message);
                } else if (!holder.cancelTimer()) {
                    s_log.info(createLogHeader(message) + "Received continue message for a session which has timed out");
                    sendErrorResponse(message);
                } else {
                    // Only checked with assertions enabled: a continue must target the same stream
                    // and partition as the session stored under its source HSId.
                    assert holder.m_session.getStreamName().equals(message.getStreamName())
                            && holder.m_session.getPartitionId() == message.getPartitionId();
                    callReply(holder);
                }
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected error encountered", true, t);
            }
        });
    }

    void shutdown() {
        Iterator<SessionHolder> iter = m_sessions.values().iterator();
        while (iter.hasNext()) {
            SessionHolder holder = iter.next();
            // Each entry is unmapped through the iterator before its timer is cancelled and its
            // session closed.
            iter.remove();
            holder.cancelTimer();
            holder.m_session.close();
        }
    }

    /**
     * A true result from reply() means the session has sent everything and is dropped; a false
     * result arms a timeout of s_responseTimeoutMs, stored in the holder so the next
     * continueSession can cancel it. On any throwable the session is closed and unmapped before
     * rethrowing, so the caller's catch sees the error without a half-open session left behind.
     */
    private void callReply(SessionHolder holder) {
        try {
            if (holder.m_session.reply()) {
                m_sessions.remove(holder.m_session.getRequesterHsid());
            } else {
                holder.set(m_timeoutExecutor.schedule(() -> {
                    sessionTimedOut(holder);
                }, E3ServerGapSession.s_responseTimeoutMs, TimeUnit.MILLISECONDS));
            }
        } catch (Throwable t) {
            holder.m_session.close();
            m_sessions.remove(holder.m_session.getRequesterHsid());
            throw t;
        }
    }

    private String createLogHeader(GapFillMessage message) {
        return E3ServerGapSession.createLogHeader(
                message.getStreamName(),
                message.getPartitionId(),
                message.m_sourceHSId);
    }

    private void sendErrorResponse(GapFillMessage message) {
        E3ServerGapSession.sendErrorResponse(m_messenger, message);
    }

    private void sessionTimedOut(SessionHolder holder) {
        // The two-argument remove deletes the entry only if it still maps to this holder, so a
        // newer session from the same requester stays in place.
        if (holder.shouldTimeout()) {
            E3ServerGapSession session = holder.m_session;
            s_log.info(E3ServerGapSession.createLogHeader(
                    session.getStreamName(),
                    session.getPartitionId(),
                    session.getRequesterHsid())
                    + "Session timed out");
            m_sessions.remove(session.getRequesterHsid(), holder);
            session.close();
        }
    }

    /**
     * Pairs a session with the timer state inherited from TimeoutHandler, which callReply sets and
     * continueSession and sessionTimedOut consult.
     */
    static final class SessionHolder extends TimeoutHandler {
        final E3ServerGapSession m_session;

        SessionHolder(E3ServerGapSession session) {
            m_session = session;
        }
    }
}
