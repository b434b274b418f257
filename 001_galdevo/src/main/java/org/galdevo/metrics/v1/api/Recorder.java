/*
 * Marks a type with the RecorderContext it records metrics for; its source retention keeps it out
 * of runtime reflection.
 */
package org.galdevo.metrics.v1.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
@Documented
public @interface Recorder {
    RecorderContext value();
}
