/*
 * Models a version range as optional min and max strings, where null means that side is open, and
 * renders it as readable text. The nested Version parses a string into major, minor and point
 * numbers. Levels that are not given are filled with a pad value, zero for a lower bound or
 * Integer.MAX_VALUE for an upper one, which makes them act as wildcards when VersionValidation
 * compares them.
 */
package org.galdevo.license;

import java.util.List;

/**
 * Represents a range of versions that can be indicated in the permit.
 */
public class VersionRange {

    public final String min;
    public final String max;

    public VersionRange(String min, String max) {
        this.min = min;
        this.max = max;
    }

    /**
     * ("1.0","1.0") gives "1.0", ("1.0","2.0") gives "1.0 to 2.0", (null,"2.0") gives "up to 2.0",
     * and both null give "any".
     */
    @Override
    public String toString() {
        String item;
        if (min != null && max != null) {
            if (min.equals(max)) {
                item = min;
            } else {
                item = String.format("%s to %s", min, max);
            }
        } else if (max != null) {
            item = String.format("up to %s", max);
        } else if (min != null) {
            item = String.format("%s and up", min);
        } else {
            item = "any";
        }
        return item;
    }

    /**
     * A null or empty list yields null rather than "". Otherwise the ranges are joined with ", ".
     */
    public static String listToString(List<VersionRange> list) {
        String str = null;
        if (list != null && !list.isEmpty()) {
            str = "";
            String sep = "";
            for (VersionRange range : list) {
                str += sep + range;
                sep = ", ";
            }
        }
        return str;
    }

    /**
     * Version in major, minor, point levels, which may be wildcarded
     *
     */
    static class Version {
        final int[] v = new int[3];
        final int pad;

        Version(String str) {
            this(str, false);
        }

        /**
         * Padding with Integer.MAX_VALUE lets "2" as an upper bound become 2.MAX.MAX, so 2.9.9
         * still falls at or below it.
         */
        Version(String str, boolean high) {
            pad = high ? Integer.MAX_VALUE : 0;
            v[2] = v[1] = v[0] = pad;

            if (str != null && !str.isEmpty()) {
                digest(str);
            }
        }

        /**
         * Walks from point up to major and skips trailing levels equal to pad: {1,2,0} with pad 0
         * prints "1.2", {1,0,3} prints "1.0.3", and all padded prints "any".
         */
        @Override
        public String toString() {
            String out = "";
            String sep = "";
            for (int k = 2; k >= 0; k--) {
                if (!out.isEmpty() || v[k] != pad) {
                    out = v[k] + sep + out;
                    sep = ".";
                }
            }
            return out.isEmpty() ? "any" : out;
        }

        /**
         * Cuts at the first '-' and parses levels until one is not all digits: "3.1-beta" gives
         * 3.1, and "4.x.2" gives only 4.
         */
        private void digest(String in) {
            int ix = in.indexOf('-');
            if (ix >= 0) {
                in = in.substring(0, ix);
            }
            String[] part = in.split("\\.", -1);
            for (int k = 0; k < 3 && k < part.length && part[k].matches("^\\d+$"); k++) {
                v[k] = Integer.parseInt(part[k]);
            }
        }
    } // end Version
}
