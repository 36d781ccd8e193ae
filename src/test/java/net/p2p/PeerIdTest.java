/*
 * Tests PeerId signing and verification with Ed25519 keys, and the parsing of a textual peer id. A
 * signature made through KeyCipher is checked twice: once by PeerId.verify and once by the JDK's
 * own Ed25519 verifier. The second check shows it is a plain Ed25519 signature over the data.
 */
package net.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import signing.Signer;

class PeerIdTest {

    @Test
    void signsAndVerifies() throws Exception {
        Signer.KeyPair keys = Signer.KeyPair.generate();
        PeerId peerId = new PeerId(keys.getPublicKey());
        byte[] data = "libp2p-tls-handshake:data".getBytes();
        byte[] signature = new KeyCipher(peerId, keys.getSeed()).sign(data);
        // verify signals failure by throwing, so returning normally is the success check.
        peerId.verify(data, signature);

        // a plain Ed25519 signature, as the JDK checks it
        Signature jdk = Signature.getInstance("Ed25519");
        // The hex prefix joined with the raw public key forms the X.509 encoding that
        // X509EncodedKeySpec expects.
        byte[] spki = CodecUtils.concat(HexFormat.of().parseHex("302a300506032b6570032100"),
                keys.getPublicKey());
        jdk.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki)));
        jdk.update(data);
        assertTrue(jdk.verify(signature));

        // Flipping one bit of the signed data must make verification throw.
        data[3] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> peerId.verify(data, signature));
    }

    @Test
    void parsesJsLibp2pId() throws Exception {
        String id = "12D3KooWGxzwbh1oGcLhu12M5rDUfDvduQUs2AQQvqJ1pWz5jUXQ";
        PeerId peerId = PeerId.parse(id);
        assertArrayEquals(HexFormat.of().parseHex(
                "6a3808e364e23721c8e84373fc602c47b23b09a0337f3948f72e4c9913aa6ddf"), peerId.getHash());
        // toBase58 must give back exactly the text the id was parsed from.
        assertEquals(id, peerId.toBase58());
        assertEquals("pns", peerId.toUri().getScheme());
        // Two separate arrays {1} compare equal, so PeerRecord equality compares its bytes by
        // content.
        assertEquals(new PeerRecord(peerId, (short) 1, new byte[]{1}),
                new PeerRecord(peerId, (short) 1, new byte[]{1}));
        // A short string that does not parse as a peer id throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PeerId.parse("3yZe7d"));
    }
}
