/*
 * Builds Tags by chaining with() calls that take string, int or long values.
 */
package org.galdevo.metrics.v1.api;

public interface TagsBuilder {

    TagsBuilder with(VoltTag tag, String value);

    TagsBuilder with(VoltTag tag, int value);

    TagsBuilder with(VoltTag tag, long value);

    Tags create();

    Tags emptyTag();

}
