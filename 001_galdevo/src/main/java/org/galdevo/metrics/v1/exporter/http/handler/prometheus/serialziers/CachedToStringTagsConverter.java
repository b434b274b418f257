/*
 * Renders a Tags set as a Prometheus label fragment and caches it by tag id, so rows with the same
 * tags skip re-rendering. Each label is written as ,name="value" with a leading comma, so the
 * fragment must follow other labels inside the braces.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.exporter.utils.TextBuilder;
import org.galdevo.metrics.v1.internal.TagId;

public class CachedToStringTagsConverter {
    static final int TAG_CACHE_MAX_SIZE = 1000;
    /**
     * The map keeps insertion order, so when a put makes it hold 1001 entries, the entry inserted
     * earliest is dropped even if it was read recently.
     */
    final Map<TagId, String> tagStrings = new LinkedHashMap<TagId, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > TAG_CACHE_MAX_SIZE;
        }
    };
    private static final EnumMap<VoltTag, String> TAG_LOWER_CASE_NAMES = new EnumMap<>(Arrays
            .stream(VoltTag.values())
            .collect(Collectors.toMap(Function.identity(), e -> e.name().toLowerCase())));

    /**
     * One scratch buffer is reused on every cache miss, so calls on one instance must not overlap.
     */
    private final TextBuilder tagStringTmp = new TextBuilder();

    public void appendSingleTag(TextBuilder textBuilder, VoltTag voltTag, Object o) {
        textBuilder.append(",")
                .append(TAG_LOWER_CASE_NAMES.get(voltTag))
                .append("=\"")
                .append(o.toString())
                .append("\"");
    }

    public String getTagStringWithCache(Tags tags) {
        String result = tagStrings.get(tags.getId());
        if (result == null) {
            tagStringTmp.clear();
            // A Tags with no entries yields an empty string, which is cached like any other.
            tags.forEach((voltTag, o1) -> appendSingleTag(tagStringTmp, voltTag, o1));
            result = tagStringTmp.toString();
            tagStrings.put(tags.getId(), result);
        }
        return result;
    }
}
