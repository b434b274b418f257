package org.galdevo.metrics.recorder;

/**
 * Implements DRSchemaMetricRecorder without declaring any members of its own.
 */
public class NoOpDRSchemaMetricRecorder implements DRSchemaMetricRecorder {}
