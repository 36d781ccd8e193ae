/*
 * Holds a PeerId together with secret key bytes and signs data with that secret. Equality, hashing
 * and toString cover both fields.
 */
package net.p2p;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Objects;

import records.RecordBase;
import signing.Signer;
import wire.codec.ValueHash;
import wire.codec.Strings;

public final class KeyCipher extends RecordBase {

    private final PeerId key;
    private final byte[] secret;

    /**
     * Neither argument is checked or copied; the secret array is kept exactly as given.
     */
    public KeyCipher(PeerId key, byte[] secret) {
        this.key = key;
        this.secret = secret;
    }

    @Override
    public final boolean equals(Object o) {
        return sameContents(o);
    }

    public byte[] getSecret() {
        return secret;
    }


    private boolean sameContents(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> clazz = o.getClass();
        if (KeyCipher.class != clazz) {
            return false;
        }
        // Requires an exact class match, then compares key and secret element by element.
        return Arrays.equals(fieldValues(), ((KeyCipher) o).fieldValues());
    }


    private Object[] fieldValues() {
        // This order matches the names "key;secret" given to toString.
        return new Object[]{key, secret};
    }

    /**
     * Signs data with secret through Signer. Null data is rejected before any signer is created.
     */
    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Objects.requireNonNull(data);
        // A fresh Signer is built from the secret on every call; nothing is cached between
        // signatures.
        Signer signer = new Signer(secret);
        return signer.sign(data);
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                KeyCipher.class, fieldValues());
    }

    public PeerId getKey() {
        return key;
    }

    @Override
    public final String toString() {
        return Strings.describe(
                fieldValues(), KeyCipher.class, "key;secret");
    }
}
