/* Stands in for the server core: the kinds of statistics @Statistics answers. */
package org.galdevo;

public enum StatsSelector {
    STARVATION, QUEUE, QUEUEPRIORITY
}
