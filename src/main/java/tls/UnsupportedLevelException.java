package tls;

import tech.kwik.agent15.TlsProtocolException;

/**
 * Thrown when a packet arrives for an encryption level whose keys are not (yet) known.
 */
public class UnsupportedLevelException extends TlsProtocolException {

    public UnsupportedLevelException(String level) {
        super("no keys for level " + level);
    }
}
