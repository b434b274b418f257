/* Stands in for the server core: operations of @ExportControl / @TopicControl. */
package org.galdevo.export;

public enum StreamControlOperation {
    RELEASE, DRAIN, ENABLE, DISABLE;
}
