package VelviMex;

/**
 * The shared string helpers under the name some callers use; see {@link StringUtils}.
 */
public class TextUtils extends StringUtils {

  /** True when the two names are the same, regardless of case. */
  public static boolean matches(String a, String b) {
    return equalsIgnoreCase(a, b);
  }
}
