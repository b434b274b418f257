package org.galdevo.licensing;

import java.time.Instant;

/**
 * The server's view of its license.
 */
public interface Licensing {

    boolean useCoreLimit();

    int getHostOrCoreLimit();

    /** Null when the license does not expire. */
    Instant getLicenseExpirationDate();
}
