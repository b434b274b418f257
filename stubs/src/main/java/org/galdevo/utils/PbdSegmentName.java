/* Stands in for the server core: names of deque segment files, "<nonce>_<segment id>.pbd". */
package org.galdevo.utils;

import java.io.File;

import org.voltcore.logging.VoltLogger;

public final class PbdSegmentName {

    public static final String EXTENSION = ".pbd";

    public enum Result {
        OK, NOT_PBD, INVALID_NAME
    }

    public final Result m_result;
    public final File m_file;
    public final String m_nonce;
    public final long m_id;

    private PbdSegmentName(Result result, File file, String nonce, long id) {
        m_result = result;
        m_file = file;
        m_nonce = nonce;
        m_id = id;
    }

    public static String createName(String nonce, long id) {
        return String.format("%s_%010d%s", nonce, id, EXTENSION);
    }

    public static PbdSegmentName parseFile(VoltLogger log, File file) {
        String name = file.getName();
        if (!name.endsWith(EXTENSION)) {
            return new PbdSegmentName(Result.NOT_PBD, file, null, -1);
        }
        String base = name.substring(0, name.length() - EXTENSION.length());
        int index = base.lastIndexOf('_');
        if (index <= 0) {
            return new PbdSegmentName(Result.INVALID_NAME, file, null, -1);
        }
        try {
            long id = Long.parseLong(base.substring(index + 1));
            return new PbdSegmentName(Result.OK, file, base.substring(0, index), id);
        } catch (NumberFormatException e) {
            if (log != null) {
                log.warn("Invalid segment name " + name);
            }
            return new PbdSegmentName(Result.INVALID_NAME, file, null, -1);
        }
    }
}
