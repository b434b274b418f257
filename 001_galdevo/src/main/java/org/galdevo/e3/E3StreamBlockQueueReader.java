package org.galdevo.e3;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

/**
 * A named cursor over a stream's persistent deque. Blocks that were peeked stay in a memory deque
 * until polled or popped. Every public read method throws once the reader is closed.
 */
public class E3StreamBlockQueueReader {

    private final String m_readerId;
    private BinaryDeque<PersistedMetadata> m_persistentStorage = null;
    private BinaryDequeReader<PersistedMetadata> m_reader;
    private volatile boolean m_isClosed = false;
    private long m_initialGenerationId;

    /*
     * Local in memory deque of blocks which were peeked from storage, so
     * that the next poll or pop sees them again without rereading from disk.
     */
    private final ArrayDeque<StreamBlock> m_memoryDeque = new ArrayDeque<>();

    public E3StreamBlockQueueReader(String readerId, long initialGenerationId,
            BinaryDeque<PersistedMetadata> persistentStorage) throws IOException
    {
        this(readerId, initialGenerationId, persistentStorage, false);
    }

    public E3StreamBlockQueueReader(String readerId, long initialGenerationId,
            BinaryDeque<PersistedMetadata> persistentStorage, boolean isTransient) throws IOException
    {
        m_readerId = readerId;
        m_initialGenerationId = initialGenerationId;
        m_persistentStorage = persistentStorage;
        m_reader = m_persistentStorage.openForRead(m_readerId, isTransient);
    }

    /**
     * @return true if there is nothing to read. The memory deque is not modified
     * @throws IOException 
     */
    public synchronized boolean isEmpty() throws IOException
    {
        if (m_memoryDeque.isEmpty() && m_reader.isEmpty()) {
            return true;
        }
        return false;
    }

    public synchronized void skipPast(long seqNo) throws IOException {
        // Blocks ending at or before seqNo are discarded. A head block holding seqNo is released
        // up to it. Example: for block 100–109 and seqNo 104, releaseTo(104) is called.
        while (m_memoryDeque.peek() != null) {
            final StreamBlock sb = m_memoryDeque.peek();
            if (seqNo >= sb.lastSequenceNumber()) {
                m_memoryDeque.pop();
                sb.discard();
            } else {
                if (seqNo >= sb.startSequenceNumber()) {
                    sb.releaseTo(seqNo);
                }
                break;
            }
        }
        // The storage cursor is advanced as well, so blocks not yet read are skipped too.
        m_reader.skipPast(seqNo);
    }

    /**
     * Try to get a StreamBlock from storage. Anything moved from storage
     * to memory will need to have it's discard method invoked to release the underlying
     * buffer
     * @return A StreamBlock or null if there isn't one
     * @throws IOException
     */
    private StreamBlock pollPersistentDeque(boolean actuallyPoll) throws IOException
    {
        return pollPersistentDeque(actuallyPoll, Integer.MAX_VALUE);
    }

    private StreamBlock pollPersistentDeque(boolean actuallyPoll, int maxSize) throws IOException
    {
        BinaryDequeReader.Entry<PersistedMetadata> entry = null;
        StreamBlock block = null;

        entry = m_reader.pollEntry(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY, maxSize);
        if (entry != null) {
            // With actuallyPoll set the caller owns the block and must discard it. Otherwise the
            // block is also kept in memory, so the next poll or pop returns the same block.
            block = StreamBlock.from(entry);

            if (!actuallyPoll) {
                assert entry.getExtraHeader() != null;

                m_memoryDeque.offer(block);
            }
        }

        return block;
    }

    public Iterator<StreamBlock> iterator() {
        return iterator(Integer.MAX_VALUE);
    }

    //Lame duck iterator that is racy and shouldn't be used for anything important
    public Iterator<StreamBlock> iterator(final int maxSize) {
        return new Iterator<StreamBlock>() {
            // Memory blocks come first, then blocks read from storage. Each storage block read
            // here is also appended to the memory deque.
            private Iterator<StreamBlock> m_memoryIterator = m_memoryDeque.iterator();
            private StreamBlock m_next;

            @Override
            public boolean hasNext() {
                if (m_next == null) {
                    synchronized (E3StreamBlockQueueReader.this) {
                        if (m_memoryIterator != null && m_memoryIterator.hasNext()) {
                            m_next = m_memoryIterator.next();
                        } else {
                            // The memory iterator is dropped before polling, because polling
                            // appends to the deque it walks.
                            m_memoryIterator = null;
                            try {
                                m_next = pollPersistentDeque(false, maxSize);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
                // A block larger than maxSize ends iteration. It stays in m_next, so every later
                // hasNext also returns false.
                return m_next == null ? false : m_next.totalSize() <= maxSize;
            }

            @Override
            public StreamBlock next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                StreamBlock block = m_next;
                m_next = null;
                return block;
            }

        };
    }

    /**
     * Get the next block without removing it.
     * @return the next block or null if there is none
     * @throws IOException if reading from persistence fails
     */
    public synchronized StreamBlock peek() throws IOException
    {
        if (m_isClosed) {
            throw new IllegalStateException("Peek reader " + m_readerId + " when closed");
        }

        if (m_memoryDeque.peek() != null) {
            return m_memoryDeque.peek();
        }
        return pollPersistentDeque(false);
    }

    /**
     * Get and remove the next block.
     *
     * @return the next block or null if there is none
     * @throws IOException if reading from persistence fails
     */
    public synchronized StreamBlock poll() throws IOException
    {
        if (m_isClosed) {
            throw new IllegalStateException("Poll reader " + m_readerId + " when closed");
        }

        StreamBlock sb = null;

        if (m_memoryDeque.peek() != null) {
            sb = m_memoryDeque.poll();
        } else {
            sb = pollPersistentDeque(true);
        }

        return sb;
    }

    /**
     * Get and remove the next block.
     *
     * @return the next block
     * @throws NoSuchElementException if there is no block
     * @throws IOException if reading from persistence fails
     */
    public synchronized StreamBlock pop() throws IOException
    {
        if (m_isClosed) {
            throw new IllegalStateException("Pop reader " + m_readerId + " when closed");
        }

        if (m_memoryDeque.isEmpty()) {
            StreamBlock sb = pollPersistentDeque(true);
            if (sb == null) {
                throw new NoSuchElementException();
            }
            return sb;
        } else {
            return m_memoryDeque.pop();
        }
    }


    BinaryDequeReader<PersistedMetadata> getReader() {
        return m_reader;
    }

    /**
     * Return the total size in bytes of the blocks held in memory and the data
     * left in the underlying PBD, excluding the per-block headers.
     * @throws IOException
     */
    public synchronized long sizeInBytes() throws IOException
    {
        // Memory blocks count at full size. Storage counts its bytes minus 28 bytes of header per
        // entry. Example: 3 stored entries of 1000 bytes in total count as 916.
        long memoryBlockUsage = 0;
        for (StreamBlock b : m_memoryDeque) {
            memoryBlockUsage += b.totalSize();
        }

        //Subtract the 28 byte header of each block in storage.
        return memoryBlockUsage
                + m_reader.sizeInBytes()
                - 28L * m_reader.getNumObjects();
    }

    public synchronized void close() {
        // Memory blocks are discarded along with the cursor. The closed flag is set last.
        m_persistentStorage.closeCursor(m_readerId);

        for (StreamBlock sb : m_memoryDeque) {
            sb.discard();
        }
        m_memoryDeque.clear();
        m_isClosed = true;
    }

    public boolean isClosed() {
        return m_isClosed;
    }

    public synchronized void reset(BinaryDeque<PersistedMetadata> persistentStorage, long initialGenerationId)
            throws IOException {
        m_initialGenerationId = initialGenerationId;
        m_persistentStorage = persistentStorage;
        // Reopens a non-transient cursor with the same id. The memory deque was already emptied by
        // close.
        m_reader = m_persistentStorage.openForRead(m_readerId);
        m_isClosed = false;
    }

    public synchronized long getInitialGenerationId() {
        return m_initialGenerationId;
    }

    /**
     * Seek to given sequence number.
     */
    public synchronized void seek(long seqNo) throws BinaryDequeReader.NoSuchOffsetException, IOException {
        // Discard all buffers in memory.
        StreamBlock block;
        // Buffered blocks are freed because the cursor is about to move and they would no longer
        // follow it.
        while ((block = m_memoryDeque.poll()) != null) {
            block.free();
        }

        // Find the block which contains this sequence number
        m_reader.seekToSegment(seqNo, BinaryDequeReader.SeekErrorRule.SEEK_AFTER);

        // Drop blocks which end before the requested sequence number.
        while ((block = peek()) != null) {
            if (block.lastSequenceNumber() >= seqNo) {
                break;
            }
            // Example: seeking to 150 frees block 100–149 and stops at block 150–199.
            pop().free();
        }
    }
}
