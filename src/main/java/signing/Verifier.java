/*
 * Checks Ed25519 signatures against a 32-byte public key held as an immutable copy. verify strips
 * any prefix from the signature and appends any suffix to the message, matching Signer.sign.
 * verifyRaw then rejects a signature that is not 64 bytes or fails the check. Failure is reported
 * by throwing GeneralSecurityException; a normal return means the signature is valid.
 */
package signing;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.crypto.tink.internal.Ed25519;
import com.google.crypto.tink.util.Bytes;
import net.p2p.CodecUtils;

public final class Verifier {

    private final Bytes publicKey;
    private final byte[] prefix;
    private final byte[] suffix;


    public Verifier(byte[] publicKey) {
        if (publicKey.length != 32) {
            throw new IllegalArgumentException(String
                    .format("Given public key's length is not %s.",
                            32));
        }
        this.publicKey = Bytes.copyFrom(publicKey);
        this.prefix = CodecUtils.EMPTY_BYTES;
        this.suffix = this.prefix;
        Ed25519.init();
    }

    private void verifyRaw(byte[] signature, byte[] message)
            throws GeneralSecurityException {
        // Length is checked before the curve check, so a short or long signature fails with its
        // own message.
        if (signature.length != 64) {
            throw new GeneralSecurityException(
                    String.format("The length of the signature is not %s.",
                            64));
        }
        if (!Ed25519.verify(message, signature, publicKey.toByteArray())) {
            throw new GeneralSecurityException("Signature check failed.");
        }
    }


    public void verify(byte[] signature, byte[] message)
            throws GeneralSecurityException {
        byte[] messageSuffix = suffix;
        if (prefix.length != 0 || messageSuffix.length != 0) {
            byte[] effectiveMessage;
            if (messageSuffix.length != 0) {
                effectiveMessage = CodecUtils.concat(message, messageSuffix);
            } else {
                effectiveMessage = message;
            }
            // Drops the prefix bytes: a 1-byte prefix on a 65-byte input leaves the 64-byte
            // signature.
            verifyRaw(Arrays.copyOfRange(signature, prefix.length,
                    signature.length), effectiveMessage);
        } else {
            verifyRaw(signature, message);
        }
    }
}
