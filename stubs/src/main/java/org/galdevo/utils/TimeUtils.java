/* Stands in for the server core: reads a time with an optional unit suffix. */
package org.galdevo.utils;

import java.util.concurrent.TimeUnit;

public class TimeUtils {
    /**
     * Reads a number with an optional unit suffix (ms, s, m, h, d; none means the default unit)
     * and converts it to the target unit.
     */
    public static int convertIntTimeAndUnit(String value, TimeUnit targetUnit, TimeUnit defaultUnit) {
        String v = value.trim().toLowerCase();
        TimeUnit unit = defaultUnit;
        String number = v;
        if (v.endsWith("ms")) {
            unit = TimeUnit.MILLISECONDS;
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("s")) {
            unit = TimeUnit.SECONDS;
            number = v.substring(0, v.length() - 1);
        } else if (v.endsWith("m")) {
            unit = TimeUnit.MINUTES;
            number = v.substring(0, v.length() - 1);
        } else if (v.endsWith("h")) {
            unit = TimeUnit.HOURS;
            number = v.substring(0, v.length() - 1);
        } else if (v.endsWith("d")) {
            unit = TimeUnit.DAYS;
            number = v.substring(0, v.length() - 1);
        }
        return (int) targetUnit.convert(Long.parseLong(number.trim()), unit);
    }
}
