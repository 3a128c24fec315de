package VelviMex;

/**
 * The shared empty byte array, the FIPS-mode switch, and the lock object of the components
 * built on it.
 */
public class EmptyBytes
{
  public static final byte[] EMPTY = new byte[0];
  /** When set, algorithms outside FIPS 140 are refused. */
  public static boolean fipsMode = false;

  protected final Object lock;

  public EmptyBytes(Object lock)
  {
    // With no lock given, the object locks on itself.
    this.lock = lock == null ? this : lock;
  }
}
