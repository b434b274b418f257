/* Stands in for the server core: the execution engine's task kinds. */
package org.galdevo.jni;

public abstract class ExecutionEngine {
    public enum TaskType {
        ELASTIC_CHANGE
    }
}
