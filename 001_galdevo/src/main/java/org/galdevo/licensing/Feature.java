package org.galdevo.licensing;

/**
 * Licensed features the rest of the server may ask about through Licensing.isFeatureAllowed.
 * Each maps to a feature name in the license file.
 */
public enum Feature {
    DR,
    XDCR,
    ARM_CPU,
    IN_SVC_UPGRADE
}
