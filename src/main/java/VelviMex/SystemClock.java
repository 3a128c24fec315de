package VelviMex;

/**
 * The time source of the support library.
 */
public class SystemClock {
  /** Milliseconds since the epoch. */
  public static long now() {
    // Wall-clock time: it can jump when the system clock is set.
    return System.currentTimeMillis();
  }
}
