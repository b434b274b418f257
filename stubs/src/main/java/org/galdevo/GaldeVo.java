/* Stands in for the server core: the host's entry point and its crash calls. */
package org.galdevo;

import org.voltcore.logging.VoltLogger;

public class GaldeVo {
    private static final VoltLogger LOG = new VoltLogger("HOST");
    private static GaldeVoInterface singleton = new RealGaldeVo();

    public static GaldeVoInterface instance() {
        return singleton;
    }

    // A crash ends the host; here it is thrown so that nothing after it runs.
    public static void crashGlobalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        LOG.fatal(errMsg, t);
        throw new IllegalStateException(errMsg, t);
    }
}
