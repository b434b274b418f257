/* Stands in for the server core: what the rest of the server asks of the running host. */
package org.galdevo;

public interface GaldeVoInterface {
    String getVersionString();
}
