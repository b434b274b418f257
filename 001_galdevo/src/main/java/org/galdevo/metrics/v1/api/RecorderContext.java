/*
 * Areas of the system that a Recorder annotation can name.
 */
package org.galdevo.metrics.v1.api;

public enum RecorderContext {
    BALANCER,
    DR,
    EXPORTER,
    EXTERNAL_NETWORK,
    INTERNAL_NETWORK,
    IMPORTER,
    METRICS,
    SCHEDULER,
    SITE,
    SNAPSHOT,
    SYSTEM
}
