package VelviMex;

/**
 * Bitwise calculations
 */
public class BitUtils {

  /**
   * Extracts and returns the 16 high bits of the given integer.
   *
   * @param n The 32 bit integer to extract from
   * @return The 0 - 65535 integer represented by the 16 high bits
   */
  public static int extractHighWord(int n) {
    // Masking after the signed shift drops sign extension, so -1 gives 65535.
    return (n >> 16) & 0xFFFF;
  }
}
