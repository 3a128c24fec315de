/*
 * Decodes a status response from a BinaryReader: inside one constructed sequence it reads an
 * enumerated status code and, if present, a tagged details block. Any bytes after the sequence
 * become the payload. getStatusMessage turns the code into text.
 */
package VelviMex;

class StatusResponse
{
  /**
   * -1 until readFrom runs; getStatusMessage then returns "Unknown response status: -1".
   */
  public int statusCode = -1;
  public StatusDetails details = null;
  public byte[] payload = EmptyBytes.EMPTY;
 
  public void readFrom(BinaryReader reader)
  {
    reader.readSequenceHeader();
    reader.enterConstructed();

    this.statusCode = reader.readEnumerated();

    // Details are optional; without them, details stays null.
    if (reader.hasMoreData())
    {
      int tag = reader.peekTag();
      // context-specific tag [0]
      if (tag == 160)
      {
        reader.enterTag(tag);

        this.details = new StatusDetails();
        this.details.decode(reader);

        reader.exitTag();
      }

    }

    reader.exitConstructed();

    // Read after leaving the sequence, so it holds only bytes that follow it.
    this.payload = reader.readRemaining();
  }

  public String getStatusMessage()
  {
    switch (this.statusCode)
    {
    case 0:
      return "OK";
    case 1:
      return "Illegal confirmation request";
    case 2:
      return "Internal error in issuer";
    case 3:
      return "Try again later";
    case 5:
      return "Must sign the request";
    case 6:
      return "Request unauthorized";
    }

    // Codes without a case, such as 4, give for example "Unknown response status: 4".
    return "Unknown response status: " + this.statusCode;
  }
}
