package org.galdevo.metrics.v1.api;

public enum VoltMetricType {
    GAUGE("gauge"), // near-instantaneous value that ebbs and flows
    COUNTER("counter"), // counter that monotonically increases
    HISTOGRAM("histogram"),
    /**
     * Printed as "info", not "metadata", so the printable name differs from the constant name.
     */
    METADATA("info");

    private final String printableName;

    VoltMetricType(String printableName) {
        this.printableName = printableName;
    }

    public String getPrintableName() {
        return printableName;
    }
}
