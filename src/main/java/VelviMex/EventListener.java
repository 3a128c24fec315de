package VelviMex;

/**
 * Document events of a {@link TextFormatter}. The names of elements and attributes come as
 * (namespace URI, local name, depth, qualified name or value).
 */
public interface EventListener
{
  /** An attribute of the element just started: (uri, local name, depth, value). */
  void onAttributeStart(String uri, String localName, int depth, String value);

  /** Character data: (text, local name of the element, namespace URI of the element). */
  void onCharacters(String text, String elementName, String elementUri);

  /**
   * Called once, after the last element has ended.
   */
  void endDocument();

  /** An element starts: (uri, local name, depth, qualified name). */
  void onElementStart(String uri, String localName, int depth, String qName);

  /** A recoverable parse problem: 0 warning, 1 error. */
  void onErrorCode(int errorCode, String text);

  /** A notation declaration: (name, system id). */
  void onNotation(String name, String systemId);

  /** An element declaration: (name, content model, "", ""). */
  void onElementDecl(String name, String model, String publicId, String systemId);

  /**
   * An attribute given by name: (name, value, name of the element it belongs to).
   */
  void onAttribute(String name, String value, String elementName);

  /** An unparsed entity declaration: (name, system id, notation name). */
  void onUnparsedEntity(String name, String systemId, String notationName);

  /** A processing instruction: target and data, split by a space. */
  void onDirective(String text);

  /** An entity declaration: (name, value, public id, system id); "" for the parts it lacks. */
  void onEntityDecl(String name, String value, String publicId, String systemId);

  /**
   * An attribute declaration: its element and attribute, with their indexes, type, default mode,
   * default value and the line where it is declared.
   */
  void onAttributeDecl(int index, String elementName, int attributeIndex, String attributeName, String type,
    String mode, String value, int line);
}
