package VelviMex;

/**
 * Events of a {@link TextParser} while it decodes a document.
 */
public interface ParserEvents
{
  /** Text of an element at the given depth, entities and character references decoded. */
  void onText(int level, String text);

  /**
   * An element starts at the character offset; type is its XMLStreamConstants type. Setting
   * skip[0] leaves the element's content out.
   */
  void onRecord(long recordOffset, int recordType, int level, boolean[] skip);

  /** The document ended; uri is the namespace of its root element ("" when none). */
  void onEnd(String uri);
}
