package quic.transport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet protection state of one encryption level (RFC 9001 section 5): AEAD key, IV and
 * header protection key for each direction, derived from a TLS 1.3 secret with
 * TLS_AES_128_GCM_SHA256, plus the connection ids that the level's packet headers carry.
 */
final class Metadata {

    private static final byte[] INITIAL_SALT = {
            0x38, 0x76, 0x2c, (byte) 0xf7, (byte) 0xf5, 0x59, 0x34, (byte) 0xb3, 0x4d, 0x17,
            (byte) 0x9a, (byte) 0xe6, (byte) 0xa4, (byte) 0xc8, 0x0c, (byte) 0xad, (byte) 0xcc,
            (byte) 0xbb, 0x7f, 0x0a};

    /**
     * The keys of one direction, derived once from its secret. The header protection key stays
     * that of the first secret across key updates.
     */
    private static final class Direction {
        private final byte[] secret;
        private final SecretKeySpec key;
        private final byte[] iv;
        private final SecretKeySpec headerKey;

        private Direction(byte[] secret, SecretKeySpec key, byte[] iv, SecretKeySpec headerKey) {
            this.secret = secret;
            this.key = key;
            this.iv = iv;
            this.headerKey = headerKey;
        }

        static Direction of(byte[] secret, SecretKeySpec headerKey) {
            return new Direction(secret, new SecretKeySpec(expandLabel(secret, "quic key", 16), "AES"),
                    expandLabel(secret, "quic iv", 12), headerKey);
        }

        static Direction of(byte[] secret) {
            return of(secret, new SecretKeySpec(expandLabel(secret, "quic hp", 16), "AES"));
        }

        Direction next() {
            return of(expandLabel(secret, "quic ku", 32), headerKey);
        }
    }

    private final Direction write;
    private final Direction read;
    private final Supplier<Number> destination;
    private final Number source;
    private final int keyPhase;

    Metadata(byte[] writeSecret, byte[] readSecret, Supplier<Number> destination, Number source) {
        this(Direction.of(writeSecret), Direction.of(readSecret), destination, source, 0);
    }

    private Metadata(Direction write, Direction read, Supplier<Number> destination, Number source, int keyPhase) {
        this.write = write;
        this.read = read;
        this.destination = destination;
        this.source = source;
        this.keyPhase = keyPhase;
    }

    /**
     * The Initial level's state, derived from the client's first destination connection id.
     */
    static Metadata initial(byte[] originalDestination, Supplier<Number> destination, Number source) {
        byte[] secret = hmac(INITIAL_SALT, originalDestination);
        return new Metadata(expandLabel(secret, "client in", 32), expandLabel(secret, "server in", 32),
                destination, source);
    }

    /**
     * The level's state as it stands after a key update; the state is immutable, so it serves as
     * its own snapshot.
     */
    static Metadata snapshot(int version, Metadata state) {
        return state;
    }

    /**
     * The next generation of 1-RTT keys (RFC 9001 section 6), with the key phase flipped.
     */
    Metadata nextKeys() {
        return new Metadata(write.next(), read.next(), destination, source, keyPhase ^ 1);
    }

    int getKeyPhase() {
        return keyPhase;
    }

    Number getDestination() {
        return destination.get();
    }

    Number getSource() {
        return source;
    }

    byte[] seal(long packetNumber, byte[] header, byte[] payload) throws GeneralSecurityException {
        return aead(Cipher.ENCRYPT_MODE, write, packetNumber, header, payload);
    }

    byte[] open(long packetNumber, byte[] header, byte[] payload) throws GeneralSecurityException {
        return aead(Cipher.DECRYPT_MODE, read, packetNumber, header, payload);
    }

    byte[] writeMask(byte[] sample) throws GeneralSecurityException {
        return mask(write.headerKey, sample);
    }

    byte[] readMask(byte[] sample) throws GeneralSecurityException {
        return mask(read.headerKey, sample);
    }

    private static byte[] aead(int mode, Direction keys, long packetNumber, byte[] header, byte[] payload)
            throws GeneralSecurityException {
        byte[] nonce = keys.iv.clone();
        for (int i = 0; i < 8; i++) {
            nonce[11 - i] ^= (byte) (packetNumber >>> (8 * i));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, keys.key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(header);
        return cipher.doFinal(payload);
    }

    private static byte[] mask(SecretKeySpec headerKey, byte[] sample) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, headerKey);
        return cipher.doFinal(sample);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HKDF-Expand-Label of TLS 1.3 (RFC 8446 section 7.1) with an empty context; the lengths used
     * here fit one SHA-256 block.
     */
    private static byte[] expandLabel(byte[] secret, String label, int length) {
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer info = ByteBuffer.allocate(4 + fullLabel.length + 1);
        info.putShort((short) length).put((byte) fullLabel.length).put(fullLabel).put((byte) 0);
        info.put((byte) 1);
        byte[] block = hmac(secret, info.array());
        byte[] result = new byte[length];
        System.arraycopy(block, 0, result, 0, length);
        return result;
    }
}
