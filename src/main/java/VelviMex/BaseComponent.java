package VelviMex;

/**
 * A component built without an events object or owner.
 */
class BaseComponent extends ComponentBase
{
  public BaseComponent()
  {
    // Both the events object and the owner are passed as null.
    super(null, null);
  }
}
