/* Stands in for the server core: the SNMP trap sender (no traps are sent here). */
package org.galdevo.snmp;

public interface SnmpTrapSender {
    void streamBlocked(String message);
}
