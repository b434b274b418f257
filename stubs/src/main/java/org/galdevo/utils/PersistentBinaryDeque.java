/* Stands in for the server core: a file-backed BinaryDeque. Each segment file
 * "<nonce>_<segment id>.pbd" holds a header (magic, extra header) and entries
 * (length, start id, end id, timestamp, data). Entries are indexed by id range; cursors read
 * them in id order, and a segment file is deleted once every durable cursor skipped past it. */
package org.galdevo.utils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.voltcore.memory.DBBPool.BBContainer;
import org.voltcore.utils.Pair;

public class PersistentBinaryDeque<M> implements BinaryDeque<M> {

    private static final int MAGIC = 0x50424431;
    private static final int ENTRY_HEADER = 4 + 8 + 8 + 8;
    /** A segment is closed and a new one started once it holds this many bytes. */
    static final long SEGMENT_ROLL_BYTES = 64L * 1024 * 1024;

    public static final OutputContainerFactory UNSAFE_CONTAINER_FACTORY = size -> DBBPool.wrapBB(java.nio.ByteBuffer.allocate(size));

    /** The entry is dropped with every entry after it. */
    public static TruncatorResponse fullTruncateResponse() {
        return new TruncatorResponse(TruncatorResponse.Status.FULL_TRUNCATE, -1);
    }

    /** The entry is replaced by the remaining bytes of the buffer, ending at the given id. */
    public static class ByteBufferTruncatorResponse extends TruncatorResponse {
        private final ByteBuffer m_retained;

        public ByteBufferTruncatorResponse(ByteBuffer retained, long rowId) {
            super(Status.PARTIAL_TRUNCATE, rowId);
            m_retained = retained;
        }

        @Override
        public ByteBuffer getRetainedBuffer() {
            return m_retained;
        }
    }

    /**
     * The entry is replaced by what a DeferredSerialization writes (it keeps its ids); the
     * callback is told how many bytes that is.
     */
    public static class DeferredSerializationTruncatorResponse extends TruncatorResponse {
        public interface Callback {
            void bytesWritten(int bytes);
        }

        private final org.voltcore.network.util.DeferredSerialization m_ds;
        private final Callback m_truncationCallback;

        public DeferredSerializationTruncatorResponse(org.voltcore.network.util.DeferredSerialization ds,
                Callback truncationCallback) {
            super(Status.PARTIAL_TRUNCATE, -1);
            m_ds = ds;
            m_truncationCallback = truncationCallback;
        }

        @Override
        public ByteBuffer getRetainedBuffer() throws IOException {
            ByteBuffer buf = ByteBuffer.allocate(m_ds.getSerializedSize());
            m_ds.serialize(buf);
            buf.flip();
            if (m_truncationCallback != null) {
                m_truncationCallback.bytesWritten(buf.remaining());
            }
            return buf;
        }
    }

    /** Appends what the serialization writes; the number of bytes appended. */
    public synchronized int offer(org.voltcore.network.util.DeferredSerialization ds) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(ds.getSerializedSize());
        ds.serialize(buf);
        buf.flip();
        int size = buf.remaining();
        offer(DBBPool.wrapBB(buf));
        return size;
    }

    public static final class Builder<M> {
        private final String m_nonce;
        private final File m_dir;
        private final VoltLogger m_log;
        private M m_header;
        private BinaryDequeSerializer<M> m_serializer;
        private boolean m_deleteExisting;
        private boolean m_requiresId;

        Builder(String nonce, File dir, VoltLogger log) {
            m_nonce = nonce;
            m_dir = dir;
            m_log = log;
        }

        @SuppressWarnings("unchecked")
        public <N> Builder<N> initialExtraHeader(N header, BinaryDequeSerializer<N> serializer) {
            Builder<N> b = (Builder<N>) this;
            b.m_header = header;
            b.m_serializer = serializer;
            return b;
        }

        /**
         * The flag is ignored and entries are always stored uncompressed, whereas the server
         * core's deque compresses entry data when this is set.
         */
        public Builder<M> compression(boolean compression) {
            return this;
        }

        public Builder<M> deleteExisting(boolean deleteExisting) {
            m_deleteExisting = deleteExisting;
            return this;
        }

        public Builder<M> requiresId(boolean requiresId) {
            m_requiresId = requiresId;
            return this;
        }

        public PersistentBinaryDeque<M> build() throws IOException {
            return new PersistentBinaryDeque<>(this);
        }
    }

    public static <M> Builder<M> builder(String nonce, File dir, VoltLogger log) {
        return new Builder<>(nonce, dir, log);
    }

    private final class Segment {
        final long m_id;
        final File m_file;
        final M m_header;
        final List<EntryMeta> m_entries = new ArrayList<>();
        RandomAccessFile m_writer;

        Segment(long id, M header) {
            m_id = id;
            m_file = new File(m_dir, PbdSegmentName.createName(m_nonce, id));
            m_header = header;
        }
    }

    private final class EntryMeta {
        final Segment m_segment;
        final long m_offset;
        final int m_length;
        final long m_startId;
        final long m_endId;
        final long m_timestamp;

        EntryMeta(Segment segment, long offset, int length, long startId, long endId, long timestamp) {
            m_segment = segment;
            m_offset = offset;
            m_length = length;
            m_startId = startId;
            m_endId = endId;
            m_timestamp = timestamp;
        }

        ByteBuffer read() throws IOException {
            byte[] data = new byte[m_length];
            try (RandomAccessFile raf = new RandomAccessFile(m_segment.m_file, "r")) {
                raf.seek(m_offset);
                raf.readFully(data);
            }
            return ByteBuffer.wrap(data);
        }
    }

    private final class Cursor implements BinaryDequeReader<M> {
        final String m_cursorId;
        final boolean m_transient;
        long m_position = Long.MIN_VALUE;
        long m_released = Long.MIN_VALUE;

        Cursor(String cursorId, boolean isTransient) {
            m_cursorId = cursorId;
            m_transient = isTransient;
        }

        @Override
        public String getCursorId() {
            return m_cursorId;
        }

        private EntryMeta next() {
            Map.Entry<Long, EntryMeta> e = m_entries.floorEntry(m_position);
            if (e != null && e.getValue().m_endId > m_position) {
                return e.getValue();
            }
            e = m_entries.higherEntry(m_position);
            return e == null ? null : e.getValue();
        }

        @Override
        public BBContainer poll(OutputContainerFactory ocf) throws IOException {
            Entry<M> entry = pollEntry(ocf);
            if (entry == null) {
                return null;
            }
            return new BBContainer(entry.getData()) {
                @Override
                public void discard() {
                    entry.release();
                }
            };
        }

        @Override
        public Entry<M> pollEntry(OutputContainerFactory ocf) throws IOException {
            return pollEntry(ocf, Integer.MAX_VALUE);
        }

        @Override
        public Entry<M> pollEntry(OutputContainerFactory ocf, int maxSize) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                EntryMeta meta = next();
                if (meta == null || meta.m_length > maxSize) {
                    return null;
                }
                ByteBuffer data = meta.read();
                BBContainer cont = ocf.getContainer(meta.m_length);
                ByteBuffer b = cont.b();
                b.clear();
                b.put(data);
                b.flip();
                m_position = meta.m_endId;
                final M header = meta.m_segment.m_header;
                return new Entry<M>() {
                    @Override
                    public ByteBuffer getData() {
                        return b;
                    }

                    @Override
                    public M getExtraHeader() {
                        return header;
                    }

                    @Override
                    public void release() {
                        cont.discard();
                    }
                };
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (PersistentBinaryDeque.this) {
                return next() == null;
            }
        }

        @Override
        public void skipPast(long id) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                m_position = Math.max(m_position, id);
                m_released = Math.max(m_released, id);
                deleteReleasedSegments();
            }
        }

        private Collection<EntryMeta> unread() {
            EntryMeta first = next();
            return first == null ? new ArrayList<>() : m_entries.tailMap(first.m_startId, true).values();
        }

        @Override
        public long sizeInBytes() {
            synchronized (PersistentBinaryDeque.this) {
                long size = 0;
                for (EntryMeta m : unread()) {
                    size += m.m_length;
                }
                return size;
            }
        }

        @Override
        public int getNumObjects() {
            synchronized (PersistentBinaryDeque.this) {
                return unread().size();
            }
        }

        @Override
        public void seekToSegment(long entryId, SeekErrorRule rule) throws NoSuchOffsetException {
            synchronized (PersistentBinaryDeque.this) {
                Map.Entry<Long, EntryMeta> e = m_entries.floorEntry(entryId);
                if (e != null && e.getValue().m_endId >= entryId) {
                    m_position = e.getKey() - 1;
                    return;
                }
                if (rule == SeekErrorRule.THROW || (rule == SeekErrorRule.SEEK_AFTER && m_entries.higherEntry(entryId) == null)) {
                    throw new NoSuchOffsetException("No entry holds id " + entryId + " in " + m_nonce);
                }
                m_position = rule == SeekErrorRule.SEEK_AFTER ? entryId - 1 : (e == null ? Long.MIN_VALUE : e.getKey() - 1);
            }
        }
    }

    private final String m_nonce;
    private final File m_dir;
    private final VoltLogger m_log;
    private final BinaryDequeSerializer<M> m_serializer;
    private final boolean m_requiresId;
    private final boolean m_initializedFromExisting;
    private final TreeMap<Long, EntryMeta> m_entries = new TreeMap<>();
    private final TreeMap<Long, Segment> m_segments = new TreeMap<>();
    private final Map<String, Cursor> m_cursors = new HashMap<>();
    private M m_currentHeader;
    private Segment m_active;
    private long m_nextSegmentId = 1;
    private long m_lastId = 0;
    private boolean m_closed;
    private RetentionPolicyType m_retentionType;
    private Object[] m_retentionParams;
    private boolean m_retentionEnforced;
    private long m_retentionDeletionPoint = -1;

    private PersistentBinaryDeque(Builder<M> b) throws IOException {
        m_nonce = b.m_nonce;
        m_dir = b.m_dir;
        m_log = b.m_log;
        m_serializer = b.m_serializer;
        m_requiresId = b.m_requiresId;
        m_currentHeader = b.m_header;
        if (!m_dir.exists() && !m_dir.mkdirs()) {
            throw new IOException("Cannot create " + m_dir);
        }
        boolean existing = false;
        File[] files = m_dir.listFiles();
        if (files != null) {
            for (File f : files) {
                PbdSegmentName name = PbdSegmentName.parseFile(m_log, f);
                if (name.m_result != PbdSegmentName.Result.OK || !m_nonce.equals(name.m_nonce)) {
                    continue;
                }
                if (b.m_deleteExisting) {
                    f.delete();
                } else {
                    loadSegment(name.m_id, f);
                    existing = true;
                }
            }
        }
        m_initializedFromExisting = existing;
    }

    private void loadSegment(long id, File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            if (raf.length() < 8 || raf.readInt() != MAGIC) {
                m_log.warn("Ignoring corrupt segment " + f);
                return;
            }
            byte[] headerBytes = new byte[raf.readInt()];
            raf.readFully(headerBytes);
            M header = (headerBytes.length == 0 || m_serializer == null) ? null
                    : m_serializer.read(ByteBuffer.wrap(headerBytes));
            Segment seg = new Segment(id, header);
            long length = raf.length();
            while (raf.getFilePointer() + ENTRY_HEADER <= length) {
                int len = raf.readInt();
                long start = raf.readLong();
                long end = raf.readLong();
                long ts = raf.readLong();
                long offset = raf.getFilePointer();
                if (offset + len > length) {
                    break;
                }
                raf.seek(offset + len);
                EntryMeta meta = new EntryMeta(seg, offset, len, start, end, ts);
                seg.m_entries.add(meta);
                m_entries.put(start, meta);
                m_lastId = Math.max(m_lastId, end);
            }
            m_segments.put(id, seg);
            m_nextSegmentId = Math.max(m_nextSegmentId, id + 1);
        } catch (EOFException e) {
            m_log.warn("Truncated segment " + f);
        }
    }

    private Segment openSegment(M header) throws IOException {
        Segment seg = new Segment(m_nextSegmentId++, header);
        byte[] headerBytes = new byte[0];
        if (header != null && m_serializer != null) {
            ByteBuffer hb = ByteBuffer.allocate(m_serializer.getMaxSize(header));
            m_serializer.write(header, hb);
            hb.flip();
            headerBytes = new byte[hb.remaining()];
            hb.get(headerBytes);
        }
        seg.m_writer = new RandomAccessFile(seg.m_file, "rw");
        seg.m_writer.setLength(0);
        seg.m_writer.writeInt(MAGIC);
        seg.m_writer.writeInt(headerBytes.length);
        seg.m_writer.write(headerBytes);
        m_segments.put(seg.m_id, seg);
        return seg;
    }

    private EntryMeta append(Segment seg, ByteBuffer data, long startId, long endId, long ts) throws IOException {
        RandomAccessFile w = seg.m_writer;
        w.seek(w.length());
        int len = data.remaining();
        w.writeInt(len);
        w.writeLong(startId);
        w.writeLong(endId);
        w.writeLong(ts);
        long offset = w.getFilePointer();
        byte[] bytes = new byte[len];
        data.duplicate().get(bytes);
        w.write(bytes);
        EntryMeta meta = new EntryMeta(seg, offset, len, startId, endId, ts);
        seg.m_entries.add(meta);
        m_entries.put(startId, meta);
        m_lastId = Math.max(m_lastId, endId);
        return meta;
    }

    private void closeWriter(Segment seg) throws IOException {
        if (seg != null && seg.m_writer != null) {
            seg.m_writer.getFD().sync();
            seg.m_writer.close();
            seg.m_writer = null;
        }
    }

    private void checkOpen() throws IOException {
        if (m_closed) {
            throw new IOException("Deque " + m_nonce + " is closed");
        }
    }

    @Override
    public synchronized void offer(BBContainer object) throws IOException {
        offer(object, m_lastId + 1, m_lastId + 1, System.currentTimeMillis());
    }

    @Override
    public synchronized void offer(BBContainer object, long startId, long endId, long timestamp) throws IOException {
        try {
            checkOpen();
            if (m_requiresId && (startId < 0 || endId < startId)) {
                throw new IOException("Invalid id range " + startId + ".." + endId);
            }
            if (m_active != null && m_active.m_writer.length() > SEGMENT_ROLL_BYTES) {
                closeWriter(m_active);
                m_active = null;
            }
            if (m_active == null) {
                m_active = openSegment(m_currentHeader);
            }
            append(m_active, object.b(), startId, endId, timestamp);
        } finally {
            object.discard();
        }
    }

    @Override
    public synchronized long getFirstId() {
        return m_entries.isEmpty() ? -1 : m_entries.firstKey();
    }

    @Override
    public BinaryDequeReader<M> openForRead(String cursorId) throws IOException {
        return openForRead(cursorId, false);
    }

    @Override
    public synchronized BinaryDequeReader<M> openForRead(String cursorId, boolean isTransient) throws IOException {
        checkOpen();
        Cursor c = m_cursors.get(cursorId);
        if (c == null) {
            c = new Cursor(cursorId, isTransient);
            m_cursors.put(cursorId, c);
        }
        return c;
    }

    @Override
    public synchronized boolean closeCursor(String cursorId) {
        return m_cursors.remove(cursorId) != null;
    }

    @Override
    public synchronized boolean closeCursor(String cursorId, boolean purgeOnLastCursor) {
        // The purge flag is ignored and only the cursor is removed, unlike the server core's
        // deque, which can drop the stored data when the last cursor is closed with this flag set.
        return closeCursor(cursorId);
    }

    @Override
    public synchronized int countCursors() {
        return m_cursors.size();
    }

    @Override
    public synchronized Pair<Integer, Long> getBufferCountAndSize() {
        long size = 0;
        for (EntryMeta m : m_entries.values()) {
            size += m.m_length;
        }
        return new Pair<>(m_entries.size(), size);
    }

    @Override
    public synchronized void updateExtraHeader(M extraHeader) throws IOException {
        m_currentHeader = extraHeader;
        if (m_active != null) {
            closeWriter(m_active);
            if (m_active.m_entries.isEmpty()) {
                m_segments.remove(m_active.m_id);
                m_active.m_file.delete();
            }
            m_active = null;
        }
    }

    @Override
    public synchronized boolean initializedFromExistingFiles() {
        return m_initializedFromExisting;
    }

    /** Deletes the closed segments every durable cursor has skipped past. */
    private void deleteReleasedSegments() {
        long released = Long.MAX_VALUE;
        int durable = 0;
        for (Cursor c : m_cursors.values()) {
            if (!c.m_transient) {
                released = Math.min(released, c.m_released);
                durable++;
            }
        }
        if (durable == 0) {
            return;
        }
        Iterator<Segment> it = m_segments.values().iterator();
        while (it.hasNext()) {
            Segment seg = it.next();
            if (seg == m_active || seg.m_entries.isEmpty()) {
                continue;
            }
            boolean done = true;
            for (EntryMeta m : seg.m_entries) {
                if (m.m_endId > released) {
                    done = false;
                    break;
                }
            }
            if (done) {
                dropSegment(seg);
                it.remove();
            }
        }
    }

    private void dropSegment(Segment seg) {
        for (EntryMeta m : seg.m_entries) {
            if (m_entries.get(m.m_startId) == m) {
                m_entries.remove(m.m_startId);
            }
        }
        try {
            closeWriter(seg);
        } catch (IOException e) {
            m_log.warn("Failed to close " + seg.m_file, e);
        }
        seg.m_file.delete();
        if (seg == m_active) {
            m_active = null;
        }
    }

    @Override
    public synchronized long getRetentionDeletionPoint() {
        return m_retentionDeletionPoint;
    }

    @Override
    public synchronized void setRetentionPolicy(RetentionPolicyType policyType, Object... params) {
        m_retentionType = policyType;
        m_retentionParams = params;
    }

    @Override
    public synchronized void startRetentionPolicyEnforcement() {
        // Only the flag is set here: no entries are ever deleted by the configured policy, so
        // getRetentionDeletionPoint keeps returning -1, unlike the server core's deque, which
        // removes data by the policy while enforcement runs.
        m_retentionEnforced = m_retentionType != null;
    }

    @Override
    public synchronized void stopRetentionPolicyEnforcement() {
        m_retentionEnforced = false;
    }

    @Override
    public synchronized boolean isRetentionPolicyEnforced() {
        return m_retentionEnforced;
    }

    /**
     * The executor is ignored, and segment files are deleted on the calling thread inside skipPast
     * and the delete methods rather than being handed to it.
     */
    @Override
    public void registerDeferredDeleter(Executor deleter) {
    }

    @Override
    public synchronized void sync() throws IOException {
        if (m_active != null && m_active.m_writer != null) {
            m_active.m_writer.getFD().sync();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (m_closed) {
            return;
        }
        closeWriter(m_active);
        if (m_active != null && m_active.m_entries.isEmpty()) {
            m_segments.remove(m_active.m_id);
            m_active.m_file.delete();
        }
        m_active = null;
        m_cursors.clear();
        m_closed = true;
    }

    @Override
    public synchronized void closeAndDelete() throws IOException {
        close();
        for (Segment seg : m_segments.values()) {
            seg.m_file.delete();
        }
        m_segments.clear();
        m_entries.clear();
    }

    @Override
    public void setSegmentRollTimeLimit(long limit) {
    }

    /** Rewrites the deque with the given entries (id order), one segment per run of equal headers. */
    private void rewrite(List<Object[]> kept) throws IOException {
        closeWriter(m_active);
        m_active = null;
        List<Segment> old = new ArrayList<>(m_segments.values());
        m_segments.clear();
        m_entries.clear();
        Segment seg = null;
        for (Object[] k : kept) {
            EntryMeta m = (EntryMeta) k[0];
            ByteBuffer data = (ByteBuffer) k[1];
            long end = (Long) k[2];
            if (seg == null || seg.m_header != m.m_segment.m_header) {
                closeWriter(seg);
                seg = openSegment(m.m_segment.m_header);
            }
            append(seg, data, m.m_startId, end, m.m_timestamp);
        }
        closeWriter(seg);
        for (Segment s : old) {
            s.m_file.delete();
        }
    }

    private List<Object[]> readAll() throws IOException {
        List<Object[]> all = new ArrayList<>();
        for (EntryMeta m : m_entries.values()) {
            all.add(new Object[] {m, m.read(), m.m_endId});
        }
        return all;
    }

    @Override
    public synchronized void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException {
        List<Object[]> kept = new ArrayList<>();
        boolean changed = false;
        for (Object[] e : readAll()) {
            ByteBuffer data = (ByteBuffer) e[1];
            // A direct copy at position 0, as truncators that read native memory need
            BBContainer copy = DBBPool.allocateDirect(data.remaining());
            copy.b().put(data.duplicate()).flip();
            TruncatorResponse r = truncator.parse(copy);
            if (r == null || r.getStatus() == TruncatorResponse.Status.NO_TRUNCATE) {
                kept.add(e);
                continue;
            }
            changed = true;
            if (r.getStatus() == TruncatorResponse.Status.PARTIAL_TRUNCATE) {
                kept.add(new Object[] {e[0], r.getRetainedBuffer(), r.m_rowId < 0 ? e[2] : r.m_rowId});
            }
            break;
        }
        if (changed) {
            rewrite(kept);
        }
    }

    @Override
    public synchronized void scanEntries(BinaryDequeScanner scanner) throws IOException {
        for (EntryMeta m : new ArrayList<>(m_entries.values())) {
            scanner.scan(DBBPool.wrapBB(m.read()));
        }
    }

    @Override
    public synchronized void deleteSegmentsToEntryId(long entryId) throws IOException {
        Iterator<Segment> it = m_segments.values().iterator();
        while (it.hasNext()) {
            Segment seg = it.next();
            if (seg.m_entries.isEmpty()) {
                continue;
            }
            boolean done = true;
            for (EntryMeta m : seg.m_entries) {
                done &= m.m_endId <= entryId;
            }
            if (done) {
                dropSegment(seg);
                it.remove();
            }
        }
    }

    @Override
    public synchronized boolean deletePBDSegment(BinaryDequeValidator<M> validator) throws IOException {
        boolean deleted = false;
        Iterator<Segment> it = m_segments.values().iterator();
        while (it.hasNext()) {
            Segment seg = it.next();
            if (seg != m_active && seg.m_header != null && validator.isStale(seg.m_header)) {
                dropSegment(seg);
                it.remove();
                deleted = true;
            }
        }
        return deleted;
    }

    @Override
    public synchronized void updateEntries(EntryUpdater<? super M> updater) throws IOException {
        List<Object[]> kept = new ArrayList<>();
        boolean changed = false;
        boolean stopped = false;
        for (Object[] e : readAll()) {
            if (!stopped) {
                EntryMeta m = (EntryMeta) e[0];
                UpdateResult r = updater.update(m.m_segment.m_header, ((ByteBuffer) e[1]).duplicate());
                if (r.m_kind == UpdateResult.Kind.STOP) {
                    stopped = true;
                } else if (r.m_kind == UpdateResult.Kind.DELETE) {
                    changed = true;
                    continue;
                } else if (r.m_kind == UpdateResult.Kind.UPDATE) {
                    changed = true;
                    e = new Object[] {m, r.m_update, e[2]};
                }
            }
            kept.add(e);
        }
        updater.close();
        if (changed) {
            rewrite(kept);
        }
    }

    @Override
    public synchronized long newEligibleUpdateEntries() {
        return m_entries.size();
    }

    @Override
    public synchronized BinaryDequeGapWriter<M> openGapWriter() throws IOException {
        checkOpen();
        return new BinaryDequeGapWriter<M>() {
            private M m_gapHeader = m_currentHeader;
            private Segment m_gapSegment;

            @Override
            public void updateGapHeader(M gapHeader) throws IOException {
                synchronized (PersistentBinaryDeque.this) {
                    closeWriter(m_gapSegment);
                    m_gapSegment = null;
                    m_gapHeader = gapHeader;
                }
            }

            @Override
            public void offer(BBContainer data, long startId, long endId, long timestamp) throws IOException {
                try {
                    synchronized (PersistentBinaryDeque.this) {
                        Map.Entry<Long, EntryMeta> before = m_entries.floorEntry(endId);
                        if (before != null && before.getValue().m_endId >= startId) {
                            throw new IOException("Range " + startId + ".." + endId + " is not a gap of " + m_nonce);
                        }
                        if (m_gapSegment == null) {
                            m_gapSegment = openSegment(m_gapHeader);
                        }
                        append(m_gapSegment, data.b(), startId, endId, timestamp);
                    }
                } finally {
                    data.discard();
                }
            }

            @Override
            public void close() throws IOException {
                synchronized (PersistentBinaryDeque.this) {
                    closeWriter(m_gapSegment);
                    m_gapSegment = null;
                }
            }
        };
    }

    /** Sizes the shared retention and compaction executors; retention runs inline here. */
    public static void setupRetentionPolicyMgr(int retentionThreads, int compactionThreads) {
    }
}
