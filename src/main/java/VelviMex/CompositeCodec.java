/*
 * Encodes and decodes a structure made of a header part followed by a body part, under tag 0x30.
 * encode writes both parts into a scratch AsnWriter, calls writeTag with the tag and copies the
 * resulting bytes into the caller's writer. decodeFrom reads the header, then the body, and hands
 * the rest to decodeTail.
 */
package VelviMex;

class CompositeCodec extends BaseCodec
{
	HeaderCodec headerCodec = new HeaderCodec();
	BodyCodec bodyCodec = new BodyCodec();
	
	//********************************************************************
	//	Override Methods
	//********************************************************************

	@Override
	public void encode(AsnWriter asnOut) throws InvalidArgumentException
	{
		AsnWriter writer = new AsnWriter();

		headerCodec.encode(writer);
		bodyCodec.encode(writer);
		
		writer.writeTag(tag);
		asnOut.writeBytes(writer.toBytes());
	}

	//********************************************************************

	@Override
	protected int decodeFrom(byte[] buffer, int offset)
	{
		offset = headerCodec.decode(buffer, offset);
		// An incomplete header returns the offset reached, and the body is not touched.
		if (!headerCodec.complete) return offset;

		offset = bodyCodec.decode(buffer, offset);
		if (!bodyCodec.complete) return offset;

		return decodeTail(buffer, offset);
	}
	
	//********************************************************************
	//	Constructor
	//********************************************************************

	public CompositeCodec()
	{
		tag = 0x30;
	}
}
