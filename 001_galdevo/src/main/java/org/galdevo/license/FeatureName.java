/*
 * Holds the feature-name keys looked up in a license's feature map; License accepts XDCR_ALT in
 * place of XDCR.
 */
package org.galdevo.license;

public class FeatureName {
    public static final String DR = "DR";
    public static final String XDCR = "Active(N)";
    public static final String XDCR_ALT = "XDCR";
    public static final String ARM_CPU = "ARM";
    public static final String IN_SVC_UPGRADE = "In-Service Upgrade";
}
