/*
 * Exercises FileStore in a temporary directory. It stores an input stream as checksum-keyed
 * records, builds directory records from entries, and deletes the store directory on close.
 * Records are read back by their CRC32 key, so the tests recompute that checksum over the expected
 * bytes to find or verify a record.
 */
package net.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import belrenia.FsNode;
import belrenia.NodeType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {

    private static long crc(byte[] data, int from, int to) {
        CRC32 crc = new CRC32();
        // The to index is exclusive, so the checksum covers to - from bytes; for example, from
        // 32767 to 40000 covers 7233 bytes.
        crc.update(data, from, to - from);
        return crc.getValue();
    }

    // Each record is stored under the crc32 of its own bytes
    private static void assertStored(FileStore store, long id) throws Exception {
        // The record's bytes are read from its current position to its limit, and their CRC32 must
        // equal the key used to fetch it.
        ByteBuffer record = store.read(id);
        byte[] bytes = new byte[record.remaining()];
        record.get(bytes);
        assertEquals(id, crc(bytes, 0, bytes.length));
    }

    @Test
    void storesFileAndDirectories(@TempDir File root) throws Exception {
        File dir = new File(root, "store");
        assertFalse(dir.exists());
        // The constructor refuses a directory that does not exist yet, so the test creates it
        // before the second attempt.
        assertThrows(IllegalArgumentException.class, () -> new FileStore(dir));
        dir.mkdir();
        FileStore store = new FileStore(dir);

        byte[] data = new byte[40000];
        new Random(7).nextBytes(data);
        // The seeded Random gives the same data, and so the same chunk keys, on every run.
        Stream file = store.openStream("file.bin", new ByteArrayInputStream(data));
        assertEquals(40000, file.size());
        assertEquals("file.bin", file.getName());
        assertStored(store, file.getId());
        // chunks of 32767 and 7233 bytes, keyed by their crc32
        assertEquals(ByteBuffer.wrap(data, 0, 32767), store.read(crc(data, 0, 32767)));
        assertEquals(ByteBuffer.wrap(data, 32767, 7233), store.read(crc(data, 32767, 40000)));
        // a source whose first read stops short of its end
        assertEquals(40000, store.openStream("joined.bin", new SequenceInputStream(
                new ByteArrayInputStream(data, 0, 100), new ByteArrayInputStream(data, 100, 39900))).size());

        // the length prefix of a name counts its bytes, not its characters
        String name = "r\u00e9sum\u00e9.txt";
        Stream resume = store.openStream(name, new ByteArrayInputStream("abc".getBytes()));
        // The record must end with a one-byte length, then the name's bytes, then one more byte.
        // The slice below checks the first two parts and skips the last byte.
        ByteBuffer record = store.read(resume.getId());
        byte[] tail = new byte[name.getBytes().length + 2];
        record.position(record.limit() - tail.length).get(tail);
        assertEquals(name.getBytes().length, tail[0]);
        assertArrayEquals(name.getBytes(), Arrays.copyOfRange(tail, 1, tail.length - 1));
        // A directory holding that stream is itself stored under the checksum of its record.
        assertStored(store, store.createDirectoryWithEntries("dir", List.of(resume)).getId());

        DirectoryEntry empty = store.createDirectory("empty");
        // A directory with no entries has size 0 but still gets its own record.
        assertEquals(0, empty.size());
        assertStored(store, empty.getId());

        DirectoryEntry inner = store.createDirectoryWithEntries("inner", List.of(file, empty));
        // A directory's size sums its entries. The inner directory is 40000 + 0 = 40000, and the
        // outer one holding the file and inner is 40000 + 40000 = 80000.
        assertEquals(40000, inner.size());
        DirectoryEntry outer = store.createDirectoryWithEntries("outer", List.of(file, inner));
        assertEquals(80000, outer.size());
        assertStored(store, outer.getId());

        // A RAW node keyed by the first chunk, with size -1, must make building a directory that
        // includes it throw.
        FsNode raw = new FsNode(NodeType.RAW, crc(data, 0, 32767), -1, "");
        assertThrows(IllegalArgumentException.class,
                () -> store.createDirectoryWithEntries("raw", Arrays.asList(file, raw)));

        store.close();
        // Closing the store deletes the store directory itself.
        assertFalse(dir.exists());
    }
}
