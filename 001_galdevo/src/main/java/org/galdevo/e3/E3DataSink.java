package org.galdevo.e3;

/**
 * Receives the notifications of a data source reader: rows arrived, or polling may resume.
 */
public interface E3DataSink {

    /** Rows [startSeqNo, lastSeqNo] are available. */
    void onData(long startSeqNo, long lastSeqNo);

    void resumePolling();
}
