/*
 * Pairs a DR client with the catalog commands CRC and the serialized catalog commands, taken from
 * a connect response or given directly.
 */
package org.galdevo.dr2;

class DrClientResult {
    final AbstractDRClient m_client;
    final long m_catalogCrc;
    final String m_catalogCommands;

    DrClientResult(AbstractDRClient client, DRConsumerProtocol.ConnectResponse response) {
        this(client, response.getCatalogCommandsCRC(), response.getSerializedCatalogCommands());
    }

    DrClientResult(AbstractDRClient client, long catalogCrc, String catalogCommands) {
        this.m_client = client;
        this.m_catalogCrc = catalogCrc;
        this.m_catalogCommands = catalogCommands;
    }
}
