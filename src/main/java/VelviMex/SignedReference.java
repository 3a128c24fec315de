package VelviMex;

/**
 * A Reference of an XML signature: its URI, digest method and the content it points to.
 */
class SignedReference
{
  String uri = "";
  /**
   * The default digest is SHA-256.
   */
  String digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
  byte[] content = EmptyBytes.EMPTY;

  public String getUri()
  {
    return uri;
  }

  public void setContent(byte[] content)
  {
    // null is stored as an empty array, so the setter never leaves content null.
    this.content = content == null ? EmptyBytes.EMPTY : content;
  }
}
