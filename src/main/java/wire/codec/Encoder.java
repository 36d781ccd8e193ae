package wire.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DER tag-length-value encodings. The tag is written only when withTag is set (an
 * implicitly tagged value has its tag written by its caller); the definite length always is.
 */
final class Encoder {

    private final OutputStream out;

    Encoder(OutputStream out) {
        this.out = out;
    }

    // Bytes of the length field: one below 128, else 0x80 | n followed by n big-endian bytes
    private static int lengthSize(int length) {
        int size = 1;
        if (length > 127) {
            for (int rest = length; rest != 0; rest >>>= 8) {
                size++;
            }
        }
        return size;
    }

    static int encodedLength(boolean withTag, int contentsLength) {
        return (withTag ? 1 : 0) + lengthSize(contentsLength) + contentsLength;
    }

    void writeEncoded(boolean withTag, int tag, byte[] contents) throws IOException {
        if (withTag) {
            out.write(tag);
        }
        int length = contents.length;
        int size = lengthSize(length);
        if (size == 1) {
            out.write(length);
        } else {
            out.write(0x80 | (size - 1));
            for (int shift = (size - 2) * 8; shift >= 0; shift -= 8) {
                out.write(length >>> shift);
            }
        }
        out.write(contents);
    }
}
