/*
 * Checks version strings against bounds. The subject and the low bound are padded with zeros and
 * the high bound with Integer.MAX_VALUE, then the three levels are compared in order from major
 * down.
 */
package org.galdevo.license;

import java.util.List;

/**
 * Version constraint validation
 *
 */
public class VersionValidation {

    /**
     * inRange("3.1","3",null) compares 3.1.0 with the low 3.0.0 and the high MAX.MAX.MAX, so it
     * returns true.
     */
    public static boolean inRange(String subject, String lowVer, String highVer) {
        VersionRange.Version subj = new VersionRange.Version(subject);
        VersionRange.Version low = new VersionRange.Version(lowVer, false);
        VersionRange.Version high = new VersionRange.Version(highVer, true);
        return compare(subj, low) >= 0 && compare(subj, high) <= 0;
    }

    public static boolean inRange(String subject, VersionRange range) {
        return inRange(subject, range.min, range.max);
    }

    /**
     * Every range is checked with no early exit; a null list gives false.
     */
    public static boolean inSomeRange(String subject, List<VersionRange> rangeList) {
        boolean found = false;
        if (rangeList != null) {
            for (VersionRange range : rangeList) {
                found |= inRange(subject, range);
            }
        }
        return found;
    }

    /**
     * matches("2.4.1","2.4") is true because the upper bound pads to 2.4.MAX.
     */
    public static boolean matches(String subject, String object) {
        return inRange(subject, object, object);
    }

    private static int compare(VersionRange.Version subject, VersionRange.Version other) {
        int cmp = 0;
        for (int k = 0; k < 3 && cmp == 0; k++) {
            if (subject.v[k] != other.v[k]) {
                cmp = subject.v[k] < other.v[k] ? -1 : 1;
            }
        }
        return cmp;
    }
}
