/* Stands in for the server core: the host's entry point and its process-wide statics. */
package org.galdevo;

import org.voltcore.logging.VoltLogger;

public class GaldeVo {

    private static final VoltLogger hostLog = new VoltLogger("HOST");

    private static volatile GaldeVoInterface s_instance;
    private static volatile boolean s_simulateExit = false;

    /** Thrown by exit and the crash methods instead of ending the process, once setSimulatedExit(true). */
    public static class SimulatedExitException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int m_status;

        public SimulatedExitException(int status) {
            super("Simulated exit with status " + status);
            m_status = status;
        }

        public int getStatus() {
            return m_status;
        }
    }

    public static GaldeVoInterface instance() {
        return s_instance;
    }

    public static void setInstanceForTest(GaldeVoInterface instance) {
        s_instance = instance;
    }

    public static void setSimulatedExit(boolean simulate) {
        s_simulateExit = simulate;
    }

    /** Ends the process with the given status (or throws SimulatedExitException when simulated). */
    public static void exit(int status) {
        if (s_simulateExit) {
            throw new SimulatedExitException(status);
        }
        System.exit(status);
        throw new AssertionError("unreachable");
    }

    public static void crashLocalGaldeVo(String errMsg) {
        crashLocalGaldeVo(errMsg, false, null);
    }

    /** Logs the reason and ends this process; never returns. */
    public static void crashLocalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        hostLog.fatal(errMsg, stackTrace ? t : null);
        if (!stackTrace && t != null) {
            hostLog.fatal(t.toString());
        }
        exit(-1);
    }
}
