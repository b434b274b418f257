/*
 * Extends Observer with test-visible operations that clear the tracked metrics or reset all of
 * them.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;

import org.galdevo.metrics.v1.api.Observer;

public interface ObserverInternal extends Observer {

    /**
     * Clear the tracked metrics.
     */
    @VisibleForTesting
    void clear();

    @VisibleForTesting
    void resetAll();
}
