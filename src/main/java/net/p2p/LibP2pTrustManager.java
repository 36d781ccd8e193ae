/*
 * Acts as a TLS trust manager for the libp2p handshake, where a peer must present exactly one
 * certificate. That certificate is checked for validity, for a self-signature and for allowed
 * extensions. Its libp2p extension must carry an identity key that signed the certificate's own
 * public key. Client and server checks run the same steps, and any failure is passed to onError
 * and rethrown as a CertificateException.
 */
package net.p2p;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public final class LibP2pTrustManager implements X509TrustManager {

    private static void checkCertificate(X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        cert.checkValidity();
        // Verifying with the certificate's own public key requires the certificate to be
        // self-signed.
        cert.verify(cert.getPublicKey());
        Set<String> unknownCriticalExts = cert.getCriticalExtensionOIDs();
        boolean found = false;
        // A critical libp2p extension may be the only critical one; without it, any critical
        // extension fails the check.
        if (unknownCriticalExts.contains(TlsIdentity.getLibp2pOid())) {
            CodecUtils.check(unknownCriticalExts.size() == 1, "unknown critical extensions");
            found = true;
        } else {
            CodecUtils.check(unknownCriticalExts.isEmpty(), "unknown critical extensions");
        }
        // When the extension is not critical, it must appear among the non-critical ones instead.
        if (!found && cert.getNonCriticalExtensionOIDs().contains(TlsIdentity.getLibp2pOid())) {
            found = true;
        }
        CodecUtils.check(found, "libp2p Public Key Extension is missing");
    }

    // Checks the signature over the certificate's public key made with the peer's identity key
    private static void verifyPeerKey(X509Certificate cert) throws IOException, GeneralSecurityException {
        // getExtensionValue returns the value wrapped in a DER OCTET STRING, so the bytes are
        // unwrapped once before the inner sequence is parsed.
        byte[] ext = cert.getExtensionValue(TlsIdentity.getLibp2pOid());
        Objects.requireNonNull(ext);
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(((ASN1OctetString) ASN1Primitive.fromByteArray(ext)).getOctets()));
        // Element 0 of the sequence holds the Ed25519 identity key, and element 1 holds the
        // signature.
        PeerId remotePeerId = PeerId.fromEd25519PublicKey(((DEROctetString) seq.getObjectAt(0)).getOctets());
        byte[] signature = ((DEROctetString) seq.getObjectAt(1)).getOctets();
        byte[] encoded = cert.getPublicKey().getEncoded();
        // The signed message is the ASCII prefix followed by the encoded public key of the
        // certificate.
        remotePeerId.verify(CodecUtils.concat("libp2p-tls-handshake:".getBytes(), encoded), signature);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (certs.length != 1) {
            throw new CertificateException("only one certificate allowed");
        }
        try {
            for (X509Certificate cert : certs) {
                checkCertificate(cert);
                verifyPeerKey(cert);
            }
        } catch (Throwable e) {
            CodecUtils.onError(e);
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        if (certs.length != 1) {
            throw new CertificateException("only one certificate allowed");
        }
        try {
            for (X509Certificate cert : certs) {
                checkCertificate(cert);
                verifyPeerKey(cert);
            }
        } catch (Throwable e) {
            CodecUtils.onError(e);
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, so no issuer is offered to the peer.
        return CodecUtils.EMPTY_CERTIFICATES;
    }
}
