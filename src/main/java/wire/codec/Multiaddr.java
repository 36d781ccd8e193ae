/*
 * Decodes a byte string of base-128 arcs into dotted decimal text and keeps both forms. matches
 * compares the text, while writeTo and getSize use the raw bytes. The static writers produce the
 * same most-significant-first arc encoding, one for long values and one for BigInteger values.
 * isValidDotted checks text of the form the decoder outputs.
 */
package wire.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public final class Multiaddr extends Component {


    // Checks that the part of the string from offset on is dot-separated decimal numbers without leading zeros
    static boolean isValidDotted(String string, int offset) {
        // Scans right to left, with count holding the digits of the current group. At each dot and
        // at the start, an empty group or a multi-digit group beginning with 0 fails, so "1.02"
        // and "1..2" are rejected and "10.2" passes.
        int tail = string.length();
        int count = 0;
        while (--tail >= offset) {
            char character = string.charAt(tail);
            if (character == '.') {
                if (count == 0 || count > 1 && string.charAt(tail + 1) == '0') {
                    return false;
                }
                count = 0;
            } else if (character < '0' || character > '9') {
                return false;
            } else {
                count++;
            }
        }

        // After the loop tail is offset - 1, so charAt(tail + 1) is the first digit of the
        // leftmost group; an empty range leaves count at 0 and fails.
        return count != 0 && (count <= 1 || string.charAt(tail + 1) != '0');
    }

    private final String dotted;
    private final byte[] contents;

    // Decodes base-128 arcs into their dotted decimal form
    private Multiaddr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        int offset = 0;
        long arc = 0;
        BigInteger bigArc = null;
        // Each byte adds its low 7 bits; a set high bit shifts the arc left for the next byte, and
        // a clear one ends it. Bytes 0x81 0x00 decode to "128", and 0x2A 0x03 decode to "42.3". An
        // arc whose last byte still has its high bit set is never appended.
        while (offset != bytes.length) {
            byte b = bytes[offset];


            // Past this bound another 7-bit shift could overflow a long, so the arc continues in a
            // BigInteger. arc stays above the bound until the arc ends, which keeps its remaining
            // bytes on this path.
            if (arc <= 0xFF_FFFF_FFFF_FF80L) {
                arc += b & 0x7F;
                if ((b & 0x80) != 0) {
                    arc <<= 7;
                } else {
                    if (first) {
                        first = false;
                    } else {
                        builder.append('.');
                    }
                    builder.append(arc);
                    arc = 0;
                }
            } else {
                if (bigArc == null) {
                    bigArc = BigInteger.valueOf(arc);
                }
                // Here or acts as addition, since the shift before it left the low 7 bits zero.
                bigArc = bigArc.or(BigInteger.valueOf(b & 0x7F));
                if ((b & 0x80) != 0) {
                    bigArc = bigArc.shiftLeft(7);
                } else {
                    if (first) {
                        first = false;
                    } else {
                        builder.append('.');
                    }
                    builder.append(bigArc);
                    bigArc = null;
                    arc = 0;
                }
            }


            offset++;
        }
        this.dotted = builder.toString();
        // The array is stored as given, not copied.
        this.contents = bytes;
    }

    /**
     * Fills buf from the end, so the last group is written without the high bit and earlier ones
     * with it: 300 becomes 0x82 0x2C. Nine bytes hold the 63 bits of a non-negative long.
     */
    static void writeVarint(ByteArrayOutputStream b, long e) {
        byte[] buf = new byte[9];
        int off = 8;
        buf[off] = (byte) (0x7F & e);
        while (e >= 0x80) {
            e >>= 7;
            off--;
            buf[off] = (byte) (e | 0x80);
        }
        b.write(buf, off, 9 - off);
    }


    /**
     * size is the bit length rounded up to 7-bit groups, and zero, with bit length 0, is written
     * as a single 0 byte. Every byte is written with the high bit, then the last one is cleared,
     * so 300 again gives 0x82 0x2C.
     */
    static void writeBigVarint(ByteArrayOutputStream b, BigInteger e) {
        int size = (e.bitLength() + 6) / 7;
        if (size == 0) {
            b.write(0);
        } else {
            byte[] buf = new byte[size];
            int i = size - 1;
            for (int off = i; off >= 0; off--) {
                buf[off] = (byte) (e.intValue() | 0x80);
                e = e.shiftRight(7);
            }
            buf[i] &= 0x7F;
            b.write(buf, 0, size);
        }
    }

    static Multiaddr of(byte[] data) {
        return new Multiaddr(data);
    }

    private byte[] getBytes() {
        return this.contents;
    }

    @Override
    boolean matches(Component other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Multiaddr) {
            Multiaddr a = (Multiaddr) other;
            // Comparing the dotted text makes two byte arrays that decode to the same arcs match.
            return dotted.equals(a.dotted);
        }
        return false;
    }

    @Override
    void writeTo(Encoder encoder, boolean isGroup) throws IOException {
        encoder.writeEncoded(isGroup, 13, getBytes());
    }


    @Override
    boolean isProtected() {
        return false;
    }

    @Override
    int getSize(boolean isGroup) {
        return Encoder.encodedLength(isGroup, getBytes().length);
    }
}
