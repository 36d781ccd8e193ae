package wire.codec;

import java.util.Arrays;

/**
 * The hash of a value class: the hash of its field values, arrays by identity, as the value
 * classes compare them with Arrays.equals.
 */
public final class ValueHash {

    private ValueHash() {
    }

    public static int hash(Class<?> type, Object[] fields) {
        return Arrays.hashCode(fields);
    }
}
