/*
 * Peer identity holding exactly 32 key bytes. These are decoded from base58 text,
 * identity-prefixed bytes, a header-prefixed Ed25519 key or an X.509 certificate extension.
 * Encoding prepends ED25519_PREFIX or IDENTITY_PREFIX to the same bytes, and toBase58 and toUri
 * render them as text. Equality and hash code depend only on the key bytes.
 */
package net.p2p;

import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import signing.Verifier;
import records.RecordBase;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import wire.codec.Strings;

public final class PeerId extends RecordBase implements HashUtils {
    // Header of an encoded Ed25519 public key
    private static final byte[] ED25519_PREFIX = new byte[]{0x08, 0x01, 0x12, 0x20};
    // Identity multihash of length 36 followed by the Ed25519 key header
    private static final byte[] IDENTITY_PREFIX = new byte[]{0x00, 0x24, 0x08, 0x01, 0x12, 0x20};

    private final byte[] hash;

    public PeerId(byte[] hash) {
        Objects.requireNonNull(hash, "hash can not be null");
        // Every factory ends here, so any decoded key that is not 32 bytes long is rejected.
        CodecUtils.checkEqual(hash.length, 32, "hash size must be 32");
        this.hash = hash;

    }

    public static PeerId parse(String multiHash) throws Exception {
        byte[] data = Base58.decode(multiHash);

        // A string starting with "1" that is not a valid identity encoding falls through; it
        // cannot start with "Qm", so it ends in the unsupported-multihash exception.
        if (multiHash.startsWith("1")) {
            Optional<PeerId> peerId = parseIdentity(data);
            if (peerId.isPresent()) {
                return peerId.get();
            }
        }

        if (multiHash.startsWith("Qm")) {
            // The layout is a varint type, a varint length, then that many hash bytes with nothing
            // after them; the constructor also requires that length to be 32.
            ByteBuffer multihash = ByteBuffer.wrap(data);
            int type = CodecUtils.readVarint(multihash);
            int keyLength = CodecUtils.readVarint(multihash);
            byte[] hash = new byte[keyLength];
            multihash.get(hash);
            CodecUtils.check(!multihash.hasRemaining(), "still data available");
            CodecUtils.check(type == 0x12, "invalid type");
            return new PeerId(hash);
        }
        throw new IllegalStateException("not supported multihash");
    }

    public static PeerId fromCertificate(X509Certificate certificate) {
        try {
            byte[] data = certificate.getExtensionValue(TlsIdentity.
                    getLibp2pOid());
            Objects.requireNonNull(data);
            // The extension value is a DER octet string that contains a sequence, whose first
            // element is an octet string holding the header-prefixed key. Any cast, parse or
            // lookup failure, including a missing extension, is rethrown as IllegalStateException.
            byte[] value = ((ASN1OctetString) ASN1Primitive.fromByteArray(data)).getOctets();
            ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(value));

            byte[] result = ((ASN1OctetString) sequence.getObjectAt(0)).getOctets();
            return fromEd25519PublicKey(result);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public static PeerId fromEd25519PublicKey(byte[] key) {

        if (hasPrefix(ED25519_PREFIX, key)) {
            // Example: a 36-byte key that starts with the 4-byte header yields its trailing 32
            // bytes.
            return new PeerId(Arrays.copyOfRange(key,
                    ED25519_PREFIX.length, key.length));
        }
        throw new IllegalStateException("Only Ed25519 expected");

    }

    public static byte[] encodeEd25519(PeerId peerId) {
        return CodecUtils.concat(ED25519_PREFIX, peerId.hash);
    }

    public static byte[] encodeIdentity(PeerId peerId) {
        return CodecUtils.concat(IDENTITY_PREFIX, peerId.hash);
    }

    public static Optional<PeerId> parseIdentity(byte[] data) {
        try {
            // Anything thrown here, such as a rejected key length, goes to CodecUtils.onError and
            // gives an empty result. Example: 38 bytes that start with the 6-byte prefix give a
            // 32-byte key.
            if (hasPrefix(IDENTITY_PREFIX, data)) {
                return Optional.of(new PeerId(Arrays.copyOfRange(data,
                        IDENTITY_PREFIX.length, data.length)));
            }
        } catch (Throwable throwable) {
            CodecUtils.onError(throwable);
        }
        return Optional.empty();
    }


    public static boolean hasPrefix(byte[] prefix, byte[] data) {
        // The prefix must be strictly shorter than the data, so a bare prefix with no key bytes
        // fails this check rather than matching.
        CodecUtils.check(prefix.length < data.length, "Prefix not smaller");
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    public HashKey getPublicKey() {
        return HashKey.ofData(getHash());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass()
                != o.getClass()) return false;
        PeerId peerId = (PeerId) o;
        return Arrays.equals(hash, peerId.hash);
    }


    // Key prefixed with a 0x02 marker byte, rendered in base 36
    String toBase36() {
        ByteBuffer buffer = ByteBuffer.allocate(33);
        buffer.put((byte) 2);
        buffer.put(getHash());
        // The nonzero first byte keeps the key's leading zero bytes from being lost in the number,
        // and signum 1 keeps the number positive.
        return new BigInteger(1, buffer.array()).toString(36);
    }


    @Override
    public int hashCode() {
        return Arrays.hashCode(getHash());
    }


    public byte[] getHash() {
        return hash;
    }

    private Object[] fields() {
        return new Object[]{hash};
    }


    public String toBase58() {
        return Base58.encode(PeerId.encodeIdentity(this));
    }


    public URI toUri() {
        return URI.create(AddressScheme.pns + "://" + toBase36());
    }

    public void verify(byte[] data, byte[] signature) throws GeneralSecurityException {
        Verifier verifier = new Verifier(getHash());
        // Verifier.verify takes the signature first, the reverse of this method's parameter order.
        verifier.verify(signature, data);
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), PeerId.class, "hash");
    }
}
