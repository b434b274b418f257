/* Stands in for the server core: the base of export clients, loaded by class name. */
package org.galdevo.exportclient;

import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;

public abstract class ExportClientBase {

    public enum DecodingPolicy {
        BY_PARTITION_TABLE, BY_TABLE
    }

    protected String m_targetName;
    protected boolean m_runEverywhere;

    public abstract void configure(Properties config) throws Exception;

    public abstract ExportDecoderBase constructExportDecoder(AdvertisedDataSource source);

    public void setTargetName(String targetName) {
        m_targetName = targetName;
    }

    public String getTargetName() {
        return m_targetName;
    }

    public boolean isRunEverywhere() {
        return m_runEverywhere;
    }

    public DecodingPolicy getDecodingPolicy() {
        return DecodingPolicy.BY_PARTITION_TABLE;
    }

    public void shutdown() {
    }
}
