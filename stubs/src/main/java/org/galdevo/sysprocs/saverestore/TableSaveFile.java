/* Stands in for the server core: reads one table's snapshot file (.vpt). Layout of this stand-in:
 * [int version 1][byte completed][long txnId][byte replicated][int name length][UTF-8 name]
 * then chunks {[int partitionId][int length][table bytes]} up to the end of the file. */
package org.galdevo.sysprocs.saverestore;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.voltcore.memory.DBBPool;

public class TableSaveFile {
    private final DataInputStream m_in;
    private final boolean m_completed;
    private final long m_txnId;
    private final boolean m_replicated;
    private final String m_tableName;
    private final Set<Integer> m_relevantPartitions;
    private DBBPool.BBContainer m_next;

    /** relevantPartitions null reads every partition's chunks. */
    public TableSaveFile(FileInputStream fis, int maxChunks, Integer[] relevantPartitions) throws IOException {
        // maxChunks is ignored in this stub, which reads a chunk only when the one before it is
        // taken, while the server core reads up to that many chunks ahead on a separate thread.
        m_in = new DataInputStream(fis);
        int version = m_in.readInt();
        if (version != 1) {
            throw new IOException("Unknown table save file version " + version);
        }
        m_completed = m_in.readByte() != 0;
        m_txnId = m_in.readLong();
        m_replicated = m_in.readByte() != 0;
        byte[] name = new byte[m_in.readInt()];
        m_in.readFully(name);
        m_tableName = new String(name, StandardCharsets.UTF_8);
        m_relevantPartitions = relevantPartitions == null ? null : new HashSet<>(Arrays.asList(relevantPartitions));
        m_next = readChunk();
    }

    private DBBPool.BBContainer readChunk() throws IOException {
        while (true) {
            int partitionId;
            try {
                partitionId = m_in.readInt();
            } catch (EOFException e) {
                return null;
            }
            // The chunk bytes are accepted as written, with no checksum check, unlike the server
            // core, which checks each chunk's CRC.
            byte[] data = new byte[m_in.readInt()];
            m_in.readFully(data);
            if (m_relevantPartitions == null || m_relevantPartitions.contains(partitionId)) {
                DBBPool.BBContainer cont = DBBPool.allocateDirect(data.length);
                cont.b().put(data).flip();
                return cont;
            }
        }
    }

    public String getTableName() {
        return m_tableName;
    }

    public long getTxnId() {
        return m_txnId;
    }

    public boolean isReplicated() {
        return m_replicated;
    }

    public boolean getCompleted() {
        return m_completed;
    }

    public boolean hasMoreChunks() {
        return m_next != null;
    }

    /** The next chunk (owned by the caller), or null. */
    public DBBPool.BBContainer getNextChunk() throws IOException {
        DBBPool.BBContainer chunk = m_next;
        m_next = chunk == null ? null : readChunk();
        return chunk;
    }

    public void close() throws IOException {
        m_in.close();
    }
}
