package VelviMex;

/**
 * The value that stands for an explicit SQL NULL in rows of text values, so that it stays apart
 * from a value that is only missing. Compared by identity.
 */
final class NullMarker
{
  public static final Object VALUE = new String("\u0000NULL");

  private NullMarker()
  {
  }
}
