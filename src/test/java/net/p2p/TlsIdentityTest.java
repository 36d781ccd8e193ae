/*
 * Checks that a self-signed certificate from TlsIdentity names the peer whose key signed it.
 * LibP2pTrustManager must accept that certificate for both the server and client roles. It must
 * refuse a chain of two certificates, and a certificate whose named peer differs from its signing
 * key.
 */
package net.p2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import signing.Signer;

class TlsIdentityTest {

    @Test
    void selfSignedCertificateNamesPeer() throws Exception {
        Signer.KeyPair keys = Signer.KeyPair.generate();
        PeerId peerId = new PeerId(keys.getPublicKey());
        X509Certificate cert = TlsIdentity.generateSelfSigned(
                new KeyCipher(peerId, keys.getSeed())).getCertificate();
        LibP2pTrustManager trustManager = new LibP2pTrustManager();
        trustManager.checkServerTrusted(new X509Certificate[]{cert}, "EC");
        trustManager.checkClientTrusted(new X509Certificate[]{cert}, "EC");
        // The peer id read back from the certificate equals the one built from the signing key.
        assertEquals(peerId, PeerId.fromCertificate(cert));

        // A chain of two is refused even when both entries are the same valid certificate.
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[]{cert, cert}, "EC"));

        // the extension names another peer than the key that signed it
        PeerId other = new PeerId(Signer.KeyPair.generate().getPublicKey());
        // KeyCipher pairs the other peer's id with this key's seed, so the certificate names one
        // peer but is signed by a different key.
        X509Certificate forged = TlsIdentity.generateSelfSigned(
                new KeyCipher(other, keys.getSeed())).getCertificate();
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[]{forged}, "EC"));
    }
}
