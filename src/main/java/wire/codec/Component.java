package wire.codec;

import java.io.IOException;

/**
 * An ASN.1 value that writes its own DER encoding through an Encoder.
 */
public abstract class Component {

    abstract boolean matches(Component other);

    abstract void writeTo(Encoder encoder, boolean isGroup) throws IOException;

    abstract boolean isProtected();

    abstract int getSize(boolean isGroup);
}
