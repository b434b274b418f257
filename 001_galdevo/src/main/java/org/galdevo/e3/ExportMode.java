package org.galdevo.e3;

/**
 * How export runs on this host; the e3 manager always runs in ADVANCED mode.
 */
public enum ExportMode {
    BASIC, ADVANCED
}
