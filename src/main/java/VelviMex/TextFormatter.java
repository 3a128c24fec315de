/*
 * Parses the given XML text with a namespace-aware SAX reader and forwards its content, DTD and
 * declaration events to the EventListener held in events. Meanwhile it collects all character data
 * into the result. One anonymous DefaultHandler2 serves as content, DTD, error, entity and
 * declaration handler. It keeps a stack of open elements so that each piece of text is reported
 * with the element that encloses it. Parser failures surface as InvalidArgumentException with code
 * 101.
 */
package VelviMex;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The formatter behind {@link DelegatingHandler}: parses an XML document (the JDK's SAX parser,
 * with its internal DTD subset; external entities are not fetched) and reports its elements,
 * attributes, text, processing instructions and declarations to the {@link EventListener}. The
 * result is the document's text, between Prefix and Suffix. Recoverable problems go to
 * onErrorCode, or fail the call when Strict is set.
 */
class TextFormatter extends ComponentBase
{
  /**
   * When true, warnings and recoverable errors stop the parse instead of going to onErrorCode.
   */
  private boolean strict = false;
  private String prefix = "";
  private String suffix = "";

  public TextFormatter(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setStrict(boolean value) throws InvalidArgumentException
  {
    this.strict = value;
  }

  public void setMode(int value) throws InvalidArgumentException
  {
    setting("Mode", value);
  }

  public void setPrefix(String value) throws InvalidArgumentException
  {
    this.prefix = value;
  }

  public void setSuffix(String value) throws InvalidArgumentException
  {
    this.suffix = value;
  }

  public String formatText(String text) throws InvalidArgumentException
  {
    final EventListener events = (EventListener) this.events;
    // The result starts with the prefix; for example, prefix "[" and suffix "]" on "<a>x</a>" give
    // "[x]".
    final StringBuilder out = new StringBuilder(prefix);
    DefaultHandler2 handler = new DefaultHandler2()
    {
      // The root element is reported at depth 1, because depth is raised before the events fire.
      private int depth = 0;
      // Holds the local name and URI of each open element, innermost last, so the text handler can
      // name where its text sits.
      private final java.util.ArrayList<String[]> open = new java.util.ArrayList<String[]>();

      public void startElement(String uri, String localName, String qName, Attributes atts)
      {
        depth++;
        open.add(new String[] { localName, uri });
        events.onElementStart(uri, localName, depth, qName);
        for (int i = 0; i < atts.getLength(); i++) {
          // Attributes follow their element's start event and share its depth.
          events.onAttributeStart(atts.getURI(i), atts.getLocalName(i), depth, atts.getValue(i));
        }
      }

      public void endElement(String uri, String localName, String qName)
      {
        open.remove(open.size() - 1);
        depth--;
      }

      // The parser may split one text run into several calls; each is reported and appended on its
      // own.
      public void characters(char[] ch, int start, int length)
      {
        String s = new String(ch, start, length);
        String[] at = open.get(open.size() - 1);
        events.onCharacters(s, at[0], at[1]);
        out.append(s);
      }

      public void endDocument()
      {
        events.endDocument();
      }

      public void processingInstruction(String target, String data)
      {
        // Data is joined after a space, so <?foo bar?> gives "foo bar" and <?foo?> gives "foo".
        events.onDirective(data == null || data.isEmpty() ? target : target + " " + data);
      }

      public void notationDecl(String name, String publicId, String systemId)
      {
        events.onNotation(name, systemId == null ? "" : systemId);
      }

      public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
      {
        events.onUnparsedEntity(name, systemId == null ? "" : systemId, notationName);
      }

      public void elementDecl(String name, String model)
      {
        // The last two arguments are empty for element declarations.
        events.onElementDecl(name, model, "", "");
      }

      public void internalEntityDecl(String name, String value)
      {
        events.onEntityDecl(name, value, "", "");
      }

      public void externalEntityDecl(String name, String publicId, String systemId)
      {
        events.onEntityDecl(name, "", publicId == null ? "" : publicId, systemId == null ? "" : systemId);
      }

      public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
      {
        // Every external entity or DTD resolves to empty input, so nothing outside the text is
        // read and such entities add nothing.
        return new InputSource(new StringReader(""));
      }

      public void warning(SAXParseException e) throws SAXException
      {
        problem(0, e);
      }

      public void error(SAXParseException e) throws SAXException
      {
        problem(1, e);
      }

      private void problem(int code, SAXParseException e) throws SAXException
      {
        if (strict) {
          // Rethrowing ends the parse; the caller below wraps it as invalid XML.
          throw e;
        }
        events.onErrorCode(code, "Line " + e.getLineNumber() + ": " + e.getMessage());
      }
    };
    try
    {
      SAXParserFactory f = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser fill in the local names and URIs that the handler
      // reports.
      f.setNamespaceAware(true);
      XMLReader reader = f.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setErrorHandler(handler);
      reader.setEntityResolver(handler);
      // A declaration handler can only be installed as this property; without it, elementDecl and
      // the entity declarations are never called.
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
      reader.parse(new InputSource(new StringReader(text)));
    }
    catch (SAXException e)
    {
      throw new InvalidArgumentException(e, 101, "Invalid XML: " + e.getMessage());
    }
    catch (Exception e)
    {
      // Failures other than SAX ones, such as parser setup or reading, keep their own message.
      throw new InvalidArgumentException(e, 101, e.getMessage());
    }
    // The suffix is added only after a parse that did not throw.
    return out.append(suffix).toString();
  }
}
