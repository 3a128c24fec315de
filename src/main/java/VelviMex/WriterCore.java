package VelviMex;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The writer behind {@link EventWriter}: writes an XML document (the JDK's StAX writer) one
 * record at a time and reports each to the {@link EventHandler}. A record given as text alone is
 * character data; a typed record is (type, name, value, subtype) with the type an
 * XMLStreamConstants value:
 * <pre>
 *   1 START_ELEMENT  name; value, if any, its default namespace
 *   2 END_ELEMENT    closes the open element
 *   3 PROCESSING_INSTRUCTION  name = target, value = data
 *   4 CHARACTERS, 12 CDATA, 5 COMMENT  value
 *   9 ENTITY_REFERENCE  name
 *   10 ATTRIBUTE     name = value, on the element just started
 *   13 NAMESPACE     name = prefix, value = URI
 * </pre>
 * The first record starts the document with its declaration; closing the root element ends it,
 * and its bytes (in Encoding, UTF-8 when empty) go to onBytes. The root element gets Namespace
 * as its default namespace when it names none.
 */
class WriterCore extends ComponentBase
{
  /**
   * Empty means no default namespace for the root.
   */
  private String namespace = "";
  private String encoding = "";

  private ByteArrayOutputStream buffer = null;
  private XMLStreamWriter out = null;
  /**
   * The number of open elements; 0 means no document is open or the root has just closed.
   */
  private int depth = 0;

  public WriterCore(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setEnabled(boolean value) throws InvalidArgumentException
  {
    setting("Enabled", value);
  }

  public void setMode(int value) throws InvalidArgumentException
  {
    setting("Mode", value);
  }

  public void setPrefix(String value) throws InvalidArgumentException
  {
    setting("Prefix", value);
  }

  public void setIndent(int value) throws InvalidArgumentException
  {
    setting("Indent", value);
  }

  public void setLevel(int value) throws InvalidArgumentException
  {
    setting("Level", value);
  }

  public void setPretty(boolean value) throws InvalidArgumentException
  {
    setting("Pretty", value);
  }

  public void setVersion(int value) throws InvalidArgumentException
  {
    setting("Version", value);
  }

  public void setFlags(int value) throws InvalidArgumentException
  {
    setting("Flags", value);
  }

  public void setDepth(int value) throws InvalidArgumentException
  {
    setting("Depth", value);
  }

  public void setNamespace(String value) throws InvalidArgumentException
  {
    // Null is stored as "", so the length checks in write and charset never meet null.
    this.namespace = value == null ? "" : value;
  }

  public void setEncoding(String value) throws InvalidArgumentException
  {
    // Null is stored as "", which charset turns into UTF-8.
    this.encoding = value == null ? "" : value;
  }

  public void setWidth(int value) throws InvalidArgumentException
  {
    setting("Width", value);
  }

  public void setLimit(int value) throws InvalidArgumentException
  {
    setting("Limit", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    setting("Timeout", value);
  }

  /** The text with the characters that XML reserves written as entity references. */
  public String encode(String text) throws InvalidArgumentException
  {
    // Both quote kinds are escaped too, so the result fits in an attribute value quoted either
    // way.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void write(KeyStoreOptions record) throws InvalidArgumentException
  {
    EventHandler events = (EventHandler) this.events;
    int type = record.getStoreType();
    String name = record.getStorePath();
    String value = record.getStorePassword();
    String subtype = record.getSubject();
    try
    {
      // Each record calls start, so the first record of a document writes its declaration.
      start(events);
      switch (type)
      {
        case KeyStoreOptions.AUTO:
          // A record given as text alone carries its text in the name field.
          out.writeCharacters(name);
          events.onText(depth, name);
          break;
        case XMLStreamConstants.START_ELEMENT:
          out.writeStartElement(name);
          depth++;
          // Only the root (depth 1) falls back to the Namespace setting; a nested element with no
          // value writes no namespace and keeps its parent's.
          String ns = value.length() > 0 || depth > 1 ? value : namespace;
          if (ns.length() > 0) {
            out.writeDefaultNamespace(ns);
          }
          events.onEntry(name, ns, subtype, depth, "element");
          break;
        case XMLStreamConstants.END_ELEMENT:
          // Checked before writing, so a surplus END_ELEMENT raises 103 instead of a writer error.
          if (depth == 0) {
            throw new InvalidArgumentException(103, "No element is open.");
          }
          out.writeEndElement();
          depth--;
          // Closing the root ends the document; the next record starts a new one.
          if (depth == 0) {
            finish(events);
          }
          break;
        case XMLStreamConstants.PROCESSING_INSTRUCTION:
          out.writeProcessingInstruction(name, value);
          // Reported as "target data", or the target alone when the data is empty.
          events.onProcessingInstruction(depth, value.length() > 0 ? name + " " + value : name);
          break;
        case XMLStreamConstants.CHARACTERS:
          out.writeCharacters(value);
          events.onText(depth, value);
          break;
        case XMLStreamConstants.CDATA:
          out.writeCData(value);
          events.onText(depth, value);
          break;
        case XMLStreamConstants.COMMENT:
          out.writeComment(value);
          events.onComment(depth, value);
          break;
        case XMLStreamConstants.ENTITY_REFERENCE:
          out.writeEntityRef(name);
          events.onRef(depth, name, type, value);
          break;
        case XMLStreamConstants.ATTRIBUTE:
          out.writeAttribute(name, value);
          events.onAttribute(name, depth, value);
          break;
        case XMLStreamConstants.NAMESPACE:
          out.writeNamespace(name, value);
          events.onNamespace(name, value, subtype);
          break;
        default:
          throw new InvalidArgumentException(101, "Unknown record type: " + type + ".");
      }
    }
    catch (XMLStreamException | IllegalStateException e)
    {
      // Writer errors, including a record written in the wrong state, become code 102 with the
      // writer's message.
      throw new InvalidArgumentException(e, 102, "Cannot write record: " + e.getMessage());
    }
  }

  private String charset()
  {
    return encoding.length() > 0 ? encoding : "UTF-8";
  }

  /** Starts a document unless one is being written. */
  private void start(EventHandler events) throws XMLStreamException
  {
    if (out != null) {
      return;
    }
    buffer = new ByteArrayOutputStream();
    // The writer encodes with the same charset the declaration names, so the bytes match it.
    out = XMLOutputFactory.newFactory().createXMLStreamWriter(buffer, charset());
    out.writeStartDocument(charset(), "1.0");
    events.onDeclaration("xml", "", "1.0", charset(), namespace);
  }

  private void finish(EventHandler events) throws XMLStreamException
  {
    out.writeEndDocument();
    out.close();
    byte[] doc = buffer.toByteArray();
    // State is cleared before the events run, so a handler that throws still leaves the writer
    // ready for a new document.
    out = null;
    buffer = null;
    events.onBytes(doc, namespace, "", charset(), new boolean[] { true });
    events.onEnd(namespace);
  }
}
