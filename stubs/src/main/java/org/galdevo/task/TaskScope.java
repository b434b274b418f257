/* Stands in for the server core: where a task runs (once in the database, on every host, on every partition). */
package org.galdevo.task;

public enum TaskScope {
    DATABASE, HOSTS, PARTITIONS
}
