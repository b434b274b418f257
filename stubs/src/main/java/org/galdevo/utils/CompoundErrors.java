/* Stands in for the server core: collects validation error messages. */
package org.galdevo.utils;

import java.util.ArrayList;
import java.util.List;

public class CompoundErrors {
    private final List<String> m_messages = new ArrayList<>();

    public void addErrorMessage(String message) {
        m_messages.add(message);
    }

    public boolean hasErrors() {
        return !m_messages.isEmpty();
    }

    public String getErrorMessage() {
        return String.join("\n", m_messages);
    }
}
