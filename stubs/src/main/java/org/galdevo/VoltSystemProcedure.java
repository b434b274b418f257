/* Stands in for the server core: a system procedure (the status it reports on success). */
package org.galdevo;

public class VoltSystemProcedure {
    public static final long STATUS_OK = 0;
}
