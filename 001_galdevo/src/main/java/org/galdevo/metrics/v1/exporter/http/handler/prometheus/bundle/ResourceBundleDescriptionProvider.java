/*
 * Returns a metric's help text, looked up by the metric's enum constant name through a function
 * that by default reads a resource bundle with US-locale fallback; an absent key falls back to the
 * ERROR_NOHELP entry.
 */
package org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle;

import com.google.common.annotations.VisibleForTesting;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.galdevo.metrics.v1.api.VoltMetric;

public class ResourceBundleDescriptionProvider {
    public static final String NO_HELP_ENTRY_NAME = "ERROR_NOHELP";
    private static final String HELP_RESOURCE_BUNDLE_NAME = "org/galdevo/metrics/v1/exporter/http/handler/prometheus/bundle/helpMessages";
    private final Function<String, String> helpResourceBundle;

    public ResourceBundleDescriptionProvider() {
        // Binding getString loads the bundle once, here; getString throws MissingResourceException
        // for an absent key, which getDescription relies on.
        this(ResourceBundle.getBundle(HELP_RESOURCE_BUNDLE_NAME, FallbackControl.INSTANCE)::getString);
    }

    @VisibleForTesting
    public ResourceBundleDescriptionProvider(Function<String, String> helpResourceBundle) {
        this.helpResourceBundle = helpResourceBundle;
    }

    public String getDescription(VoltMetric metric) {
        try {
            return helpResourceBundle.apply(metric.name());
        } catch (MissingResourceException e) {
            // If ERROR_NOHELP is also absent, this second exception propagates to the caller.
            return helpResourceBundle.apply(NO_HELP_ENTRY_NAME);
        }
    }
}
