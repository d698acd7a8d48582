/*
 * Wraps one LevelDB directory behind open and close, simple byte-array reads and writes, and a
 * rebuild after damage. The only shared state is the volatile db handle. open, close, delete and
 * repair are synchronized and swap the handle. get, put, delete, write, forEach and isEmpty
 * instead take a snapshot through openDb without locking, and they fail with IllegalStateException
 * while the database is closed. After a CorruptionException the database is still closed, so the
 * order is repair, then open, because repair refuses an open database.
 */
package com.renrilin.archive;

import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.impl.Filename;
import org.iq80.leveldb.impl.InternalKey;
import org.iq80.leveldb.impl.InternalKeyComparator;
import org.iq80.leveldb.impl.InternalUserComparator;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.iq80.leveldb.impl.LogMonitors;
import org.iq80.leveldb.impl.LogReader;
import org.iq80.leveldb.impl.ValueType;
import org.iq80.leveldb.table.BytewiseComparator;
import org.iq80.leveldb.table.FileChannelTable;
import org.iq80.leveldb.table.Table;
import org.iq80.leveldb.util.Slice;

/**
 * A LevelDB database in one directory (pure-Java LevelDB). Damaged files show as CorruptionException on
 * open; {@link #repair()} then rebuilds the database from whatever records can still be read.
 */
public class MetadataLevelDB {
    private static final Logger log = LoggerFactory.getLogger(MetadataLevelDB.class);

    private final File directory;
    /**
     * Null while closed; volatile, so the unsynchronized data methods see the handle that open
     * stored or the null that close stored.
     */
    private volatile DB db;

    public MetadataLevelDB(File directory) {
        this.directory = directory;
    }

    public File getFile() {
        return directory;
    }

    /**
     * Opens the database, creating it when missing. Does nothing when already open.
     *
     * @throws CorruptionException when the files are damaged
     * @throws IOException when the files cannot be used, e.g. another process holds the database lock
     */
    public synchronized void open() throws IOException {
        // Idempotent: a second open keeps the first handle instead of opening the directory again,
        // which would hit the file lock this process already holds.
        if (db != null) {
            return;
        }
        // Also creates missing parent directories, so createIfMissing only has to create the
        // database files themselves.
        Files.createDirectories(directory.toPath());
        try {
            // paranoidChecks asks LevelDB to check the data aggressively, so damage tends to show
            // here rather than on a later read.
            db = Iq80DBFactory.factory.open(directory, new Options().createIfMissing(true).paranoidChecks(true));
        } catch (OverlappingFileLockException e) {
            // Kept apart from CorruptionException, so a database that is merely locked by this JVM
            // is not taken for a damaged one.
            throw new IOException("Database is already open in this process, directory=" + directory, e);
        } catch (RuntimeException | FileNotFoundException e) {
            // The pure-Java LevelDB reports damaged files as runtime exceptions (DBException,
            // IllegalStateException, buffer errors) and a missing descriptor as FileNotFoundException.
            throw new CorruptionException("Corrupt database, directory=" + directory + ": " + e, e);
        }
    }

    public boolean isOpen() {
        return db != null;
    }

    public synchronized void close() {
        DB current = db;
        // The field is cleared before closing, so data methods stop receiving the handle. A failed
        // close is only logged, which means close always leaves this object closed.
        db = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                log.warn("Problem closing database, directory={}", directory, e);
            }
        }
    }

    /**
     * Closes the database and removes all its files.
     */
    public synchronized void delete() throws IOException {
        close();
        // Closing first means no handle from this object is still using the files that destroy
        // removes.
        Iq80DBFactory.factory.destroy(directory, new Options());
    }

    /**
     * Rebuilds a closed database from the records still readable in its table and log files: the newest
     * record of each key wins, deleted keys stay deleted. Unreadable parts are skipped.
     *
     * @throws CorruptionException when nothing usable can be rebuilt
     */
    public synchronized void repair() throws IOException {
        if (db != null) {
            throw new IllegalStateException("Close the database before repairing it");
        }
        // Holds one entry per user key with the highest sequence number seen and its value, where
        // null marks a deletion; Slice is comparable, so the keys come out in byte order.
        Map<Slice, Pair<Long, byte[]>> latest = new TreeMap<>();
        // listFiles returns null when the directory is missing or unreadable; this is treated as
        // no files, and repair then builds an empty database.
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Names that are not LevelDB file names parse to null and are skipped. Descriptor,
            // CURRENT and lock files reach the default branch, so only table and log contents are
            // salvaged.
            Filename.FileInfo info = Filename.parseFileName(file);
            if (info == null) {
                continue;
            }
            // A failure inside one file keeps whatever was already collected from it and moves on
            // to the next file, so one broken table does not cost the others.
            try {
                switch (info.getFileType()) {
                    case TABLE -> salvageTable(file, latest);
                    case LOG -> salvageLog(file, latest);
                    default -> { }
                }
            } catch (IOException | RuntimeException e) {
                log.warn("Skipping the rest of damaged file {}: {}", file.getName(), e.toString());
            }
        }

        // Built beside the directory, for example meta rebuilt in meta.repair, so the damaged
        // files stay in place until the copy is complete; a leftover from an earlier run is
        // destroyed first.
        File rebuilt = new File(directory.getParentFile(), directory.getName() + ".repair");
        Iq80DBFactory.factory.destroy(rebuilt, new Options());
        int kept = 0;
        // The map is written as one batch in key order. Deletions are left out, because a key that
        // is absent from the rebuilt database already reads as deleted.
        try (DB fresh = Iq80DBFactory.factory.open(rebuilt, new Options().createIfMissing(true));
             WriteBatch batch = fresh.createWriteBatch()) {
            for (Map.Entry<Slice, Pair<Long, byte[]>> e : latest.entrySet()) {
                if (e.getValue().getTwo() != null) {
                    batch.put(e.getKey().getBytes(), e.getValue().getTwo());
                    kept++;
                }
            }
            fresh.write(batch);
        } catch (RuntimeException e) {
            // A runtime failure while building is reported as corruption; at this point the
            // damaged directory has not been touched yet.
            throw new CorruptionException("Unable to rebuild database, directory=" + directory, e);
        }
        // Only now is the damaged database removed and the rebuilt one renamed into its place.
        Iq80DBFactory.factory.destroy(directory, new Options());
        if (!rebuilt.renameTo(directory)) {
            throw new IOException("Unable to move the rebuilt database into place, directory=" + directory);
        }
        log.info("Repaired database {}, kept {} keys", directory, kept);
    }

    /**
     * Reads every entry of one table file. The true argument turns on checksum verification, so a
     * damaged block throws and repair skips the rest of this file.
     */
    private static void salvageTable(File file, Map<Slice, Pair<Long, byte[]>> latest) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            Table table = new FileChannelTable(file.getName(), channel,
                new InternalUserComparator(new InternalKeyComparator(new BytewiseComparator())), true);
            table.iterator().forEachRemaining(entry -> {
                // Table keys are internal keys: the user key plus a sequence number and a value
                // type. A deletion entry becomes a null value so that it can override older puts.
                InternalKey key = new InternalKey(entry.getKey());
                byte[] value = key.getValueType() == ValueType.VALUE ? entry.getValue().getBytes() : null;
                keepNewest(latest, key.getUserKey(), key.getSequenceNumber(), value);
            });
        }
    }

    /**
     * Reads the write batches of a log file: an 8-byte sequence number, a 4-byte count, then for each record
     * a type byte, the key and (for a put) the value, each with a varint length.
     */
    private static void salvageLog(File file, Map<Slice, Pair<Long, byte[]>> latest) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            // Reads from offset 0 with checksum verification; readRecord returns null at the end
            // of the file, which ends the loop.
            LogReader reader = new LogReader(channel, LogMonitors.logMonitor(), true, 0);
            for (Slice record = reader.readRecord(); record != null; record = reader.readRecord()) {
                // The fixed-width header fields are little-endian. A truncated record makes these
                // reads throw BufferUnderflowException, which repair catches as a RuntimeException
                // and so skips the rest of the file.
                ByteBuffer in = ByteBuffer.wrap(record.getBytes()).order(ByteOrder.LITTLE_ENDIAN);
                long sequence = in.getLong();
                int count = in.getInt();
                for (int i = 0; i < count; i++) {
                    ValueType type = ValueType.getValueTypeByPersistentId(in.get());
                    Slice key = new Slice(readLengthPrefixed(in));
                    byte[] value = type == ValueType.VALUE ? readLengthPrefixed(in) : null;
                    // Records in one batch are numbered from the batch's sequence; a batch at 100
                    // with 3 records gives 100, 101 and 102.
                    keepNewest(latest, key, sequence + i, value);
                }
            }
        }
    }

    /**
     * Decodes a varint32: 7 bits per byte, lowest group first, with the high bit set on every byte
     * except the last. Because Java bytes are signed, b >= 0 is the high-bit test. For example,
     * bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300.
     */
    private static byte[] readLengthPrefixed(ByteBuffer in) {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            length |= (b & 0x7f) << shift;
            if (b >= 0) {
                break;
            }
        }
        // A length larger than the bytes that remain makes in.get throw BufferUnderflowException.
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    /**
     * Keeps the entry with the higher sequence number, and on a tie the one seen first stays.
     * copySlice makes the map hold its own bytes rather than a view into the record or block being
     * read.
     */
    private static void keepNewest(Map<Slice, Pair<Long, byte[]>> latest, Slice key, long sequence, byte[] value) {
        Pair<Long, byte[]> known = latest.get(key);
        if (known == null || known.getOne() < sequence) {
            latest.put(key.copySlice(), Pair.of(sequence, value));
        }
    }

    /**
     * LevelDB's get returns null for a missing key.
     */
    public byte[] get(byte[] key) {
        return openDb().get(key);
    }

    public void put(byte[] key, byte[] value) {
        openDb().put(key, value);
    }

    /**
     * Deletes a single key, unlike delete() without arguments, which removes the whole database.
     */
    public void delete(byte[] key) {
        openDb().delete(key);
    }

    /**
     * Deletes and puts the given entries in one atomic write.
     */
    public void write(Collection<byte[]> deletes, Collection<Pair<byte[], byte[]>> puts) throws IOException {
        // All deletes go into the batch before the puts, so a key that appears in both lists ends
        // up put.
        try (WriteBatch batch = openDb().createWriteBatch()) {
            deletes.forEach(batch::delete);
            puts.forEach(p -> batch.put(p.getOne(), p.getTwo()));
            openDb().write(batch);
        }
    }

    /**
     * Calls the consumer for every key that starts with the prefix, in key order.
     */
    public void forEach(byte[] prefix, BiConsumer<byte[], byte[]> consumer) {
        // Entries are collected first and handed to the consumer only after the iterator is
        // closed, so the consumer never runs while the iterator is open.
        List<Map.Entry<byte[], byte[]>> entries = new ArrayList<>();
        try (DBIterator it = openDb().iterator()) {
            // seek goes to the first key at or after the prefix. Since keys are sorted, the first
            // key without the prefix ends the range, and an empty prefix matches every key.
            for (it.seek(prefix); it.hasNext(); ) {
                Map.Entry<byte[], byte[]> e = it.next();
                if (!startsWith(e.getKey(), prefix)) {
                    break;
                }
                entries.add(e);
            }
        } catch (IOException e) {
            // A failing iterator close is only logged, and the entries already read are still
            // delivered.
            log.warn("Problem closing iterator", e);
        }
        entries.forEach(e -> consumer.accept(e.getKey(), e.getValue()));
    }

    public boolean isEmpty() {
        try (DBIterator it = openDb().iterator()) {
            // True when the iterator has no first entry, meaning no live key.
            it.seekToFirst();
            return !it.hasNext();
        } catch (IOException e) {
            // The IOException can only come from closing the iterator; it is wrapped so that
            // isEmpty declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static boolean startsWith(byte[] key, byte[] prefix) {
        // For example, key {1,2,3} starts with prefix {1,2}, while a key shorter than the prefix
        // never does.
        return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
    }

    private DB openDb() {
        // Reads the volatile field once, so the handle returned is the one that was checked.
        DB current = db;
        if (current == null) {
            throw new IllegalStateException("Database is not open, directory=" + directory);
        }
        return current;
    }

    @Override
    public String toString() {
        return "MetadataLevelDB[" + directory + ", open=" + isOpen() + "]";
    }
}
