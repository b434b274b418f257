package org.galdevo.metrics.recorder;

/**
 * Implements DRRoleMetricRecorder without declaring any members of its own.
 */
public class NoOpDRRoleMetricRecorder implements DRRoleMetricRecorder {}
