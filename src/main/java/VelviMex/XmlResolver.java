package VelviMex;

/**
 * Reads a document and fetches the content its references point to.
 */
interface XmlResolver
{
  String readXml(byte[] xml);

  /**
   * The content a reference URI points to, as bytes to digest.
   */
  byte[] resolve(String uri);
}
