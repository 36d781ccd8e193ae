/*
 * Splits a byte channel into chunks and stores each chunk through a Connection under the crc32 of
 * its bytes. It then stores a record listing those chunks, and builds directory records the same
 * way. importFile hands off to importChunks, which fills one reused buffer, writes each full or
 * final chunk as a RAW node, then encodes the chunk list as an FID record. encode sizes its buffer
 * with encodedSize before writing, so the two must change together. A field written by encode but
 * not counted by encodedSize makes put overflow the buffer.
 */
package belrenia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.p2p.ChecksumUtils;
import net.p2p.CodecUtils;
import net.p2p.Connection;
import net.p2p.DirectoryEntry;
import net.p2p.FsDirectory;
import net.p2p.Stream;

public interface BelreniaCodec {

    private static Stream importChunks(ReadableByteChannel source,
                                       Connection conn,
                                       String name) throws IOException {
        List<net.p2p.FsNode> children = new ArrayList<>();
        long size = 0;

        // Direct and reused for every chunk, so a chunk holds at most 32767 bytes, and the size
        // and id are taken before clear() empties the buffer.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32767);

        boolean eof = false;
        while (!eof) {
            int read = source.read(buffer);
            // Only -1 is the end of input; a shorter read goes on to fill the chunk. A chunk is
            // stored once it is full, or at the end with what it holds.
            if (read < 0) {
                eof = true;
            }
            // The position check keeps an empty chunk from being stored at end of input. For 70000
            // bytes the chunks are 32767, 32767 and 4466, and size ends at 70000. Empty input
            // stores no chunk and gives an FID record with zero children and size 0.
            if (buffer.position() > 0 && (eof || !buffer.hasRemaining())) {
                // flip bounds the buffer to the bytes read, so the crc covers only real data.
                buffer.flip();  // 0..data
                long id = ChecksumUtils.crc32(buffer);
                // rewind puts the position back to 0 so the write sees the whole chunk, whatever
                // crc32 did to the position.
                buffer.rewind();  // 0..data

                conn.write(id, buffer);

                // Size -1 and the empty name never reach the wire, because encode writes only the
                // kind byte and id for RAW children.
                FsNode node = new FsNode(NodeType.RAW, id, -1, "");
                children.add(node);

                // The limit still equals the chunk length after rewind.
                size = size + buffer.limit();
                buffer.clear();
            }
        }
        byte[] data = FsDirectory.EMPTY_DATA;
        // The FID record carries the chunk list, the summed size, the name and empty data; its id
        // is the crc32 of that encoding.
        ByteBuffer byteBuffer = encode(NodeType.FID, children,
                size, name, data);
        long id = ChecksumUtils.crc32(byteBuffer);

        conn.write(id, byteBuffer);
        return new Stream(id, size, name, children, data);
    }


    /**
     * Counts exactly the bytes encode writes, in the same order. An empty DIR named "a" with
     * one-byte varints takes 1 + 1 + 1 + (1 + 1) + (1 + 0) = 6 bytes.
     */
    private static int encodedSize(NodeType type, List<net.p2p.FsNode> children,
                                   long size, String name, byte[] data) {
        int result = 1;
        result = result + CodecUtils.varintSize(children.size());
        result = result + CodecUtils.varintSize(size);

        if (type == NodeType.DIR || type == NodeType.FID) {
            result = result + CodecUtils.varintSize(name.getBytes().length) + name.getBytes().length;
        }
        result = result + CodecUtils.varintSize(data.length) + data.length;
        for (net.p2p.FsNode node : children) {
            // Every child costs a kind byte and an 8-byte id; only DIR and FID children add a size
            // and a name.
            result = result + 1 + Long.BYTES;
            if (node.isDirectory() || node.isRemote()) {
                result = result + CodecUtils.varintSize(node.size())
                        + CodecUtils.varintSize(node.getName().getBytes().length)
                        + node.getName().getBytes().length;
            }
        }

        return result;
    }

    /**
     * Layout: type byte, child count, then each child's kind and id (plus size and name for DIR
     * and FID). After the children come the record size, the name for DIR and FID records, and the
     * data length and data. The result is flipped, ready to read from 0 to its limit.
     */
    static ByteBuffer encode(NodeType type, List<net.p2p.FsNode> children,
                             long size, String name, byte[] data) {
        Objects.requireNonNull(name);
        CodecUtils.check(size >= 0, "Invalid size");
        Objects.requireNonNull(data);
        Objects.requireNonNull(children);
        // The limit is checked on the name's char count.
        CodecUtils.check(name.length() <= 32767, "Max name length is 32767");
        CodecUtils.check(data.length <= 32767, "Max data length is 32767");

        if (type == NodeType.DIR) {
            CodecUtils.check(data.length == 0, "Directory has no data");
        }

        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(
                type, children, size, name, data));
        buffer.put(NodeType.toByte(type));
        CodecUtils.writeVarint(buffer, children.size());

        for (net.p2p.FsNode node : children) {
            buffer.put(NodeType.kindOf(node));
            buffer.putLong(node.getId());
            if (node.isDirectory() || node.isRemote()) {
                CodecUtils.writeVarint(buffer, node.size());

                CodecUtils.writeVarint(buffer, node.getName().getBytes().length);
                buffer.put(node.getName().getBytes());

            }
        }
        // A RAW record stores no name, only size and data.
        CodecUtils.writeVarint(buffer, size);
        if (type == NodeType.DIR || type == NodeType.FID) {
            CodecUtils.writeVarint(buffer, name.getBytes().length);
            buffer.put(name.getBytes());
        }

        CodecUtils.writeVarint(buffer, data.length);
        buffer.put(data);

        buffer.flip();
        return buffer;
    }

    /**
     * Stores an empty directory of size 0; its id depends only on the encoding, so two empty
     * directories with the same name get the same id.
     */
    static DirectoryEntry storeDirectory(Connection conn, String name) throws IOException {
        ByteBuffer buffer = encode(NodeType.DIR, Collections.emptyList(),
                0L, name, CodecUtils.EMPTY_BYTES);
        long id = ChecksumUtils.crc32(buffer);
        conn.write(id, buffer);
        return new DirectoryEntry(id, 0L, name,
                FsDirectory.EMPTY_CHILDREN, FsDirectory.EMPTY_DATA);
    }

    /**
     * The directory size is the sum of its children's sizes: children of size 10 and 5 give 15.
     * Bare RAW chunk nodes (isLink) are rejected.
     */
    static DirectoryEntry storeDirectoryWithChildren(Connection conn, String name,
                                                     List<net.p2p.FsNode> children) throws IOException {
        long size = 0;
        for (net.p2p.FsNode node : children) {
            CodecUtils.check(!node.isLink(), "Raw type can not be added to directory");
            size = size + node.size();
        }
        ByteBuffer buffer = encode(NodeType.DIR, children,
                size, name, CodecUtils.EMPTY_BYTES);
        long id = ChecksumUtils.crc32(buffer);
        conn.write(id, buffer);
        return new DirectoryEntry(id, size, name,
                children, FsDirectory.EMPTY_DATA);
    }

    static Stream importFile(ReadableByteChannel source,
                             Connection connection, String name) throws IOException {
        return importChunks(source, connection, name);
    }

}
