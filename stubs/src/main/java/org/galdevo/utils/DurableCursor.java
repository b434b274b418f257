/* Stands in for the server core: named per-partition positions written to disk periodically.
 * Each write goes to a new file "<prefix>_<sequence>.cursor" (the last n are kept): the opaque
 * bytes, then (name, partition, position) for each slot. Runnables passed to execute run on the
 * writer thread after a write, so they see the positions on disk. */
package org.galdevo.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DurableCursor implements Executor {

    private static final String SUFFIX = ".cursor";

    private final int m_syncMs;
    private final File m_dir;
    private final String m_prefix;
    private final int m_filesKept;
    private final Set<Integer> m_partitionIds;
    private volatile byte[] m_opaque;
    private int m_sequence;
    private final Map<String, Integer> m_slots = new ConcurrentHashMap<>();
    private final Map<Integer, String[]> m_slotKeys = new ConcurrentHashMap<>();
    private final Map<Integer, Long> m_positions = new ConcurrentHashMap<>();
    private ScheduledExecutorService m_writer;

    public DurableCursor(int syncMs, File dir, String prefix, int filesKept, Set<Integer> partitionIds,
            byte[] opaque, int sequence, boolean isNew) throws IOException {
        m_syncMs = syncMs;
        m_dir = dir;
        m_prefix = prefix;
        m_filesKept = Math.max(1, filesKept);
        m_partitionIds = new TreeSet<>(partitionIds);
        m_opaque = opaque;
        m_sequence = sequence;
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        if (isNew) {
            deleteCursorFiles(dir, prefix);
        }
    }

    private static String key(String name, int partition) {
        return name + "\u0000" + partition;
    }

    private static List<File> cursorFiles(File dir, String prefix) {
        TreeMap<Integer, File> files = new TreeMap<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                String n = f.getName();
                if (n.startsWith(prefix + "_") && n.endsWith(SUFFIX)) {
                    try {
                        files.put(Integer.parseInt(n.substring(prefix.length() + 1, n.length() - SUFFIX.length())), f);
                    } catch (NumberFormatException e) {
                        // not a cursor file
                    }
                }
            }
        }
        return new ArrayList<>(files.values());
    }

    /** The cursor of the newest readable file, or null if there is none. */
    public static DurableCursor recoverBestCursor(File dir, String prefix) throws IOException {
        List<File> files = cursorFiles(dir, prefix);
        for (int i = files.size() - 1; i >= 0; i--) {
            File f = files.get(i);
            String n = f.getName();
            int seq = Integer.parseInt(n.substring(prefix.length() + 1, n.length() - SUFFIX.length()));
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                byte[] opaque = new byte[in.readInt()];
                in.readFully(opaque);
                int count = in.readInt();
                Set<Integer> partitions = new HashSet<>();
                DurableCursor c = new DurableCursor(0, dir, prefix, 1, partitions, opaque, seq, false);
                for (int j = 0; j < count; j++) {
                    String name = in.readUTF();
                    int partition = in.readInt();
                    long position = in.readLong();
                    c.m_partitionIds.add(partition);
                    c.updateCursor(c.slotForBlockId(partition, name), position);
                }
                return c;
            } catch (IOException e) {
                // a partly written file: try the one before
            }
        }
        return null;
    }

    public static void deleteCursorFiles(File dir, String prefix) {
        for (File f : cursorFiles(dir, prefix)) {
            f.delete();
        }
    }

    public synchronized int getCurrentSequence() {
        return m_sequence;
    }

    public Set<Integer> getPartitionIds() {
        return m_partitionIds;
    }

    public byte[] getLatestOpaque() {
        return m_opaque;
    }

    /** Adds a slot for the name on every partition of this cursor. */
    public void addCursorBlock(String name, byte[] opaque) {
        m_opaque = opaque;
        for (int partition : m_partitionIds) {
            slotForBlockId(partition, name);
        }
    }

    public void removeCursorBlock(String name, byte[] opaque) {
        m_opaque = opaque;
        for (int partition : m_partitionIds) {
            Integer slot = m_slots.remove(key(name, partition));
            if (slot != null) {
                m_slotKeys.remove(slot);
                m_positions.remove(slot);
            }
        }
    }

    /** The position of the name on the partition, 0 if none. */
    public long getCursor(String name, int partition) {
        Integer slot = m_slots.get(key(name, partition));
        return slot == null ? 0 : m_positions.getOrDefault(slot, 0L);
    }

    public synchronized int slotForBlockId(int partition, String name) {
        return m_slots.computeIfAbsent(key(name, partition), k -> {
            int slot = m_slotKeys.size();
            while (m_slotKeys.containsKey(slot)) {
                slot++;
            }
            m_slotKeys.put(slot, new String[] {name, Integer.toString(partition)});
            m_positions.put(slot, 0L);
            return slot;
        });
    }

    public void updateCursor(int slot, long position) {
        if (m_slotKeys.containsKey(slot)) {
            m_positions.put(slot, position);
        }
    }

    private synchronized void write() throws IOException {
        int seq = ++m_sequence;
        File tmp = new File(m_dir, m_prefix + "_" + seq + SUFFIX + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp); DataOutputStream out = new DataOutputStream(fos)) {
            out.writeInt(m_opaque.length);
            out.write(m_opaque);
            List<Integer> slots = new ArrayList<>(m_slotKeys.keySet());
            out.writeInt(slots.size());
            for (int slot : slots) {
                String[] k = m_slotKeys.get(slot);
                out.writeUTF(k[0]);
                out.writeInt(Integer.parseInt(k[1]));
                out.writeLong(m_positions.getOrDefault(slot, 0L));
            }
            out.flush();
            fos.getFD().sync();
        }
        if (!tmp.renameTo(new File(m_dir, m_prefix + "_" + seq + SUFFIX))) {
            throw new IOException("Cannot rename " + tmp);
        }
        List<File> files = cursorFiles(m_dir, m_prefix);
        for (int i = 0; i < files.size() - m_filesKept; i++) {
            files.get(i).delete();
        }
    }

    private void writeQuietly() {
        try {
            write();
        } catch (IOException e) {
            throw new RuntimeException("Failed to write cursor " + m_prefix, e);
        }
    }

    public synchronized void startupScheduledWriter() {
        if (m_writer == null) {
            m_writer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Durable cursor " + m_prefix);
                t.setDaemon(true);
                return t;
            });
            writeQuietly();
            m_writer.scheduleWithFixedDelay(this::writeQuietly, m_syncMs, m_syncMs, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the command after the current positions are written. */
    @Override
    public void execute(Runnable command) {
        ScheduledExecutorService writer;
        synchronized (this) {
            writer = m_writer;
        }
        if (writer == null) {
            command.run();
            return;
        }
        writer.execute(() -> {
            writeQuietly();
            command.run();
        });
    }

    public void shutdown() throws InterruptedException {
        ScheduledExecutorService writer;
        synchronized (this) {
            writer = m_writer;
            m_writer = null;
        }
        if (writer != null) {
            writer.shutdown();
            writer.awaitTermination(10, TimeUnit.SECONDS);
            writeQuietly();
        }
    }
}
