package org.galdevo.elastic;

/**
 * Kind of elastic scale operation, with the description shown to users. DRProducer compares the
 * description of REMOVE with "Contracting", so these texts must not change.
 */
public enum ElasticOperation {
    NONE("None"),
    JOIN("Expanding"),
    REMOVE("Contracting");

    private final String m_description;

    ElasticOperation(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }
}
