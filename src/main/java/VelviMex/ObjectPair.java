package VelviMex;

/**
 * Two-tuple holder for generic object pairs.
 */
public class ObjectPair
  extends AbstractPair
  implements Pairable
{
  /**
   * Both values go straight to AbstractPair, with no checks here.
   */
  public ObjectPair(Object first, Object second)
  {
    super(first, second);
  }

}
