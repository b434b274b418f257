/* Stands in for the server core: a task queued for an execution site. */
package org.galdevo.iv2;

public abstract class SiteTasker {
    public abstract void run();
}
