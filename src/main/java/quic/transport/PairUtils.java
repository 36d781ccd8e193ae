/*
 * Builds a two-element read-only list; a null element throws.
 */
package quic.transport;

import java.util.List;

public abstract class PairUtils {

  public static List listOf(Object it1, Object it2){
    return ListUtils.listOf(new Object[]{it1, it2});
  }
  
}
