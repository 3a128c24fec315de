package VelviMex;

/**
 * The shared string helpers under the name some callers use; see {@link StringUtils}.
 */
public class TextUtils extends StringUtils {
  /** True when the texts are the same, letter case aside. */
  public static boolean matches(String a, String b) {
    // A null a never matches, and equalsIgnoreCase is false for a null b.
    return a != null && a.equalsIgnoreCase(b);
  }
}
