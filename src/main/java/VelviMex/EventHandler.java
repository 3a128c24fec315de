package VelviMex;

/**
 * Events of a {@link WriterCore} while it writes a document, and the listener interface of an
 * {@link EventWriter}. level is the element depth at which the event happens.
 */
public interface EventHandler
{
  /** An element starts: (name, its default namespace or "", subtype, level, "element"). */
  void onEntry(String name, String value, String data, int level, String type);

  /**
   * Text inside the element at this level.
   */
  void onText(int level, String text);

  /**
   * An attribute of the element at this level: (name, level, value).
   */
  void onAttribute(String name, int level, String value);

  void onComment(int level, String text);

  /** A processing instruction: target and data, split by a space. */
  void onProcessingInstruction(int level, String text);

  /**
   * Binary content: raw holds the bytes; value and data are text forms that travel with them.
   */
  void onBinary(int level, String name, int type, String value, String data, byte[] raw);

  /** A namespace declaration: (prefix, URI, subtype). */
  void onNamespace(String prefix, String uri, String schemaName);

  void onField(int level, String name, String value);

  /** An entity reference: (level, name, record type, value). */
  void onRef(int level, String name, int type, String value);

  /**
   * The end of the reference opened by onRef; same kind of arguments.
   */
  void onRefEnd(int level, String name, int type, String value);

  /**
   * success is an array so that a handler can write a result into it for the caller.
   */
  void onRecord(int xmlOperation, String xml, int options, String recordText, boolean[] success);

  void onWarning(int level, String message);

  /**
   * A problem at this level; onWarning is the milder kind.
   */
  void onError(int level, String message);

  /** A finished document: its bytes, the default namespace, "", its encoding, {true}. */
  void onBytes(byte[] buffer, String url, String path, String encoding, boolean[] success);

  /** The document ended: its default namespace. */
  void onEnd(String uri);

  /** The XML declaration: ("xml", "", version, encoding, default namespace). */
  void onDeclaration(String name, String value, String version, String encoding, String uri);
}
