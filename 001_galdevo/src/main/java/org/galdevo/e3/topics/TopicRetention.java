package org.galdevo.e3.topics;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.galdevo.catalog.Topic;

/**
 * The retention of a topic: by time (limit in ms), by size (limit in bytes) or compaction. A
 * retention made with the no-argument constructor stands for "no policy yet" and differs from
 * every parsed one.
 */
public class TopicRetention {

    /** Catalog values of Topic.retentionPolicy: 0 time, 1 size, 2 compact. */
    public enum Policy {
        TIME, SIZE, COMPACT, NONE
    }

    private final Policy m_policy;
    private final long m_limit;
    private final String m_unit;
    private final long m_effectiveLimit;

    public TopicRetention() {
        m_policy = Policy.NONE;
        m_limit = -1;
        m_unit = "";
        m_effectiveLimit = -1;
    }

    private TopicRetention(Policy policy, long limit, String unit) {
        m_policy = policy;
        m_limit = limit;
        m_unit = unit;
        m_effectiveLimit = effectiveLimit(policy, limit, unit);
    }

    /**
     * Parses the retention of a catalog topic. The unit may carry the limit itself ("7 dy"); time
     * units are mn, hr, dy, wk, mo, yr, size units KB, MB, GB.
     */
    public static TopicRetention parse(Topic topic) {
        Policy policy;
        switch (topic.getRetentionpolicy()) {
        case 0:
            policy = Policy.TIME;
            break;
        case 1:
            policy = Policy.SIZE;
            break;
        case 2:
            policy = Policy.COMPACT;
            break;
        default:
            throw new IllegalArgumentException("Invalid retention policy " + topic.getRetentionpolicy()
                    + " of topic " + topic.getTypeName());
        }
        String unit = topic.getRetentionunit();
        long limit = topic.getRetentionlimit();
        if (unit == null || unit.trim().isEmpty()) {
            unit = TopicUtils.TOPIC_DEFAULT_RETENTION;
        }
        String[] parts = unit.trim().split("\\s+");
        if (parts.length == 2) {
            limit = Long.parseLong(parts[0]);
            unit = parts[1];
        }
        return new TopicRetention(policy, limit, unit.trim());
    }

    private static long effectiveLimit(Policy policy, long limit, String unit) {
        String u = unit.toLowerCase(Locale.ROOT);
        switch (policy) {
        case TIME:
            switch (u) {
            case "mn":
                return TimeUnit.MINUTES.toMillis(limit);
            case "hr":
                return TimeUnit.HOURS.toMillis(limit);
            case "dy":
                return TimeUnit.DAYS.toMillis(limit);
            case "wk":
                return TimeUnit.DAYS.toMillis(7 * limit);
            case "mo":
                return TimeUnit.DAYS.toMillis(30 * limit);
            case "yr":
                return TimeUnit.DAYS.toMillis(365 * limit);
            default:
                throw new IllegalArgumentException("Invalid time retention unit: " + unit);
            }
        case SIZE:
            switch (u) {
            case "kb":
                return limit * 1024L;
            case "mb":
                return limit * 1024L * 1024L;
            case "gb":
                return limit * 1024L * 1024L * 1024L;
            default:
                throw new IllegalArgumentException("Invalid size retention unit: " + unit);
            }
        default:
            return limit;
        }
    }

    public Policy getPolicy() {
        return m_policy;
    }

    /** Milliseconds for TIME, bytes for SIZE. */
    public long getEffectiveLimit() {
        return m_effectiveLimit;
    }

    @Override
    public String toString() {
        return m_policy == Policy.NONE ? "NONE" : m_policy + " " + m_limit + " " + m_unit;
    }
}
