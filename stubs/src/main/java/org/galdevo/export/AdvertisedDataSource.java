/* Stands in for the server core: a stream partition as offered to an export client. */
package org.galdevo.export;

public class AdvertisedDataSource {
    public final int partitionId;
    public final String tableName;

    public AdvertisedDataSource(int partitionId, String tableName) {
        this.partitionId = partitionId;
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return tableName + ":" + partitionId;
    }
}
