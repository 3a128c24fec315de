/*
 * An immutable pairing of a prefix with a URI; matches checks a URI by exact, case-sensitive
 * string equality.
 */
package VelviMex;

/**
 * A namespace declaration: prefix and URI.
 */
public class NamespaceEntry
{
  private final String prefix;
  private final String uri;

  public NamespaceEntry(String prefix, String uri)
  {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getUri()
  {
    return uri;
  }

  public boolean matches(String uri)
  {
    // A null argument gives false.
    return this.uri.equals(uri);
  }
}
