/* Stands in for the server core: what a snapshot request saves. */
package org.galdevo.sysprocs.saverestore;

import java.util.List;

import org.galdevo.SnapshotTableInfo;

public class SnapshotRequestConfig {
    public final List<SnapshotTableInfo> tables;
    public final HiddenColumnFilter hiddenColumnFilter;

    public SnapshotRequestConfig(List<SnapshotTableInfo> tables, HiddenColumnFilter hiddenColumnFilter) {
        this.tables = tables;
        this.hiddenColumnFilter = hiddenColumnFilter;
    }
}
