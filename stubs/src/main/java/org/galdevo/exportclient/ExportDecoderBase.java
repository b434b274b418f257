/* Stands in for the server core: the per-source decoder an export client hands rows to. */
package org.galdevo.exportclient;

import org.galdevo.export.AdvertisedDataSource;

public abstract class ExportDecoderBase {

    /** Thrown by a decoder to have the whole block exported again. */
    public static class RestartBlockException extends Exception {
        private static final long serialVersionUID = 1L;
        public final boolean requestBackoff;

        public RestartBlockException(boolean requestBackoff) {
            this.requestBackoff = requestBackoff;
        }

        public RestartBlockException(String msg, boolean requestBackoff) {
            super(msg);
            this.requestBackoff = requestBackoff;
        }

        public RestartBlockException(String msg, Throwable cause, boolean requestBackoff) {
            super(msg, cause);
            this.requestBackoff = requestBackoff;
        }
    }

    protected final AdvertisedDataSource m_source;
    private ExportRowSchema m_schema;

    protected ExportDecoderBase(AdvertisedDataSource source) {
        m_source = source;
    }

    public ExportRowSchema getExportRowSchema() {
        return m_schema;
    }

    public void setExportRowSchema(ExportRowSchema schema) {
        m_schema = schema;
    }

    public void onBlockStart(ExportRow row) throws RestartBlockException {
    }

    public abstract boolean processRow(ExportRow row) throws RestartBlockException;

    public void onBlockCompletion(ExportRow row) throws RestartBlockException {
    }

    public void pause() {
    }

    public void resume() {
    }

    public abstract void sourceNoLongerAdvertised(AdvertisedDataSource source);
}
