/*
 * Counts the metrics declared in VoltMetric by type, either across all metrics or only for those
 * whose names start with given prefixes. The buffer and heap estimators use these counts to size
 * storage.
 */
package org.galdevo.metrics.v1.internal.catalog;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltMetricType;

public class MetricsUtil {
    static final int BYTES_IN_MEGABYTE = 1024 * 1024;
    private static final int TYPES_COUNT = VoltMetricType.values().length;

    /**
     * Types with no metrics are absent from the resulting map rather than mapped to 0.
     */
    static Map<VoltMetricType, Integer> groupMetricsByType() {
        return Arrays.stream(VoltMetric.values())
                .collect(Collectors.groupingBy(VoltMetric::getType, Collectors.reducing(0, e -> 1, Integer::sum)));
    }

    /**
     * Returns an array indexed by type ordinal; for example, createGroup("TOPIC") counts each
     * metric whose name begins with TOPIC under its type. With no prefixes, startsWithAny matches
     * nothing and every slot stays 0.
     */
    static int[] createGroup(String... prefixes) {
        int[] groups = new int[TYPES_COUNT];
        for (VoltMetric metric : VoltMetric.values()) {
            String name = metric.name();
            if (StringUtils.startsWithAny(name, prefixes)) {
                groups[metric.getType().ordinal()]++;
            }
        }
        return groups;
    }
}
