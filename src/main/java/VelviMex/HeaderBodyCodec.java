/*
 * Encodes and decodes a tagged pair made of a header part followed by a body part. encode writes
 * both parts into a scratch writer, wraps them with the tag and copies the bytes out.
 * decodeContent reads the header and then the body from the position the header returns. It stops
 * at the first invalid part and returns the position reached.
 */
package VelviMex;

class HeaderBodyCodec
  extends CodecBase
{
  HeaderCodec headerCodec = new HeaderCodec();
  BodyCodec bodyCodec = new BodyCodec();
  
  public HeaderBodyCodec()
  {
    tag = 48;
  }
  
  @Override
  public void encode(AsnWriter writer)
    throws InvalidArgumentException
  {
    AsnWriter codecWriter = new AsnWriter();
    headerCodec.encode(codecWriter);
    bodyCodec.encode(codecWriter);
    codecWriter.wrapWithTag(tag);
    byte[] data = codecWriter.toByteArray();
    writer.writeRaw(data);
  }
  
  @Override
  protected int decodeContent(byte[] buf, int pos)
  {
    // Decoding stops at the first part that is not valid
    int result = headerCodec.decode(buf, pos);
    if (!headerCodec.valid) {
      return result;
    }
    result = bodyCodec.decode(buf, result);
    if (!bodyCodec.valid) {
      return result;
    }
    return finishDecode(buf, result);
  }
}
