package VelviMex;

/**
 * An attribute of an XML element: a {@link ParameterInfo}'s name and value.
 */
public class HeaderAttribute extends ParameterInfo
{
  /**
   * ParameterInfo holds the name and value; nothing is added here.
   */
  public HeaderAttribute(String name, String value)
  {
    super(name, value);
  }
}
