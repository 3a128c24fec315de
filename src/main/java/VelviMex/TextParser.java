package VelviMex;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The parser behind {@link ParserHandler}: decodes an XML document (the JDK's StAX parser) into
 * its text, the character data of all elements in document order with entities and character
 * references decoded. Each element start is reported by onRecord, each piece of text by onText,
 * and the end of the document by onEnd. With SkipEmpty set, text that is only white space is left
 * out.
 */
class TextParser extends ComponentBase
{
  private boolean skipEmpty = false;

  public TextParser(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setEnabled(boolean value) throws InvalidArgumentException
  {
    setting("Enabled", value);
  }

  public void setSkipEmpty(boolean value) throws InvalidArgumentException
  {
    this.skipEmpty = value;
  }

  public String decodeText(String text) throws InvalidArgumentException
  {
    ParserEvents events = (ParserEvents) this.events;
    StringBuilder out = new StringBuilder();
    String rootUri = null;
    int depth = 0;
    int skipBelow = -1;
    try
    {
      XMLInputFactory f = XMLInputFactory.newFactory();
      // Coalescing delivers each run of text and CDATA as one event, so onText sees one piece per
      // run.
      f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
      // No DTD is read or applied.
      f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      XMLStreamReader r = f.createXMLStreamReader(new StringReader(text));
      while (r.hasNext())
      {
        int type = r.next();
        if (type == XMLStreamConstants.START_ELEMENT)
        {
          depth++;
          if (rootUri == null) {
            // The namespace of the first element, or "" for none. It stays null when there is no
            // element, and onEnd then gets "".
            rootUri = r.getNamespaceURI() == null ? "" : r.getNamespaceURI();
          }
          // Inside a skipped element, nested starts are not reported either.
          if (skipBelow < 0)
          {
            // A one-element array lets onRecord ask for this element's whole subtree to be
            // skipped.
            boolean[] skip = new boolean[] { false };
            events.onRecord(r.getLocation().getCharacterOffset(), type, depth, skip);
            if (skip[0]) {
              skipBelow = depth;
            }
          }
        }
        else if (type == XMLStreamConstants.END_ELEMENT)
        {
          // The skip ends at the end tag of the element that asked for it. For example, a skip set
          // at depth 2 ends at the next end tag seen at depth 2.
          if (skipBelow == depth) {
            skipBelow = -1;
          }
          depth--;
        }
        else if ((type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA
          || type == XMLStreamConstants.SPACE) && depth > 0 && skipBelow < 0)
        {
          // Text outside the root (depth 0) and text inside a skipped element never reach here.
          String s = r.getText();
          // trim drops every character up to U+0020, so a run of only white space counts as empty.
          if (!(skipEmpty && s.trim().isEmpty()))
          {
            events.onText(depth, s);
            out.append(s);
          }
        }
      }
      r.close();
    }
    catch (XMLStreamException e)
    {
      throw new InvalidArgumentException(e, 101, "Invalid XML: " + e.getMessage());
    }
    // onEnd is reached only after a full parse; a parse error throws before it.
    events.onEnd(rootUri == null ? "" : rootUri);
    return out.toString();
  }
}
