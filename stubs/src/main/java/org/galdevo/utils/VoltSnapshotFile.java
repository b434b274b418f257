/* Stands in for the server core: a file or directory of snapshot files. */
package org.galdevo.utils;

import java.io.File;

public class VoltSnapshotFile extends File {
    private static final long serialVersionUID = 1L;

    public VoltSnapshotFile(String path) {
        super(path);
    }

    public VoltSnapshotFile(File parent, String child) {
        super(parent, child);
    }
}
