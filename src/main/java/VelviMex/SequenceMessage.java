/*
 * Structure made of header, body and trailer parts, encoded in that order inside a single wrapper
 * carrying the fixed tag. Decoding reads the parts in the same order.
 */
package VelviMex;

class SequenceMessage extends AsnStructure
{
  HeaderPart headerPart = new HeaderPart();
  BodyPart bodyPart = new BodyPart();
  TrailerPart trailerPart;
  public SequenceMessage()
  {
    tag = 48;
    trailerPart = new TrailerPart();
  }
  public SequenceMessage(AsnHeader header)
  {
    tag = 48;
    // When a header is supplied, the trailer part is built from it.
    trailerPart = new TrailerPart(header);
  }
  @Override
  public void encode(AsnWriter writer) throws InvalidArgumentException
  {
    // The parts go to a separate writer so the tag wraps exactly their combined bytes.
    AsnWriter w = new AsnWriter();
    headerPart.encode(w);
    bodyPart.encode(w);
    trailerPart.encode(w);
    w.wrapWithTag(tag);
    writer.write(w.toByteArray());
  }
  @Override
  protected int decodeContent(byte[] buf, int offset)
  {
    int index = headerPart.decode(buf, offset);
    // Decoding stops at the first invalid part and returns the index reached so far; finishDecode
    // runs only after all three parts are valid.
    if (!headerPart.valid)
      return index;
    index = bodyPart.decode(buf, index);
    if (!bodyPart.valid)
      return index;
    index = trailerPart.decode(buf, index);
    if (!trailerPart.valid)
      return index;
    return finishDecode(buf, index);
  }
}
