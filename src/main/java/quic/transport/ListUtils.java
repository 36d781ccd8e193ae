/*
 * Builds read-only lists from an array, rejecting null elements.
 */
package quic.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListUtils {

  public static List listOf(Object[] elements) {
    ArrayList list = new ArrayList<>(elements.length);
    for (Object object : elements) {
      // Any null element throws NullPointerException before a list is returned.
      Objects.requireNonNull(object);
      list.add(object);
    }
    // The wrapper blocks changes, and the copy does not share the caller's array.
    return Collections.unmodifiableList(list);
  }

  /**
   * Returns a List containing only the given value.
   */
  public static List<Object> singletonList(final Object value) {
    return ListUtils.listOf(new Object[]{value});
  }
}
