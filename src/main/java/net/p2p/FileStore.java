/*
 * Keeps one file per long id under a single directory and reads each file back whole. A write
 * never replaces an existing file, so the first payload for an id is the one kept. acknowledge and
 * getId share only the latest sequence value, which is independent of the stored files. close
 * removes the directory and everything below it.
 */
package net.p2p;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores one file per id in a directory. getId reports the last acknowledged sequence, which
 * is null until acknowledge is first called.
 */
public final class FileStore implements Connection, AutoCloseable {


    private final AtomicReference<Long> latest = new AtomicReference<>(null);

    private final File directory;


    /**
     * The directory must already exist; this constructor never creates it.
     */
    public FileStore(File directory) {
        this.directory = directory;
        CodecUtils.check(directory.exists(), "FileStore directory does not exists.");
    }

    public FileStore() throws IOException {
        this.directory = Files.createTempDirectory("").toFile();
    }

    /**
     * Depth-first: a subdirectory's contents are deleted before the subdirectory itself, and
     * failed deletes are ignored, leaving those entries behind.
     */
    public static void deleteRecursively(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                // noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

    }

    private File fileFor(long id) {
        // The name is the unsigned hex form of the id, so id 255 maps to "ff" and id -1 maps to
        // "ffffffffffffffff".
        return new File(directory, Long.toHexString(id));
    }


    @Override
    public Long getId() {
        return latest.get();
    }


    @Override
    public void close() {
        deleteRecursively(directory);
        // noinspection ResultOfMethodCallIgnored
        directory.delete();
    }


    @Override
    public void write(long id, ByteBuffer data) throws IOException {
        File file = fileFor(id);
        if (!file.exists()) {  // first write wins
            try (OutputStream os = new FileOutputStream(file)) {
                // Copies the buffer's remaining bytes and advances its position; when the file
                // already exists, the buffer is left untouched.
                Channels.newChannel(os).write(data);
            }
        }
    }

    @Override
    public ByteBuffer read(long id) throws IOException {

        File file = fileFor(id);
        if (file.exists()) {

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int)
                    file.length());

            try (InputStream inputStream = new FileInputStream(file)) {
                Channels.newChannel(inputStream).read(byteBuffer);
                // Moves the position back to zero so the caller reads from the first byte; a
                // missing file yields null below.
                byteBuffer.rewind();
            }

            return byteBuffer;
        }
        return null;

    }

    @Override
    public void acknowledge(long sequence) {
        // This is a plain overwrite, so a smaller sequence set after a larger one replaces it.
        latest.set(sequence);
    }


}
