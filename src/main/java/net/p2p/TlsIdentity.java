/*
 * Creates and holds a self-signed X.509 certificate and its private key for a peer.
 * generateSelfSigned makes a fresh P-256 key pair and signs the certificate's public key info with
 * the peer's KeyCipher. It stores the encoded peer key and that signature in a non-critical
 * extension under the OID built from LIBP2P_OID_PREFIX. The certificate is then signed with the
 * new EC key, verified, and re-parsed from PEM through CertificateFactory before being paired with
 * that key.
 */
package net.p2p;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import records.RecordBase;
import wire.codec.ValueHash;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import wire.codec.Strings;

public final class TlsIdentity extends RecordBase {

    /**
     * These are the base arcs of the extension OID; they must stay declared above
     * LIBP2P_EXTENSION_OID, which reads them during static initialization.
     */
    private static final int[] LIBP2P_OID_PREFIX = {1, 3, 6, 1, 4, 1, 53594};

    /**
     * Appending 1.1 gives the arcs 1.3.6.1.4.1.53594.1.1.
     */
    private static final int[] LIBP2P_EXTENSION_OID = appendToBaseOid(new int[]{1, 1});

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    /**
     * Nothing is checked: the certificate and key are stored as given, and nothing ties one to the
     * other.
     */
    public TlsIdentity(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public static TlsIdentity generateSelfSigned(KeyCipher keyCipher) throws IOException, GeneralSecurityException, OperatorCreationException {
        SecureRandom random = new SecureRandom();

        // Only the year fields change, so both validity bounds keep the current month, day and
        // time of day.
        Calendar expiry = Calendar.getInstance();
        expiry.set(Calendar.YEAR, 2099);

        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, 2020);

        Date start = startDate.getTime();
        Date end = expiry.getTime();

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
        keyPairGenerator.initialize(ecSpec);

        KeyPair keyPair = keyPairGenerator.genKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // 64 random bits give a non-negative serial below 2^64, used both as the certificate
        // serial and as the SERIALNUMBER name attribute.
        BigInteger serial = new BigInteger(64, random);

        X500Name owner = new X500Name(
                "SERIALNUMBER=" + serial
        );

        // Issuer and subject are the same name, which makes the certificate self-issued; its key
        // is the fresh EC public key.
        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
                owner, serial, start, end, Locale.US, owner, SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())
        );
        // The peer key comes from keyCipher and is independent of the fresh EC key.
        byte[] peerIdBytes = PeerId.encodeEd25519(keyCipher.getKey());

        ASN1Object certificateKey = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        Objects.requireNonNull(certificateKey);


        byte[] prefix = "libp2p-tls-handshake:".getBytes();

        // The signed message is the handshake prefix followed by the DER SubjectPublicKeyInfo of
        // the EC key, which ties the peer key to this certificate key.
        byte[] data = CodecUtils.concat(prefix, certificateKey.getEncoded());
        byte[] signature = keyCipher.sign(data);

        // The extension value is a SEQUENCE holding the encoded peer key and this signature.
        KeyBinding signedKey = new KeyBinding(peerIdBytes, signature);

        ASN1ObjectIdentifier extensionOid = new ASN1ObjectIdentifier(getLibp2pOid());

        // The certificate itself is signed with the EC private key, not with the peer secret.
        ContentSigner signer = new JcaContentSignerBuilder(
                "SHA256withECDSA").build(privateKey);

        // The false argument marks the extension as non-critical.
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                certBuilder.addExtension(extensionOid, false, signedKey).build(signer));

        // Throws if the freshly built signature does not check against the EC public key, so no
        // certificate that fails verification is returned.
        cert.verify(publicKey);

        StringBuilder builder = new StringBuilder();
        // Wraps the DER bytes in PEM armour as a single Base64 line.
        builder.append("-----BEGIN CERTIFICATE-----\n");
        Base64.Encoder encoder = Base64.getEncoder();
        builder.append(encoder.encodeToString(cert.getEncoded()));
        builder.append("\n-----END CERTIFICATE-----\n");
        byte[] pem = builder.toString().getBytes(StandardCharsets.US_ASCII);
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(pem)) {

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            // The returned certificate comes from the platform CertificateFactory rather than from
            // the converter's object.
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            return new TlsIdentity(x509Certificate, privateKey);


        }

    }


    public static String getLibp2pOid() {
        return toOidString(LIBP2P_EXTENSION_OID);
    }

    private static int[] appendToBaseOid(int[] appendix) {
        return CodecUtils.concatInts(LIBP2P_OID_PREFIX, appendix);
    }

    /**
     * Joins the arcs with dots, so {1, 3, 6} becomes "1.3.6".
     */
    public static String toOidString(int[] oid) {
        String str = "";
        for (int i = 0; i < oid.length; i++) {
            if (i > 0) {
                str = str.concat(".");
            }
            str = str.concat(String.valueOf(oid[i]));
        }
        return str;
    }

    @Override
    public final boolean equals(Object o) {
        return sameContents(o);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                TlsIdentity.class, fieldValues());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public final String toString() {
        return Strings.describe(
                fieldValues(), TlsIdentity.class, "certificate;privateKey");
    }

    /**
     * Encodes as a DER SEQUENCE of publicKey and then signature; the order is part of the
     * encoding.
     */
    public static class KeyBinding extends ASN1Object {

        private final ASN1OctetString publicKey;
        private final ASN1OctetString signature;

        /**
         * Both arrays are wrapped as DER OCTET STRINGs at construction.
         */
        KeyBinding(byte[] publicKey, byte[] signature) {
            this.publicKey = new DEROctetString(publicKey);
            this.signature = new DEROctetString(signature);
        }


        @Override
        public ASN1Primitive toASN1Primitive() {
            // A new DERSequence is built on every call.
            ASN1Encodable[] nodes = {publicKey, signature};
            return new DERSequence(nodes);
        }
    }

    /**
     * Requires an exact class match, then compares certificate and private key element by element.
     */
    private boolean sameContents(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> clazz = o.getClass();
        if (TlsIdentity.class != clazz) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((TlsIdentity) o).fieldValues());
    }


    /**
     * This order matches the names "certificate;privateKey" given to toString.
     */
    private Object[] fieldValues() {
        return new Object[]{certificate, privateKey};
    }

}
