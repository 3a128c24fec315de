/*
 * Type support whose isReady always returns false; it keeps the TypeSource given at construction.
 */
package VelviMex;

public final class NotReadyTypeSupport
  extends AbstractTypeSupport
{
  private final TypeSource delegate;
  
  public NotReadyTypeSupport(TypeSource delegate)
  {
    this.delegate = delegate;
  }
  
  @Override
  public boolean isReady()
    throws Exception
  {
    return false;
  }
}
