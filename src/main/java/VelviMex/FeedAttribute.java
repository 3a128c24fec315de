package VelviMex;

/**
 * XML attribute of a {@link FeedDocument}: prefix, local name, namespace and value.
 */
public class FeedAttribute
{
  public String prefix = "";
  public String localName = "";
  public String namespace = "";
  public String value = "";

  /** True when the name, with or without its prefix, is the given name. */
  public boolean matches(String name)
  {
    // With an empty prefix only the local name matches, e.g. prefix "x", local "id" matches "id"
    // and "x:id".
    return localName.equals(name) || (prefix.length() > 0 && (prefix + ":" + localName).equals(name));
  }

  public String getValue()
  {
    return value;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getLocalName()
  {
    return localName;
  }
}
