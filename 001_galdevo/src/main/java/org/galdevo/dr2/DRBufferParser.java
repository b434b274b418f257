/*
 * Decodes DR (replication) byte buffers into typed Event objects and can re-encode or trace them.
 * Callers start at parseBuffer or parseByteBuffer, which read one version byte per transaction and
 * pass control to parseTxn. parseTxn reads record type bytes and lets parseEvent build each Event
 * and hand it to a Listener. Each Event holds wrapped row buffers that the listener releases
 * through discard. For tracing, writeLogBuffer pairs a DebugBufferListener with a BinaryLogState
 * that checks begin/end nesting across records, and debugLogBuffer gates this on a system property
 * and the logger's trace level.
 */
package org.galdevo.dr2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;
import org.galdevo.PartitionDRGateway;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.messaging.FastDeserializer;

/**
 * Parses a DR buffer. Used by the DR consumer and by DR buffer tracing tools
 */
public class DRBufferParser {

    /**
     * Internal class used for logging output from the DR consumer
     */
    public static class LogWriter {
        protected final VoltLogger m_log;

        /**
         * writeLog is not final, so a subclass may route ordinary trace lines elsewhere; error
         * lines and the trace-level check always use the wrapped logger.
         */
        public LogWriter(VoltLogger log) {
            this.m_log = log;
        }

        public void writeLog(String logMsg) {
            this.m_log.trace(logMsg);
        }

        public final void writeErrorLog(String errMsg) {
            this.m_log.error(errMsg);
        }

        public final boolean isTraceEnabled() {
            return this.m_log.isTraceEnabled();
        }
    }

    /**
     * Listener used with {@link org.galdevo.dr2.DRBufferParser#parseBuffer(DBBPool.BBContainer, Listener)}.
     * {@link #event(Event)} will be invoked with a decoded Event object when the buffer is successfully parsed. After
     * processing the event, the event releases its resources.
     */
    public static class Listener {
        /**
         * The default only releases the event's buffers; an override that keeps the event takes
         * over that duty.
         */
        public void event(Event e) throws Exception {
            e.discard();
        }

        /**
         * Called after every record in parseTxn; returning true ends the current transaction loop
         * early, while false, the default, keeps reading records until END_TXN.
         */
        public boolean controlCallback(ByteBuffer buf) {
            return false;
        }
    }

    /**
     * Mutable state carried across trace calls within one buffer: whether a BEGIN_TXN still awaits
     * its END_TXN, and the sequence number of the last END_TXN, which is -1 before any commit.
     */
    protected static class BinaryLogState {
        boolean haveOpenTransaction;

        long lastCommittedSpHandle;

        private final Map<Long, String> m_signatures;

        BinaryLogState(Map<Long, String> signatures) {
            this.m_signatures = signatures;
            haveOpenTransaction = false;
            lastCommittedSpHandle = -1;
        }

        /**
         * An unknown handle, e.g. 42, yields "handle 42", so tracing still prints something when
         * the signatures map lacks the table.
         */
        String buildTableNameFromHandle(Long tableHandle) {
            String tableStr = m_signatures.get(tableHandle);
            if (tableStr == null) {
                tableStr = "handle " + tableHandle;
            }
            return tableStr;
        }
    }

    /**
     * Read once at class load from a JVM system property; when it is false, debugLogBuffer writes
     * nothing whatever the logger level.
     */
    private final static boolean ENABLE_DR_BUFFER_TRACE = Boolean.getBoolean("ENABLE_DR_BUFFER_TRACE");
    /**
     * Serializes output of DR debugging buffers
     */
    private final static Object DEBUG_OUTPUT_LOCK = new Object();

    /**
     * Zero-length buffer wrapped in place of row data when a record is cut short, so partial
     * events still carry a row container.
     */
    private final static ByteBuffer EMPTY_BUF = ByteBuffer.allocate(0);

    /**
     * When parsing buffers in {@link org.galdevo.dr2.DRBufferParser#debugLogBuffer(ExecutionEngine.EventType, ByteBuffer, int, Map, LogWriter)}
     * we use this to write to the consumer's log in a well-structured way
     */
    public static class DebugBufferListener extends Listener {

        private final LogWriter m_logWriter;
        private final BinaryLogState m_logState;

        /**
         * Each listener gets a fresh BinaryLogState, so open-transaction tracking starts over for
         * every traced buffer.
         */
        public DebugBufferListener(LogWriter writer, Map<Long,String> signatures) {
            this.m_logWriter = writer;
            this.m_logState = new BinaryLogState(signatures);
        }

        @Override
        public void event(Event e) throws Exception {
            try {
                // A false result means the record breaks the begin/end nesting; throwing stops
                // parseByteBuffer, and discard in finally still releases the event's buffers.
                if (!e.traceEvent(m_logWriter, m_logState)) {
                    throw new Exception("Buffer is unreadable");
                }
            }
            finally {
                e.discard();
            }
        }
    }

    /**
     * Traces every record of buf from bufferOffset while holding DEBUG_OUTPUT_LOCK, so lines from
     * concurrent dumps do not interleave. Parse errors, including out-of-order records reported by
     * the listener, are written to the log with their stack trace and are not rethrown. The
     * finally block restores the caller's position and byte order, so the buffer can still be
     * consumed normally afterwards.
     */
    public static void writeLogBuffer(ByteBuffer buf, int bufferOffset, Map<Long, String> signatures, LogWriter writer) {
        DebugBufferListener dbl = new DebugBufferListener(writer, signatures);

        synchronized (DEBUG_OUTPUT_LOCK) {
            writer.writeLog("Received DR buffer size " + buf.remaining());
            // Set up the ByteBuffer for deserialization
            final ByteOrder originalOrder = buf.order();
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int initialOffset = buf.position();
            // Parsing begins at bufferOffset rather than at the current position; initialOffset
            // keeps the caller's position for the restore.
            buf.position(bufferOffset);
            try {
                DRBufferParser.parseByteBuffer(buf, dbl);
            } catch (Exception e) {
                String msg = "Parsing halted with " + e.getClass().getCanonicalName() + ":\n";
                StringWriter stringWriter = new StringWriter();
                PrintWriter p = new PrintWriter(stringWriter);
                e.printStackTrace(p);
                String stackTrace = stringWriter.toString();
                writer.writeLog( msg + stackTrace );
            } finally {
                // Reset the original ByteBuffer
                buf.position(initialOffset);
                buf.order(originalOrder);
            }
        }
    }

    public static void debugLogBuffer(ExecutionEngine.EventType eventType, ByteBuffer buf, int bufferOffset,
                                      Map<Long,String> signatures, LogWriter writer) {

        // Both switches must be on; otherwise the call costs only two checks.
        if ( (ENABLE_DR_BUFFER_TRACE) && (writer.isTraceEnabled()) ) {
            // NOT_A_EVENT marks an ordinary DR data buffer, which is decoded record by record; any
            // other event type gets only a one-line note with its name and byte count.
            if (eventType == ExecutionEngine.EventType.NOT_A_EVENT) {
                writeLogBuffer(buf, bufferOffset, signatures, writer);
            } else {
                // values()[eventType.ordinal()] resolves to eventType itself, so the text is just
                // the constant's name.
                writer.writeLog("Received " + ExecutionEngine.EventType.values()[eventType.ordinal()].toString() + " DR Event of size " + buf.remaining());
            }
        }
    }

    /**
     * Base of every decoded record. The encoded form starts with the type ordinal as one byte,
     * which EVENT_FIXED_HEADER_SIZE counts. Subclasses append their own fields in writeEvent and
     * add their byte counts in getFixedHeaderSize. getSize defaults to the fixed size and is
     * overridden by the record kinds that carry variable-length data.
     */
    public static abstract class Event {
        static int EVENT_FIXED_HEADER_SIZE = 1;

        public final PartitionDRGateway.DRRecordType type;

        public final byte version;

        public Event(PartitionDRGateway.DRRecordType type, byte version) {
            this.type = type;
            this.version = version;
        }

        public void writeEvent(ByteBuffer target) {
            target.put((byte)type.ordinal());
        }

        public abstract int getFixedHeaderSize();

        public int getSize() {
            return getFixedHeaderSize();
        }

        /**
         * The default accepts the record without logging; subclasses check it against state and
         * return false to stop tracing.
         */
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {
            return true;
        }

        public byte getVersion() {
            return version;
        }

        /**
         * A no-op for records that hold no pooled buffers.
         */
        public void discard() {
        }
    }

    /**
     * Marks a change of partition hash inside an open transaction; it encodes as the type byte
     * plus a 4-byte hash, 5 bytes in total.
     */
    public static class HashDelimiter extends Event {
        public final int parHash;

        public HashDelimiter(byte version, int parHash) {
            super(PartitionDRGateway.DRRecordType.HASH_DELIMITER, version);
            this.parHash = parHash;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            super.writeEvent(target);
            target.putInt(parHash);
        }

        @Override
        public int getFixedHeaderSize() {
            return EVENT_FIXED_HEADER_SIZE + 4;
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {
            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have new partition hash but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type HASH_DELIMITER " + " parHash " +  parHash);

            return true;
        }
    }

    /**
     * Opens a transaction. Unlike the other records, its encoded form begins with the version byte
     * before the type byte, matching the per-transaction version prefix that parseByteBuffer
     * reads. checksum is not on the wire, and parseEvent sets it to 0.
     */
    public static class BeginTxn extends Event {
        public final int checksum;
        public final long uniqueId;
        public final long sequenceNumber;
        public final PartitionDRGateway.DRTxnPartitionHashFlag hashFlag;
        public final int txnLength;
        public final int parHash;

        public BeginTxn(int checksum, byte version, long uniqueId, long sequenceNumber,
                        PartitionDRGateway.DRTxnPartitionHashFlag hashFlag, int txnLength, int parHash) {
            super(PartitionDRGateway.DRRecordType.BEGIN_TXN, version);
            this.checksum = checksum;
            this.uniqueId = uniqueId;
            this.sequenceNumber = sequenceNumber;
            this.hashFlag = hashFlag;
            this.txnLength = txnLength;
            this.parHash = parHash;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            target.put(version);
            super.writeEvent(target);
            target.putLong(uniqueId);
            target.putLong(sequenceNumber);
            // The hash flag travels as its enum ordinal in one byte; parseEvent maps it back
            // through values().
            target.put((byte)hashFlag.ordinal());
            target.putInt(txnLength);
            target.putInt(parHash);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {
            // A second BEGIN_TXN before an END_TXN means the buffer is out of order, so tracing
            // fails here.
            if (state.haveOpenTransaction) {
                writer.writeErrorLog("Have open transaction SeqNum " + sequenceNumber +
                        " uniqueId " + UniqueIdGenerator.toShortString(uniqueId) + " but already open transaction");
                return false;
            }

            state.haveOpenTransaction = true;

            writer.writeLog("Version " + version + " type BEGIN_TXN " + " SeqNum " + sequenceNumber
                    + " uniqueId " + UniqueIdGenerator.toShortString(uniqueId) + " hashFlag "
                    + hashFlag.name() + " txnLength " + txnLength + " parHash " + parHash);

            return true;
        }

        @Override
        public int getFixedHeaderSize() {
            // One type byte plus 26 bytes (version 1, uniqueId 8, sequence number 8, hash flag 1,
            // txnLength 4, parHash 4), giving 27.
            return EVENT_FIXED_HEADER_SIZE + 26;
        }

        /**
         * The same 27-byte value as getFixedHeaderSize, available without an instance.
         */
        public static int begingTrxHeaderSize() {
            return EVENT_FIXED_HEADER_SIZE + 26;
        }
    }

    /**
     * Closes the transaction opened by BeginTxn; it encodes as the type byte, an 8-byte sequence
     * number and a 4-byte checksum, 13 bytes in all.
     */
    public static class EndTxn extends Event {
        public final int checksum;
        public final long sequenceNumber;

        public EndTxn(int checksum, byte version, long sequenceNumber) {
            super(PartitionDRGateway.DRRecordType.END_TXN, version);
            this.checksum = checksum;
            this.sequenceNumber = sequenceNumber;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            super.writeEvent(target);
            target.putLong(sequenceNumber);
            target.putInt(checksum);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have end transaction seqNum " + sequenceNumber + " but no open transaction" +
                        " and its less then last committed " + state.lastCommittedSpHandle);
                return false;
            }

            // Clearing the flag lets the next BEGIN_TXN pass, and the sequence number becomes
            // lastCommittedSpHandle for later error messages.
            state.haveOpenTransaction = false;
            state.lastCommittedSpHandle = sequenceNumber;

            writer.writeLog("Version " + version + " type END_TXN " + " SeqNum " + sequenceNumber + " checksum "
                    + checksum);

            return true;
        }

        @Override
        public int getFixedHeaderSize() {
            return EVENT_FIXED_HEADER_SIZE + 12;
        }
    }

    /**
     * Common form of records that carry one row image in a pooled container. Encoding writes the
     * type, table handle, row length, an index checksum for DELETE_BY_INDEX, then the row bytes,
     * in the same order parseEvent reads them.
     */
    public static class RowRecord extends Event {

        public final int checksum;

        public final DBBPool.BBContainer row;

        // Table handle, used for DR tracing and when writing events
        public final long tableHandle;

        public RowRecord(PartitionDRGateway.DRRecordType type, int checksum, byte version, DBBPool.BBContainer row,
                         long tableHandle) {
            super(type, version);
            this.checksum = checksum;
            this.row = row;
            this.tableHandle = tableHandle;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            super.writeEvent(target);
            ByteBuffer rowData = row.b();
            target.putLong(tableHandle);
            target.putInt(rowData.remaining());
            // Only DELETE_BY_INDEX places a checksum here; UPDATE_BY_INDEX is encoded by
            // UpdateRecord's own writeEvent.
            if (type == PartitionDRGateway.DRRecordType.DELETE_BY_INDEX) {
                target.putInt(((DeleteByIndexRecord) this).indexChecksum);
            }
            target.put(rowData);
        }

        @Override
        public void discard() {
            // Releases the row container; UpdateRecord extends this to release its second row.
            row.discard();
        }

        @Override
        public int getFixedHeaderSize() {
            // The type byte, 8-byte table handle and 4-byte row length give 13; from version 9 a
            // 2-byte conflict type is counted too, giving 15.
            return version >= 9 ? EVENT_FIXED_HEADER_SIZE + 8 + 4 + 2 : EVENT_FIXED_HEADER_SIZE + 8 + 4;
        }

        @Override
        public int getSize() {
            // Adds the 4-byte index checksum for the by-index kinds and the row's remaining bytes.
            // For example, a version-9 DELETE_BY_INDEX with a 20-byte key comes to 15 + 4 + 20 =
            // 39.
            int size = getFixedHeaderSize();
            if (type == PartitionDRGateway.DRRecordType.DELETE_BY_INDEX ||
                    type == PartitionDRGateway.DRRecordType.UPDATE_BY_INDEX) {
                size += 4;
            }
            size += row.b().remaining();
            return size;
        }
    }

    public static class InsertRecord extends RowRecord {

        public InsertRecord(byte version, DBBPool.BBContainer row, long tableHandle) {
            super(PartitionDRGateway.DRRecordType.INSERT, 0, version, row, tableHandle);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have insert but no open transaction");
                return false;
            }

            // The length is the row buffer's limit, which for a slice from readRowData equals the
            // row length read from the wire.
            writer.writeLog("Version " + version + " type INSERT " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " length " + row.b().limit() );

            return true;
        }
    }

    public static class DeleteRecord extends RowRecord {
        public DeleteRecord(byte version, DBBPool.BBContainer row, long tableHandle) {
            super(PartitionDRGateway.DRRecordType.DELETE, 0, version, row, tableHandle);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have delete but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type DELETE " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " length " + row.b().limit() );

            return true;
        }

    }

    public static class DeleteByIndexRecord extends RowRecord {
        public final int indexChecksum;

        public DeleteByIndexRecord(int indexChecksum, byte version, DBBPool.BBContainer row, long tableHandle) {
            super(PartitionDRGateway.DRRecordType.DELETE_BY_INDEX, 0, version, row, tableHandle);
            this.indexChecksum = indexChecksum;
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have delete by index but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type DELETE_BY_INDEX " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " length " + row.b().limit() +
                    " index checksum " + indexChecksum);

            return true;
        }

    }

    /**
     * An update carries two images: oldRow, and the new row kept in the inherited row field.
     * Encoding writes the type, handle, old length, the index checksum for UPDATE_BY_INDEX, the
     * old bytes, then the new length and new bytes.
     */
    public static class UpdateRecord extends RowRecord {
        public final DBBPool.BBContainer oldRow;

        public UpdateRecord(byte version, DBBPool.BBContainer oldRow, DBBPool.BBContainer newRow, long tableHandle) {
            this(PartitionDRGateway.DRRecordType.UPDATE, version, oldRow, newRow, tableHandle);
        }

        public UpdateRecord(PartitionDRGateway.DRRecordType type, byte version, DBBPool.BBContainer oldRow,
                            DBBPool.BBContainer newRow, long tableHandle) {
            super(type, 0, version, newRow, tableHandle);
            this.oldRow = oldRow;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            ByteBuffer oldRowData = oldRow.b();
            ByteBuffer newRowData = row.b();
            target.put((byte)type.ordinal());
            target.putLong(tableHandle);
            target.putInt(oldRowData.remaining());
            if (type == PartitionDRGateway.DRRecordType.UPDATE_BY_INDEX) {
                target.putInt(((UpdateByIndexRecord)this).indexChecksum);
            }
            target.put(oldRowData);
            target.putInt(newRowData.remaining());
            target.put(newRowData);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have update but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type UPDATE " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " old row length " + oldRow.b().limit() +
                    " new row length " + row.b().limit());
            return true;
        }

        @Override
        public void discard() {
            super.discard();
            // Both containers are released, the new row first through super.
            oldRow.discard();
        }

        @Override
        public int getSize() {
            // Starts from the RowRecord size, which already counts the new row and, for
            // UPDATE_BY_INDEX, the checksum, then adds the old row's 4-byte length and its bytes.
            // For example, a version-8 UPDATE with a 10-byte old row and a 12-byte new row gives
            // 13 + 12 + 4 + 10 = 39.
            return super.getSize() + 4 + oldRow.b().remaining();
        }
    }

    /**
     * Here the old image is an index key rather than a full row, paired with the checksum read
     * during parsing.
     */
    public static class UpdateByIndexRecord extends UpdateRecord {
        public final int indexChecksum;

        public UpdateByIndexRecord(int indexChecksum, byte version, DBBPool.BBContainer oldRow, DBBPool.BBContainer newRow, long tableHandle) {
            super(PartitionDRGateway.DRRecordType.UPDATE_BY_INDEX, version, oldRow, newRow, tableHandle);
            this.indexChecksum = indexChecksum;
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have update by index but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type UPDATE_BY_INDEX " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " old row length " + oldRow.b().limit() +
                    " new row length " + row.b().limit() + " index checksum " + indexChecksum);
            return true;
        }
    }

    /**
     * Table truncation, naming the table both by handle and by a UTF-8 string; it encodes as the
     * type byte, an 8-byte handle, a 4-byte byte count and the string bytes.
     */
    public static class TruncateRecord extends Event {
        public final long tableHandle;
        public final String tableName;

        public TruncateRecord(byte version, long tableHandle, String tableName) {
            super(PartitionDRGateway.DRRecordType.TRUNCATE_TABLE, version);
            this.tableHandle = tableHandle;
            this.tableName = tableName;
        }

        @Override
        public void writeEvent(ByteBuffer target) {
            super.writeEvent(target);
            target.putLong(tableHandle);
            byte[] stringBytes = tableName.getBytes(StandardCharsets.UTF_8);
            target.putInt(stringBytes.length);
            target.put(stringBytes);
        }

        @Override
        public boolean traceEvent(LogWriter writer, BinaryLogState state) {

            if (!state.haveOpenTransaction) {
                writer.writeErrorLog("Have truncate table but no open transaction");
                return false;
            }

            writer.writeLog("Version " + version + " type TRUNCATE_TABLE " + " table "
                    + state.buildTableNameFromHandle(tableHandle) + " table name " + tableName);
            return true;
        }

        @Override
        public int getFixedHeaderSize() {
            return EVENT_FIXED_HEADER_SIZE + 12;
        }

        @Override
        public int getSize() {
            int size = getFixedHeaderSize();
            // 13 fixed bytes plus the UTF-8 length, so the name "T1" gives 15; characters outside
            // ASCII count as more than one byte.
            size += tableName.getBytes(StandardCharsets.UTF_8).length;
            return size;
        }
    }

    /**
     * Parses a pooled buffer from its current position to its limit, forcing little-endian order
     * for the duration; the caller's order is restored even when parsing throws.
     */
    public static void parseBuffer(DBBPool.BBContainer buffer, Listener l) throws Exception {
        ByteBuffer buf = buffer.b();
        final ByteOrder originalOrder = buf.order();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        try {
            parseByteBuffer(buf, l);
        } finally {
            buf.order(originalOrder);
        }
    }

    /**
     * Consumes the buffer as a run of transactions, each led by one version byte. Versions outside
     * 7 through DRProducerProtocol.PROTOCOL_VERSION abort with DRConsumerException. The buffer
     * must already be little-endian and positioned at a version byte.
     */
    public static void parseByteBuffer(ByteBuffer buf, Listener l) throws Exception {
        while (buf.hasRemaining()) {
            byte version = buf.get();
            if (version < 7 || version > DRProducerProtocol.PROTOCOL_VERSION) {
                throw new DRConsumerException("Unexpected DR version " + version);
            }
            parseTxn(buf, l, version);
        }
    }

    /**
     * Reads the fields that follow a type byte and hands one event to the listener. For
     * row-bearing records, a BufferUnderflowException partway through still delivers an event with
     * an empty row, or a placeholder table name, so a tracer sees which record was cut short; the
     * exception is then rethrown.
     */
    public static void parseEvent(ByteBuffer buf, Listener l, byte version, PartitionDRGateway.DRRecordType type)
            throws Exception {
        switch (type) {
            case BEGIN_TXN: {
                long uniqueId = buf.getLong();
                long sequenceNumber = buf.getLong();
                byte hashFlag = buf.get();
                int txnLength = buf.getInt();
                int parHash = buf.getInt();
                // The flag byte indexes the enum's values, so a byte outside that range raises
                // ArrayIndexOutOfBoundsException before any event is delivered.
                l.event(new BeginTxn(0, version, uniqueId, sequenceNumber, PartitionDRGateway.DRTxnPartitionHashFlag.values()[hashFlag], txnLength, parHash));
                break;
            }
            case END_TXN: {
                long sequenceNumber = buf.getLong();
                int checksum = buf.getInt();
                l.event(new EndTxn(checksum, version, sequenceNumber));
                break;
            }
            case INSERT: {
                long tableHandle = buf.getLong();
                try {
                    if (version >= 9) {
                        // Skip the conflict type.
                        buf.getShort();
                    }

                    int rowLength = buf.getInt();
                    DBBPool.BBContainer cont = readRowData(buf, rowLength);
                    l.event(new InsertRecord(version, cont, tableHandle));
                } catch (BufferUnderflowException e) {
                    // The underflow may come from the length read or from readRowData; in either
                    // case the listener gets the handle with an empty row before the exception
                    // propagates.
                    l.event(new InsertRecord(version, DBBPool.dummyWrapBB(EMPTY_BUF), tableHandle));
                    throw e;
                }
                break;
            }
            case DELETE: {
                long tableHandle = buf.getLong();
                try {
                    int rowLength = buf.getInt();
                    DBBPool.BBContainer cont = readRowData(buf, rowLength);
                    l.event(new DeleteRecord(version, cont, tableHandle));
                } catch (BufferUnderflowException e) {
                    l.event(new DeleteRecord(version, DBBPool.dummyWrapBB(EMPTY_BUF), tableHandle));
                    throw e;
                }
                break;
            }
            case DELETE_BY_INDEX: {
                long tableHandle = buf.getLong();
                // These reads sit outside the try, so an underflow while reading the handle,
                // length or checksum propagates without delivering an event.
                int rowKeyLength = buf.getInt();
                int indexChecksum = buf.getInt(); // deletebyindex
                try {

                    DBBPool.BBContainer cont = readRowData(buf, rowKeyLength);
                    l.event(new DeleteByIndexRecord(indexChecksum, version, cont, tableHandle));
                } catch (BufferUnderflowException e) {
                    l.event(new DeleteByIndexRecord(indexChecksum, version, DBBPool.dummyWrapBB(EMPTY_BUF), tableHandle));
                    throw e;
                }
                break;
            }
            case UPDATE: {
                long tableHandle = buf.getLong();
                try {

                    int oldRowLength = buf.getInt();
                    DBBPool.BBContainer oldRow = readRowData(buf, oldRowLength);
                    int newRowLength = buf.getInt();
                    DBBPool.BBContainer newRow = readRowData(buf, newRowLength);
                    l.event(new UpdateRecord(version, oldRow, newRow, tableHandle));
                } catch (BufferUnderflowException e) {
                    l.event(new UpdateRecord(version, DBBPool.dummyWrapBB(EMPTY_BUF), DBBPool.dummyWrapBB(EMPTY_BUF), tableHandle));
                    throw e;
                }
                break;
            }
            case UPDATE_BY_INDEX: {
                long tableHandle = buf.getLong();
                int oldRowKeyLength = buf.getInt();
                int indexChecksum = buf.getInt(); //update by index
                try {
                    DBBPool.BBContainer oldRowKey = readRowData(buf, oldRowKeyLength);
                    int newRowLength = buf.getInt();
                    DBBPool.BBContainer newRow = readRowData(buf, newRowLength);
                    l.event(new UpdateByIndexRecord(indexChecksum, version, oldRowKey, newRow, tableHandle));
                } catch (BufferUnderflowException e) {
                    l.event(new UpdateByIndexRecord(indexChecksum, version, DBBPool.dummyWrapBB(EMPTY_BUF), DBBPool.dummyWrapBB(EMPTY_BUF), tableHandle));
                    throw e;
                }
                break;
            }
            case TRUNCATE_TABLE: {
                long tableHandle = buf.getLong();
                try {
                    String tableName = FastDeserializer.readString(buf);
                    l.event(new TruncateRecord(version, tableHandle, tableName));
                } catch (BufferUnderflowException e) {
                    // The placeholder name marks the truncate record whose string could not be
                    // read.
                    l.event(new TruncateRecord(version, tableHandle, "*** CORRUPT ***"));
                    throw e;
                }
                break;
            }
            case HASH_DELIMITER: {
                int parHash = buf.getInt();
                l.event(new HashDelimiter(version, parHash));
                break;
            }
            default:
                throw new DRConsumerException("Unexpected DR record type " + type);
        }
    }

    /**
     * Reads the records of one transaction until END_TXN, or until controlCallback returns true.
     * The first type must be BEGIN_TXN, checked only by an assert. Type bytes index
     * DRRecordType.values(), so a negative or too-large byte throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void parseTxn(ByteBuffer buf, Listener l, byte version) throws Exception {
        PartitionDRGateway.DRRecordType type;
        boolean begin = true;
        do {
            type = PartitionDRGateway.DRRecordType.values()[buf.get()];
            if (begin) {
                assert type == PartitionDRGateway.DRRecordType.BEGIN_TXN;
                begin = false;
            }
            parseEvent(buf, l, version, type);
        } while (!l.controlCallback(buf) && type != PartitionDRGateway.DRRecordType.END_TXN);
    }

    /**
     * Returns a view of the next rowLength bytes and moves buf past them. The slice shares buf's
     * content, so the row bytes are not copied, and the limit is narrowed only for slicing and
     * then put back. For example, position 100 with rowLength 20 gives a 20-byte slice and leaves
     * the position at 120.
     */
    private static DBBPool.BBContainer readRowData(ByteBuffer buf, int rowLength) {
        int oldLimit = buf.limit();
        buf.limit(buf.position() + rowLength);
        ByteBuffer rowBuf = buf.slice();
        buf.limit(oldLimit);
        buf.position(buf.position() + rowLength);
        return DBBPool.dummyWrapBB(rowBuf);
    }

}
