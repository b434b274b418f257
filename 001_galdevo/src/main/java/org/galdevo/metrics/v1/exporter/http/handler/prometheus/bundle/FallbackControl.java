package org.galdevo.metrics.v1.exporter.http.handler.prometheus.bundle;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource bundle control that falls back to the US locale for any locale other than US.
 */
public class FallbackControl extends ResourceBundle.Control {
    public static FallbackControl INSTANCE = new FallbackControl();
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // Returning null for US ends the fallback chain. Any other locale falls back to the US
        // bundle.
        if (locale.equals(Locale.US)) {
            return null;
        } else {
            return Locale.US;
        }
    }
}
