package VelviMex;

/**
 * A parameter of a SOAP method: element name, text and attributes (as XML text).
 */
public class SoapParameter
{
  private final String name;
  private final String text;
  private final String attributes;

  public SoapParameter(String name, String text, String attributes)
  {
    this.name = name;
    // A null text is kept as empty, so getLength and getChunk never meet null.
    this.text = text == null ? "" : text;
    this.attributes = attributes;
  }

  public String getName()
  {
    return name;
  }

  public String getAttributes()
  {
    return attributes;
  }

  public int getLength()
  {
    return text.length();
  }

  public String getText()
  {
    return text;
  }

  public String getChunk(int start, int length)
  {
    // start and length must lie inside the text, or substring throws. Example: text "abcdef",
    // getChunk(2, 3) gives "cde".
    return text.substring(start, start + length);
  }
}
