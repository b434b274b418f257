/* Stands in for the server core: the catalog commands a DR peer must agree with, and their CRC. */
package org.galdevo.catalog;

public class DRCatalogCommands {
    public final long crc;
    /** Base64 of the compressed catalog commands. */
    public final String commands;

    public DRCatalogCommands(long crc, String commands) {
        this.crc = crc;
        this.commands = commands;
    }
}
