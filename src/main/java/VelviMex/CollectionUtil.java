package VelviMex;

import java.util.Collection;

/**
 * Static collection helpers.
 */
public class CollectionUtil {
  /** Not null and not empty. */
  public static boolean hasItems(Collection<?> c) {
    // Null is tested first, so null gives false.
    return c != null && !c.isEmpty();
  }
}
