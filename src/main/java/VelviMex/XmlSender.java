package VelviMex;

/**
 * Receives the references written for a signed document.
 */
interface XmlSender
{
  /**
   * Given the writer whose getText holds the written references.
   */
  void send(XmlDocumentWriter writer);
}
