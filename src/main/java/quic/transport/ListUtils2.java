package quic.transport;

import java.util.List;

public abstract class ListUtils2 {
 
    /**
     * Returns a List containing only the given value.
     */
    public static List<Object> singletonList(final Object value) {
        return ListUtils.listOf(new Object[]{value});
    }

}
