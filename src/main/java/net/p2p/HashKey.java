/*
 * Pairs a 32-byte hash with its data. ofData derives the hash by SHA-256, and distance compares
 * keys by the XOR of their hashes. Equality, hashing and toString all use both fields.
 */
package net.p2p;

import java.math.BigInteger;
import java.util.Arrays;

import records.RecordBase;
import wire.codec.ValueHash;
import wire.codec.Strings;

public final class HashKey extends RecordBase {

    private final byte[] hash;
    private final byte[] data;


    public HashKey(byte[] hash, byte[] data) {
        // Only the hash length is checked; data may be any length or null, while a null hash fails
        // here.
        CodecUtils.checkEqual(hash.length, 32, "hash size must be 32");
        this.hash = hash;
        this.data = data;
    }

    /**
     * SHA-256 always yields 32 bytes, so the constructor's size check passes for any non-null
     * data.
     */
    public static HashKey ofData(byte[] data) {
        byte[] hash = HashUtils.sha256(data);
        return new HashKey(hash, data);
    }

    /**
     * Distance is the XOR of the two hashes read as an unsigned BigInteger; equal hashes give zero.
     */
    public static BigInteger distance(HashKey a, HashKey b) {
        return HashUtils.xorAsBigInteger(a.getHash(), b.getHash());
    }

    @Override
    public final boolean equals(Object o) {
        return sameContents(o);
    }

    public byte[] getHash() {
        return hash;
    }

    /**
     * Requires an exact class match, then compares the two field arrays element by element.
     */
    private boolean sameContents(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> clazz = o.getClass();
        if (HashKey.class != clazz) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((HashKey) o).fieldValues());
    }


    private Object[] fieldValues() {
        return new Object[]{hash, data};
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                HashKey.class, fieldValues());
    }

    @Override
    public final String toString() {
        return Strings.describe(
                fieldValues(), HashKey.class, "hash;data");
    }

    public byte[] getData() {
        return data;
    }
}
