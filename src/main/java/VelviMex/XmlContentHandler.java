package VelviMex;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the XML event handlers: {@link #parse} runs the JDK's namespace-aware SAX parser and
 * hands each element to {@code startElement/endElement(uri, localName, qName, ns)}, where
 * {@link #getAttribute} reads the start tag's attributes and {@link #getText} the element text.
 */
public class XmlContentHandler extends DefaultHandler
{
  private final StringBuilder text = new StringBuilder();
  /**
   * Kept from the last start tag; SAX may reuse the Attributes object, so getAttribute is reliable
   * only inside startElement.
   */
  private Attributes attributes = null;

  public XmlContentHandler(Object owner, Object context)
  {
  }

  /** Parses the document, calling the element events. */
  public void parse(String xml)
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Namespace awareness fills uri and localName for the element events.
      factory.setNamespaceAware(true);
      // Documents with a DOCTYPE fail to parse, so no DTD or entity declaration is ever processed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Cannot parse the XML: " + e.getMessage());
    }
  }

  public void startElement(String uri, String localName, String qName, boolean ns)
  {
  }

  public void endElement(String uri, String localName, String qName, boolean ns)
  {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    attributes = atts;
    // Text starts over at each tag, so at an end tag getText holds only the text after the last
    // tag.
    text.setLength(0);
    // The flag is true when the element has a namespace URI.
    startElement(uri, localName, qName, uri != null && uri.length() > 0);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    endElement(uri, localName, qName, uri != null && uri.length() > 0);
    // Cleared after the end tag, so a child's text does not appear in its parent's.
    text.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    // SAX may split one text run over several calls, so they are joined.
    text.append(ch, start, length);
  }

  /** The text of the element being closed. */
  public String getText()
  {
    return text.toString().trim();
  }

  /** An attribute of the element being opened ("" when absent). */
  public String getAttribute(String name)
  {
    String value = attributes == null ? null : attributes.getValue(name);
    return value == null ? "" : value;
  }
}
