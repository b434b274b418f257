package org.galdevo.metrics.v1.exporter.http.handler.prometheus.serialziers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.galdevo.metrics.v1.api.VoltMetric;

public class PrometheusUnitRenderer {
    private static final long NANOSECONDS_IN_SECONDS = TimeUnit.SECONDS.toNanos(1);
    private static final long MILLISECONDS_IN_SECOND = TimeUnit.SECONDS.toMillis(1);
    private static final long MICROSECONDS_IN_SECONDS = TimeUnit.SECONDS.toMicros(1);

    /**
     * Nine fraction digits are enough to show single nanoseconds. Trailing zeros are dropped, so
     * 1500 microseconds gives 0.0015 and 2000 milliseconds gives 2. The point is a point in
     * every locale, as the Prometheus text format requires.
     */
    private final DecimalFormat prometheusTimeFormatter =
            new DecimalFormat("#.#########", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public CharSequence render(VoltMetric metric, long value) {
        switch (metric.getUnit()) {
            case NANOSECONDS:
                return convertToSeconds(NANOSECONDS_IN_SECONDS, value);
            case MICROSECONDS:
                return convertToSeconds(MICROSECONDS_IN_SECONDS, value);
            case MILLISECONDS:
                return convertToSeconds(MILLISECONDS_IN_SECOND, value);
            // Values in other units are written as plain integers.
            default:
                return Long.toString(value);
        }
    }

    private CharSequence convertToSeconds(long unitInSeconds, long value) {
        // Division is done in double, so values above 2^53 lose precision.
        double result = (double) value / unitInSeconds;
        return prometheusTimeFormatter.format(result);
    }
}
