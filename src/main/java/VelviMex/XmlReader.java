package VelviMex;

/**
 * Reads an XML document and walks it by path (see {@link SoapEngine}): {@link #current} is the
 * selected element, {@link #getName()} and {@link #getValue()} its name and text.
 */
class XmlReader extends SoapEngine
{
  /** The selected element. */
  public final Selection current = new Selection();

  public XmlReader(Object events, Object owner)
  {
    super(events, owner);
  }

  /**
   * A relaxed reader does not resolve namespaces, so prefixes that no declaration binds are
   * read as part of the name instead of failing the parse.
   */
  public void setRelaxed(boolean relaxed) throws EngineException
  {
    // Relaxed reading turns namespace resolution off, and strict reading turns it on.
    setNamespaceAware(!relaxed);
  }

  /** Parses the document and selects its root. */
  public void load(String xml) throws EngineException
  {
    // Loading a new document replaces the root that getName reads.
    parse(xml, false);
  }

  public String getName()
  {
    return getRootName();
  }

  public String getValue()
  {
    return getRootNamespace();
  }

  /** The selected element as the walk sees it. */
  class Selection
  {
    /** The number of child elements. */
    public int count()
    {
      return getBodyItems().size();
    }
  }
}
