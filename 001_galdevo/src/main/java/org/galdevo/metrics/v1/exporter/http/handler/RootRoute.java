/*
 * Answers only the root path, compared ignoring case, with a plain-text hint pointing to the
 * metrics path.
 */
package org.galdevo.metrics.v1.exporter.http.handler;

import java.util.List;
import java.util.Map;

/** Default route returning information when root path is called. */
public class RootRoute implements RouteHandler {

    @Override
    public boolean accepts(String path) {
        return "/".equalsIgnoreCase(path);
    }

    @Override
    public void handle(ResponseWriter writer, Map<String, List<String>> parameters) {
        writer.writeTextResponseAndClose("Please use\n/metrics path");
    }
}
