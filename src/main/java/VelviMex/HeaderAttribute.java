package VelviMex;

/**
 * An attribute of an XML element: name and value.
 */
public class HeaderAttribute
{
  private final String name;
  private final String value;

  public HeaderAttribute(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
