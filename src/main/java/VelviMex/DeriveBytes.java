package VelviMex;

/**
 * Base of the key-derivation byte generators.
 */
public abstract class DeriveBytes
{
  /**
   * Protected, so only subclasses create one.
   */
  protected DeriveBytes()
  {
  }
}
