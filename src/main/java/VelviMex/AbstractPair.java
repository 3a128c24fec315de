package VelviMex;

/**
 * Base of the two-value holders: keeps both values as given.
 */
public abstract class AbstractPair
{
  /**
   * Either value may be null; nothing is checked or copied.
   */
  protected final Object first;
  protected final Object second;

  public AbstractPair(Object first, Object second)
  {
    this.first = first;
    this.second = second;
  }
}
