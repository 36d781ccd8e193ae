/*
 * Declares a connection, identified by getId, that writes and reads ByteBuffers by a long id and
 * acknowledges sequence numbers. Its default methods pass the connection itself to BelreniaCodec
 * to import a stream or to store a directory.
 */
package net.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.List;

import belrenia.BelreniaCodec;

public interface Connection {

    /**
     * Adapts the stream to a channel and hands it, together with this connection and the name, to
     * BelreniaCodec.importFile.
     */
    default Stream openStream(String name, InputStream inputStream) throws IOException {
        return BelreniaCodec.importFile(Channels.newChannel(inputStream), this, name);
    }


    Long getId();

    default DirectoryEntry createDirectory(String folderName) throws IOException {
        return BelreniaCodec.storeDirectory(this, folderName);
    }

    /**
     * Hands the entries list unchanged to BelreniaCodec as the children of the new directory.
     */
    default DirectoryEntry createDirectoryWithEntries(String folderName, List<FsNode> entries) throws IOException {
        return BelreniaCodec.storeDirectoryWithChildren(this, folderName, entries);
    }

    void write(long id, ByteBuffer data) throws IOException;

    ByteBuffer read(long id) throws IOException;

    void acknowledge(long sequence);
}
