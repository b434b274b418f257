/* Stands in for the server core: the host's current cluster settings. */
package org.galdevo.settings;

import java.util.concurrent.atomic.AtomicReference;

import com.google_voltpatches.common.base.Supplier;

public class ClusterSettingsRef extends AtomicReference<ClusterSettings> implements Supplier<ClusterSettings> {
    private static final long serialVersionUID = 1L;
}
