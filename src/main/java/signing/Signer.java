/*
 * Signs with Ed25519 through Tink's internal helper. The constructor turns a 32-byte private key
 * into its hashed scalar and derives the public key from it, and signRaw passes both with the
 * message. KeyPair derives a public key from a 32-byte seed, random or given, keeps the seed and
 * hands out copies.
 */
package signing;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.crypto.tink.internal.Ed25519;
import com.google.crypto.tink.subtle.Random;
import net.p2p.CodecUtils;

/**
 * Signs with the clamped form of a 32-byte private key. The constructor always sets prefix and
 * suffix to empty, so sign returns the bare 64-byte signature from Ed25519.
 */
public final class Signer {

    /**
     * Holds the hashed scalar, not the key bytes passed in.
     */
    private final byte[] privateKey;
    private final byte[] publicKey;
    private final byte[] prefix;
    private final byte[] suffix;

    /**
     * A key of any length but 32 throws IllegalArgumentException.
     */
    public Signer(byte[] privateKey) throws GeneralSecurityException {
        if (privateKey.length != 32) {
            throw new IllegalArgumentException(String
                    .format("Given private key's length is not %s",
                            32));
        }

        byte[] secretBytes = Ed25519.getHashedScalar(privateKey);

        this.privateKey = secretBytes;
        this.publicKey = Ed25519.scalarMultWithBaseToBytes(secretBytes);
        this.prefix = CodecUtils.EMPTY_BYTES;
        this.suffix = this.prefix;
    }


    private byte[] signRaw(byte[] message)
            throws GeneralSecurityException {
        return Ed25519.sign(message, publicKey, privateKey);
    }

    /**
     * The suffix goes after the message before signing and the prefix before the signature, each
     * only when non-empty; Verifier.verify reverses both steps the same way.
     */
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        byte[] signature;
        byte[] messageSuffix = suffix;
        if (messageSuffix.length == 0) {
            signature = signRaw(message);
        } else {
            signature = signRaw(CodecUtils.concat(message, messageSuffix));
        }
        if (prefix.length == 0) {
            return signature;
        } else {
            return CodecUtils.concat(prefix, signature);
        }
    }


    /**
     * Uses the same hashing and base-point multiplication as Signer, so new Signer(pair.getSeed())
     * has the same public key as the pair.
     */
    public static final class KeyPair {

        private final byte[] publicKey;
        private final byte[] seed;


        private KeyPair(byte[] publicKey, byte[] seed) {
            this.publicKey = publicKey;
            this.seed = seed;
        }

        /**
         * The seed is 32 random bytes from Tink's Random.
         */
        public static KeyPair generate()
                throws GeneralSecurityException {
            return fromSeed(Random.randBytes(32));
        }

        public static KeyPair fromSeed(byte[] seed)
                throws GeneralSecurityException {
            if (seed.length != 32) {
                throw new IllegalArgumentException(String
                        .format("Given secret seed length is not %s",
                                32));
            }

            byte[] secretBytes = Ed25519.getHashedScalar(seed);

            byte[] publicKey = Ed25519.scalarMultWithBaseToBytes(secretBytes);
            return new KeyPair(publicKey, seed);
        }

        /**
         * Both getters return copies, so callers cannot change the stored arrays.
         */
        public byte[] getSeed() {
            return Arrays.copyOf(seed, seed.length);
        }

        public byte[] getPublicKey() {
            return Arrays.copyOf(publicKey, publicKey.length);
        }
    }
}
