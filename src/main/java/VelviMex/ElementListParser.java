package VelviMex;

import java.util.Vector;

/**
 * Finds the Reference elements (URI and DigestMethod) of an XML signature.
 */
class ElementListParser extends XmlContentHandler
{
  private final Vector out;
  private SignedReference current = null;

  private ElementListParser(Vector out)
  {
    super(null, null);
    this.out = out;
  }

  /** Adds a {@link SignedReference} for each Reference element of the document. */
  static void fill(Vector out, String xml)
  {
    // References are added to out after what it already holds.
    new ElementListParser(out).parse(xml);
  }

  @Override
  public void startElement(String uri, String localName, String qName, boolean ns)
  {
    // Matched by local name, so any namespace prefix is accepted.
    if (localName.equals("Reference"))
    {
      current = new SignedReference();
      current.uri = getAttribute("URI");
      out.add(current);
    }
    else if (localName.equals("DigestMethod") && current != null)
    {
      current.digestMethod = getAttribute("Algorithm");
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName, boolean ns)
  {
    // Closing the Reference keeps a later DigestMethod from being attached to it.
    if (localName.equals("Reference")) current = null;
  }
}
