/*
 * Static helpers for SHA-256 hashing and for the XOR distance between two byte arrays.
 */
package net.p2p;

import java.math.BigInteger;
import java.security.MessageDigest;

public interface HashUtils {


    private static byte[] xorBytes(byte[] a, byte[] b) {
        // The result length follows a, so b must be at least as long as a.
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) ((a[i] & 0xFF) ^ b[i]);
        }
        return result;
    }

    static BigInteger xorAsBigInteger(byte[] a, byte[] b) {
        byte[] xor = xorBytes(a, b);
        // Signum 1 keeps the value non-negative, so the single byte 0xFF gives 255 rather than -1.
        return new BigInteger(1, xor);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
    }
}
