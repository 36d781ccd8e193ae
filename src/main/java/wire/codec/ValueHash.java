package wire.codec;

import java.util.Arrays;

/**
 * The hash of a value class: the hash of its field values, arrays by content, so that it agrees
 * with equals whether a class compares arrays by identity (Arrays.equals) or by content
 * (PeerAddress).
 */
public final class ValueHash {

    private ValueHash() {
    }

    public static int hash(Class<?> type, Object[] fields) {
        return Arrays.deepHashCode(fields);
    }
}
