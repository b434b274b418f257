package org.galdevo.e3.topics;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.auth.AuthUser;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

/**
 * Manages quota trackers according to the current {@link QuotaConfiguration}.
 * <p>
 * When quotas are enabled, authenticated users share a tracker per user name,
 * while each anonymous session gets its own tracker, since one anonymous sender
 * can't be distinguished from another. When quotas are disabled, a tracker that
 * never throttles is handed out.
 * <p>
 * The manager holds trackers through weak references; cleared references are
 * removed by {@link #cleanupGarbage()}.
 */
final class QuotaManager {

    /**
     * A shared tracker that never throttles and ignores processing time.
     */
    private static final QuotaTracker NO_QUOTA = new QuotaTracker() {
        @Override
        public int getThrottleTimeMs(ChannelRequestContext<?> context) {
            return 0;
        }

        @Override
        public void addProcessingTime(ChannelRequestContext<?> context) {
        }
    };

    private final ReferenceQueue<QuotaTracker> m_garbage = new ReferenceQueue<>();
    private final Map<String,TrackerReference> m_trackers = new ConcurrentHashMap<>();
    private final Set<TrackerReference> m_anonymousTrackers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile and replaced as a whole, so readers see either the old or the new configuration.
     * updateConfiguration must run before getOrCreateTracker, which dereferences it.
     */
    private volatile QuotaConfiguration m_config;
    QuotaManager updateConfiguration(TopicsConfiguration config) {
        QuotaConfiguration update = m_config == null ? new QuotaConfiguration(config) : m_config.newIfChanged(config);
        if (update != null) {
            m_config = update;
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(String.format("%s updated with %s", getClass().getSimpleName(), m_config));
            }
            // Live trackers are updated in place before the maps are cleared. Sessions still
            // holding a tracker therefore see the new configuration.
            m_trackers.values().forEach(this::updateTrackerConfig);
            m_anonymousTrackers.forEach(this::updateTrackerConfig);
            // If quotas are now disabled, clean up the quota trackers
            if (!m_config.enabled) {
                // This drops only the manager's weak references; trackers held by sessions stay in
                // use.
                m_trackers.clear();
                m_anonymousTrackers.clear();
            }
        }
        return this;
    }

    /**
     * Obtains a quota tracker for the connection.
     * The tracker is one of a kind if the session is anonymous.
     * @param authenticator  Authenticator of the connection to retrieve a quota tracker for
     * @return  A quota tracker, which never throttles if no quota limitation is required.
     */
    QuotaTracker getOrCreateTracker(TopicsAuthenticator authenticator) {
        QuotaTrackerImpl tracker = null;
        QuotaConfiguration config = m_config;
        if (config.enabled) {
            AuthUser user = authenticator.getAuthenticatedUser();
            if (user == null || user.getName() == null) {
                // An anonymous session that has not finished authenticating gets NO_QUOTA.
                if (authenticator.isComplete()) {
                    // Anonymous session completed authentication.
                    // Keep these sessions isolated from named sessions,
                    // which can be assigned a pooled tracker object.
                    tracker = createNewTracker(null);
                    // The set holds only a weak reference; the tracker stays alive through the
                    // returned value.
                    m_anonymousTrackers.add(createNewReference(tracker));
                }
            } else {
                // Retrieve or insert a tracker for the name.
                do {
                    // The map holds only a weak reference, so the tracker can be collected between
                    // compute and get(). In that case get() returns null and the loop computes
                    // again.
                    tracker = m_trackers.compute(user.getName(), this::computeTrackersValue).get();
                    // If the tracker was collected before it could be retrieved, compute again
                } while (tracker == null);
            }
        }
        // A configuration update may have run before this tracker was stored, so its loop missed it.
        for (QuotaConfiguration current = m_config; tracker != null && current != config; current = m_config) {
            tracker.update(current);
            config = current;
        }
        return tracker == null ? NO_QUOTA : tracker;
    }

    void cleanupGarbage() {
        // Drains every reference queued so far. remove(key, value) removes an entry only if it
        // still maps to this reference, so a newer tracker under the same name survives.
        for (Reference<?> reference = m_garbage.poll(); reference != null; reference = m_garbage.poll()) {
            // If the entry is still in the map, remove the entry
            final TrackerReference tr = (TrackerReference)reference;
            if (tr.m_userName == null) {
                m_anonymousTrackers.remove(tr);
            } else {
                m_trackers.remove(tr.m_userName, tr);
            }
        }
    }

    private TrackerReference computeTrackersValue(String userName, TrackerReference current) {
        // A cleared reference is treated like a missing one and replaced.
        if (current == null || current.get() == null) {
            // If there is no current reference, or current reference has been cleared
            // then create a new tracker and add to the map of trackers
            // Note that the tracker must be retained outside its reference...
            return createNewReference(createNewTracker(userName));
        } else {
            return current;
        }
    }

    private TrackerReference createNewReference(final QuotaTrackerImpl tracker) {
        return new TrackerReference(tracker, m_garbage);
    }

    private QuotaTrackerImpl createNewTracker(String userName) {
        return new QuotaTrackerImpl(userName, m_config);
    }

    private void updateTrackerConfig(TrackerReference reference) {
        final QuotaTrackerImpl tracker = reference.get();
        if (tracker != null) {
            tracker.update(m_config);
        }
    }

    /**
     * Enqueued on m_garbage once its tracker is collected, which is what cleanupGarbage drains.
     */
    private static final class TrackerReference extends WeakReference<QuotaTrackerImpl> {
        final String m_userName; // needed for cleanup, key no longer available
        TrackerReference(final QuotaTrackerImpl tracker, ReferenceQueue<? super QuotaTracker> queue) {
            super(tracker, queue);
            m_userName = tracker.getUserName();
        }
    }
}
