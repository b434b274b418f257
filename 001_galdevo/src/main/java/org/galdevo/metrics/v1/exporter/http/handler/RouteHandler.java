package org.galdevo.metrics.v1.exporter.http.handler;

import java.util.List;
import java.util.Map;

/** Interface used to handle incoming requests. */
public interface RouteHandler {

    /**
     * Returns true if this handler serves the given path, query excluded.
     */
    boolean accepts(String path);
    /**
     * Called only after accepts returned true. Parameters map each name to all its values.
     */
    void handle(ResponseWriter writer, Map<String, List<String>> parameters);
}
