package VelviMex;

import java.util.Vector;

/**
 * Writes the Reference elements of a signature, each with the digest of its content.
 */
class XmlDocumentWriter
{
  private final StringBuilder xml = new StringBuilder();

  public XmlDocumentWriter()
  {
  }

  /** Writes the references; with digest set each gets the DigestValue of its content. */
  public void write(Vector references, boolean digest, boolean withComments)
  {
    // Appends to the same buffer, so repeated calls add to what getText returns.
    for (int i = 0; i < references.size(); i++)
    {
      SignedReference r = (SignedReference)references.get(i);
      xml.append("<ds:Reference URI=\"").append(r.uri).append("\">");
      xml.append("<ds:DigestMethod Algorithm=\"").append(r.digestMethod).append("\"/>");
      if (digest)
      {
        try
        {
          // Each reference is digested with its own digest method.
          xml.append("<ds:DigestValue>").append(XmlSignatureUtils.digestBytes(r.content, r.digestMethod)).append("</ds:DigestValue>");
        }
        catch (DigestAlgorithmException e)
        {
          // Rethrown unchecked with the digest error's message.
          throw new InvalidArgumentException(e, 0, e.getMessage());
        }
      }
      xml.append("</ds:Reference>");
    }
  }

  /** What was written. */
  public String getText()
  {
    return xml.toString();
  }
}
