/* Stands in for the server core: a supplier whose get blocks and may throw. */
package org.galdevo.utils;

@FunctionalInterface
public interface BlockingSupplier<T, E extends Exception> {
    T get() throws E, InterruptedException;
}
